package com.dorrozo.ci.utils;

import com.dorrozo.ci.models.utils.GitMetaData;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads repository name, branch, commit and remote URL of the git checkout in the working folder,
 * through the git command.
 */
public class GitUtil {
    private static final String GIT_FOLDER_NAME = ".git";
    private final String workingDir;

    public GitUtil(String workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * Like SVNUtil, only the working folder itself is checked for a .git entry.
     */
    public boolean isApplicable() {
        return new File(workingDir, GIT_FOLDER_NAME).exists() && ExecutableUtil.isExecutableExist("git");
    }

    /**
     * The repository name is the last part of the origin URL without ".git", "N.A." when the
     * checkout has no origin; null when git can't read the checkout.
     */
    public GitMetaData extract() {
        String commit = git("rev-parse", "HEAD");
        if (commit.isEmpty()) {
            return null;
        }
        String branch = git("rev-parse", "--abbrev-ref", "HEAD");
        String repoUrl = git("config", "--get", "remote.origin.url");
        String repoName = repoUrl.isEmpty() ? "N.A." : FilenameUtils.getBaseName(StringUtils.removeEnd(repoUrl, "/"));
        return new GitMetaData(repoName, branch, commit, repoUrl);
    }

    private String git(String... args) {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "git";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return ExecutableUtil.runExecutableWithArgs(Arrays.asList(cmd), new File(workingDir)).getStandardOutput().trim();
    }
}
