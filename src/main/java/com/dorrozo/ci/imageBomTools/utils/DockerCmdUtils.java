/*
 * Runs commands inside a throwaway container of an image through docker run --rm and returns their
 * output. getOsInfo reads the OS ID from /etc/os-release, and getComponentsInfo runs a package
 * manager's list command in the same image.
 */
package com.dorrozo.ci.imageBomTools.utils;

import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DockerCmdUtils {
    private final Logger logger = LogManager.getLogger(getClass());

    public String DOCKER_EXE = "docker";

    /**
     * Built from DOCKER_EXE, which must be declared first so that it is already set when this
     * initializer runs.
     */
    public ArrayList<String> dockerCmdPrefix = new ArrayList<String>(){
        {
            add(DOCKER_EXE);
            add("run");
            add("--rm");
        }
    };

    public File workingDir;

    /**
     * Uses the app's own location as the working directory and appends no image name to the
     * prefix.
     */
    public DockerCmdUtils() {
        String currentPath = FileUtil.getAppLocationOnSystem();
        this.workingDir = new File(currentPath);
    }

    public DockerCmdUtils(String imageNameTag, File workingDir) {
        dockerCmdPrefix.add(imageNameTag);
        this.workingDir = workingDir;
    }

    /**
     * call utils method to get os name
     * */
    public String getOsInfo() {
        String osName = "N.A.";

        // Copies the prefix so the per-instance list stays unchanged between calls.
        ArrayList<String> cmds = new ArrayList<>(dockerCmdPrefix);
        cmds.add("cat");
        cmds.add("/etc/os-release");
        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, workingDir);
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }
        for(String line : output.getStandardOutputAsList()) {
            if (StringUtils.startsWith(line, "ID=")) {
                // Quotes are stripped, so ID="centos" gives centos; without an ID= line the result
                // stays N.A.
                osName = StringUtils.replace(line, "ID=", "").replace("\"", "").trim();
                break;
            }
        }
        return osName;
    }

    public ExecutableOutput getComponentsInfo(ArrayList<String> pkgMgrComponentsCmds) {
        ArrayList<String> cmds = new ArrayList<>(dockerCmdPrefix);
        cmds.addAll(pkgMgrComponentsCmds);

        return ExecutableUtil.runExecutableWithArgs(cmds, workingDir);
    }

}
