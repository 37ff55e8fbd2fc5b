package com.dorrozo.ci.models.utils;

/**
 * What a git checkout tells of itself; a repository name of "N.A." means it is not known.
 */
public class GitMetaData {
    private final String repoName;
    private final String branch;
    private final String commit_sha;
    private final String repoUrl;

    /**
     * All fields are fixed here. Nothing checks for null or the "N.A." marker, so callers must
     * test getRepoName themselves.
     */
    public GitMetaData(String repoName, String branch, String commit_sha, String repoUrl) {
        this.repoName = repoName;
        this.branch = branch;
        this.commit_sha = commit_sha;
        this.repoUrl = repoUrl;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getBranch() {
        return branch;
    }

    public String getCommit_sha() {
        return commit_sha;
    }

    public String getRepoUrl() {
        return repoUrl;
    }
}
