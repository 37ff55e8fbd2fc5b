/*
 * Works out where a scan was started from. extract checks environment variables in a fixed order
 * to name the CI platform, and uses that platform to fill in a scan source when none was given.
 * The resolved source is stored back into the object and returned together with the platform in a
 * SourceMetaData.
 */
package com.dorrozo.ci.utils;

import com.dorrozo.ci.models.utils.SourceMetaData;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SourceUtil {

    private final Logger logger = LogManager.getLogger(getClass());

    private String scanSource;

    public SourceUtil(String scanSource) {
        this.scanSource = scanSource;
    }

    public SourceMetaData extract() {
        String CIPlatform = extractCIPlatformFromEnv();
        // provide default scan source from CI platform if not specified from command
        if (StringUtils.isEmpty(this.scanSource) && StringUtils.isNotEmpty(CIPlatform)) {
            // Because the field is assigned, a later call to extract keeps this value instead of
            // working it out again.
            this.scanSource = (CIPlatform + " CI").trim();
        } else if (StringUtils.isEmpty(this.scanSource)) {
            this.scanSource = "CLI";
        }

        return new SourceMetaData(CIPlatform, this.scanSource);
    }

    /**
     * Checks run in order and the first variable found set wins, so when two CI markers are
     * present the earlier check decides; an empty string means no platform was recognised.
     */
    private String extractCIPlatformFromEnv() {

        if (envVarsExists("JENKINS_HOME")) {
            return "Jenkins";
        }

        if (envVarsExists("CIRCLECI")) {
            return "Circle";
        }

        if (envVarsExists("TRAVIS")) { // general platform var
            return "Travis";
        }

        if (envVarsExists("GITLAB_CI")) { // general platform var
            return "GitLab";
        }

        // Github actions
        if (envVarsExists("GITHUB_ACTIONS")) {
            return "GithubActions";
        }

        if (envVarsExists("JX_BATCH_MODE")) {
            return "JenkinsX";
        }

        if (envVarsExists("FCI_BUILD_ID")) {
            return "Codemagic";
        }

        if (envVarsExists("WERCKER_APPLICATION_URL")) {
            return "Wercker";
        }

        // Semaphore
        if (envVarsExists("SEMAPHORE")) {
            return "Semaphore";
        }

        if (envVarsExists("BUDDY")) {
            return "Buddy";
        }

        if (envVarsExists("CF_URL")) {
            return "Codefresh";
        }

        if (envVarsExists("BUILDKITE")) {
            return "Buildkite";
        }

        if (envVarsExists("GO_SERVER_URL")) {
            return "GoCD";
        }

        if (envVarsExists("TEAMCITY_VERSION")) {
            return "TeamCity";
        }

        if (envVarsExists("BITRISE_APP_URL")) {
            return "Bitrise";
        }

        if (envVarsExists("DRONE_RPC_HOST")) {
            return "Drone";
        }

        return "";
    }

    private boolean envVarsExists(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }

        try {
            String result = System.getenv(name);

            // A variable that is blank, or that holds the text null in any letter case, counts as
            // unset.
            if (StringUtils.isBlank(result) || StringUtils.equalsIgnoreCase(result, "null")) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.warn("envVarsExists exception. var name: {}", name);
        }

        return false;
    }
}
