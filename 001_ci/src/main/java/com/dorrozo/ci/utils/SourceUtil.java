/*
 * Works out which CI platform the process runs on by probing environment variables, and pairs that
 * platform with a scan source label in a SourceMetaData. The label passed to the constructor wins.
 * When it is null or empty, extract derives the label from the detected platform and stores it
 * back in the field.
 */
package com.dorrozo.ci.utils;

import com.dorrozo.ci.models.utils.SourceMetaData;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SourceUtil {


    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Overwritten by extract when empty, so later calls on the same instance reuse the derived
     * label instead of recomputing it.
     */
    private String scanSource;

    public SourceUtil(String scanSource) {
        this.scanSource = scanSource;
    }

    public SourceMetaData extract() {
        String CIPlatform = extractCIPlatformFromEnv();

        if (StringUtils.isEmpty(scanSource)) {
            // If the platform is "GitLab", the label becomes "GitLab CI". If no platform is found,
            // "" + " CI" is trimmed to just "CI".
            scanSource = (CIPlatform + " CI").trim();
        }
        return new SourceMetaData(CIPlatform, scanSource);
    }

    /**
     * Checks the variables in a fixed order and returns the first match. If both JENKINS_HOME and
     * JX_BATCH_MODE are set, the result is "Jenkins", not "JenkinsX". When no variable matches,
     * the result is an empty string.
     */
    private String extractCIPlatformFromEnv() {
        // todo: change to destination instead of hardcode.
        if (envVarsExists("JENKINS_HOME")) {
            return "Jenkins";
        } else if (envVarsExists("CIRCLECI")) {
            return "Circle";
        } else if (envVarsExists("TRAVIS")) {
            return "Travis";
        } else if (envVarsExists("GITLAB_CI")) {
            return "GitLab";
        } else if (envVarsExists("GITHUB_ACTIONS")) {
            return "GithubActions";
        } else if (envVarsExists("JX_BATCH_MODE")) {
            return "JenkinsX";
        } else if (envVarsExists("FCI_BUILD_ID")) {
            return "Codemagic";
        } else if (envVarsExists("WERCKER_APPLICATION_URL")) {
            return "Wercker";
        } else if (envVarsExists("SEMAPHORE")) {
            return "Semaphore";
        } else if (envVarsExists("BUDDY")) {
            return "Buddy";
        } else if (envVarsExists("CF_URL")) {
            return "Codefresh";
        } else if (envVarsExists("BUILDKITE")) {
            return "Buildkite";
        } else if (envVarsExists("GO_SERVER_URL")) {
            return "GoCD";
        } else if (envVarsExists("TEAMCITY_VERSION")) {
            return "TeamCity";
        } else if (envVarsExists("BITRISE_APP_URL")) {
            return "Bitrise";
        } else if (envVarsExists("DRONE_RPC_HOST")) {
            return "Drone";
        } else {
            // Todo: check if this is by right behaviour
            return "";
        }
    }

    /**
     * A variable counts as present only if its value is non-blank and is not the text "null" in
     * any letter case. Any exception from System.getenv, such as a SecurityException, is logged
     * and treated as absent.
     */
    private boolean envVarsExists(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        try {
            String result = System.getenv(name);
            if (StringUtils.isBlank(result) || StringUtils.equalsIgnoreCase(result, "null")) {
                return false;
            }
        } catch (Exception e) {
            logger.warn("envVarsExists exception. var name: {}", name);
            return false;
        }
        return true;
    }
}
