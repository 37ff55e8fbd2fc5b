/*
 * Builds the flat string-to-string settings map the rest of the program reads, from parsed command
 * parameters, environment variables, git or SVN metadata and CI source detection. init fills the
 * map in stages, and later writes override earlier ones: plain defaults first, then git metadata,
 * then SVN metadata, then any repo name, branch or commit passed explicitly. Besides filling the
 * map, init probes network reachability, creates the report folder and, for docker scans,
 * recreates a scratch folder under the working directory. An invalid report format or a docker
 * scan with no image input ends the process with exit code 3. Callers run init once and then read
 * the result through getPropertyHashMap.
 */
package com.dorrozo.ci;

import com.dorrozo.ci.models.utils.GitMetaData;
import com.dorrozo.ci.models.utils.SVNMetaData;
import com.dorrozo.ci.models.utils.SourceMetaData;
import com.dorrozo.ci.utils.GitUtil;
import com.dorrozo.ci.utils.SVNUtil;
import com.dorrozo.ci.utils.SourceUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Every value is stored as a String, so flags are the literals "true" or "false" and numbers are
 * decimal text; readers must parse them back.
 */
public class PropertyManager {
    private final Logger logger;
    /**
     * init writes into whichever map this field holds when it runs, so a map handed in through the
     * constructor or setter receives the entries directly.
     */
    private HashMap<String, String> propertyHashMap;

    public PropertyManager() {
        super();
        logger = LogManager.getLogger(getClass());
        propertyHashMap = new HashMap<String, String>();
    }

    /**
     * Keeps the caller's map by reference, so entries written by init are visible to the caller; a
     * null map would make init throw on its first put.
     */
    public PropertyManager(HashMap<String, String> propertyHashMap) {
        logger = LogManager.getLogger(getClass());
        this.propertyHashMap = propertyHashMap;
    }

    public void init(CommandParameters commandParameters) {
        logger.info("init PropertyManager");
        // A null or empty scanType becomes "source_code"; the docker check further down still
        // compares the raw parameter, not this stored value.
        if (StringUtils.isEmpty(commandParameters.scanType)) {
            propertyHashMap.put("scanType", "source_code");
        } else {
            propertyHashMap.put("scanType", commandParameters.scanType);
        }
        // These parameters may be null; HashMap accepts null values, so the keys exist but can map
        // to null.
        propertyHashMap.put("jsScope", commandParameters.jsScope);
        propertyHashMap.put("scope", commandParameters.scope);
        propertyHashMap.put("postTimeout", Integer.toString(commandParameters.postTimeout));
        propertyHashMap.put("dockerImageNameTag", commandParameters.dockerImageNameTag);
        propertyHashMap.put("dockerImageTarPath", commandParameters.dockerImageTarPath);
        propertyHashMap.put("dockerFilePath", commandParameters.dockerFilePath);

        // set defaults first
        propertyHashMap.put("airgap", "false");
        propertyHashMap.put("ignoreLock", "false");

        // Each flag key is written as "false" first and flipped only when its parameter is set, so
        // every flag key is always present in the map.
        if (commandParameters.isAirgap) {
            propertyHashMap.put("airgap", "true");
            logger.info("Running in Airgap mode.");
        }
        if (commandParameters.ignoreLock) {
            logger.info("ignoreLockFile enabled, will try to ignore lockfile the in project.");
            propertyHashMap.put("ignoreLock", "true");
        }
        propertyHashMap.put("binaryDiscovery", "false");
        if (commandParameters.binaryDiscovery) {
            logger.info("binaryDiscovery enabled.");
            propertyHashMap.put("binaryDiscovery", "true");
        }

        propertyHashMap.put("debugMode", "false");
        if (commandParameters.debugMode) {
            propertyHashMap.put("debugMode", "true");
        }

        propertyHashMap.put("isMonoMode", "false");
        if (commandParameters.isMonoMode) {
            logger.info("Running in Mono mode.");
            propertyHashMap.put("isMonoMode", "true");
        }

        propertyHashMap.put("triggerScan", "false");
        if (commandParameters.triggerScan) {
            propertyHashMap.put("triggerScan", "true");
        }
        // Endpoint priority, lowest to highest: the DORROZO_IMPORT_URL variable, then -serverUrl,
        // then demo mode; the built-in default is used only if all three leave it empty.
        String dorrozoCIScanEndPoint = System.getenv("DORROZO_IMPORT_URL");
        if (StringUtils.isNotEmpty(commandParameters.serverUrl)) {
            logger.info("Use provided server endpoint");
            // The server URL is joined with no slash added, so it must end in one; for example
            // "X/" becomes "X/ci-scan/".
            dorrozoCIScanEndPoint = commandParameters.serverUrl + "ci-scan/";
        }
        if (commandParameters.isDemo) {
            dorrozoCIScanEndPoint = "https://api.vendor.example/ci-scan/";
        }
        if (StringUtils.isEmpty(dorrozoCIScanEndPoint)) {
            dorrozoCIScanEndPoint = "https://api.vendor.example/ci-scan/";
            logger.info("DORROZO_IMPORT_URL is not set in Environment Variables, use default value: {}", dorrozoCIScanEndPoint);
        }
        // Derived from the scan endpoint by replacing its first "ci-scan"; for example
        // "X/ci-scan/" gives "X/ci-scan-results/".
        String dorrozoCIScanResultsEndPoint = dorrozoCIScanEndPoint.replaceFirst("ci-scan", "ci-scan-results");
        propertyHashMap.put("dorrozoCIScanEndPoint", dorrozoCIScanEndPoint);
        propertyHashMap.put("dorrozoCIScanResultsEndPoint", dorrozoCIScanResultsEndPoint);
        // Removes the "/ci-scan/" suffix to recover the base address, so "X/ci-scan/" is stored as
        // "X".
        propertyHashMap.put("serverUrl", dorrozoCIScanEndPoint.replace("/ci-scan/", ""));


        // Token priority follows the same shape as the endpoint: the SCANTISTTOKEN variable, then
        // -token, then the demo placeholder.
        String dorrozoCIToken = System.getenv("SCANTISTTOKEN");
        if (StringUtils.isNotEmpty(commandParameters.token)) {
            logger.info("Use provided token");
            dorrozoCIToken = commandParameters.token;
        }
        if (commandParameters.isDemo) {
            dorrozoCIToken = "<DEMO_TOKEN>";
        }

        // Without a token, triggerScan is forced back to "false" even if it was asked for, and no
        // dorrozoCIToken key is written.
        if (StringUtils.isEmpty(dorrozoCIToken)) {
            logger.info("\nWARNING\n\tSCANTISTTOKEN is not set in Environment Variables\n\tWill not trigger dorrozo scan\n");
            propertyHashMap.put("triggerScan", "false");
        } else {
            propertyHashMap.put("dorrozoCIToken", dorrozoCIToken);
        }

        propertyHashMap.put("checkCompliance", "false");
        if (commandParameters.checkCompliance) {
            propertyHashMap.put("checkCompliance", "true");
        }

        // application's current version
        propertyHashMap.put("version", "1.0.0");
        // ci application environment: 'CI'
        propertyHashMap.put("environment", "CI");
        propertyHashMap.put("depth", Integer.toString(commandParameters.depth));
        propertyHashMap.put("recursiveDepth", Integer.toString(commandParameters.recursiveDepth));
        propertyHashMap.put("jarInJavaBinaryDepth", Integer.toString(commandParameters.jarInJavaBinaryDepth));
        propertyHashMap.put("fileOfInterestDepth", Integer.toString(commandParameters.fileOfInterestDepth));

        propertyHashMap.put("repo_name", commandParameters.repo_name);
        propertyHashMap.put("projectVersion", commandParameters.projectVersion);
        // repoUrl starts empty and is only filled from git or SVN metadata below.
        propertyHashMap.put("repoUrl", "");
        propertyHashMap.put("branch", commandParameters.branch);
        propertyHashMap.put("commit_sha", commandParameters.commit_sha);
        propertyHashMap.put("working_dir", commandParameters.working_dir);
        propertyHashMap.put("pull_request", commandParameters.pull_request);
        propertyHashMap.put("build_time", commandParameters.build_time);
        propertyHashMap.put("compliancePolicy", commandParameters.compliancePolicy);

        // Git metadata replaces branch, commit and repoUrl whenever extraction returns an object,
        // but replaces repo_name only when it is not the "N.A." marker.
        GitUtil gitutil = new GitUtil(commandParameters.working_dir);
        if (gitutil.isApplicable()) {
            GitMetaData gitMetaData = gitutil.extract();
            if (gitMetaData != null) {
                if (!StringUtils.equals(gitMetaData.getRepoName(), "N.A."))
                    propertyHashMap.put("repo_name", gitMetaData.getRepoName());
                propertyHashMap.put("branch", gitMetaData.getBranch());
                propertyHashMap.put("commit_sha", gitMetaData.getCommit_sha());
                propertyHashMap.put("repoUrl", gitMetaData.getRepoUrl());
            }
        }
        // SVN metadata overrides git metadata when both are present
        SVNUtil svnUtil = new SVNUtil(commandParameters.working_dir);
        // Any exception from SVN extraction is logged and skipped, so the git-derived or parameter
        // values stay in place.
        if (svnUtil.isApplicable()) {
            try {
                SVNMetaData svnMetaData = svnUtil.extract(SVNRevision.WORKING);
                if (svnMetaData != null) {
                    if (!StringUtils.equals(svnMetaData.getRepoName(), "N.A."))
                        propertyHashMap.put("repo_name", svnMetaData.getRepoName());
                    propertyHashMap.put("branch", svnMetaData.getBranch());
                    propertyHashMap.put("commit_sha", svnMetaData.getRevision());
                    propertyHashMap.put("repoUrl", svnMetaData.getRepoUrl());
                }
            } catch (Exception e) {
                logger.error("error in getting svn info:\n" + e.getMessage());
                e.printStackTrace();
            }
        }
        // If source detection returns nothing, CIPlatform falls back to an empty string and
        // scanSource to "CI".
        SourceUtil sourceUtil = new SourceUtil(commandParameters.scanSource);
        SourceMetaData sourceMetaData = sourceUtil.extract();
        if (sourceMetaData != null) {
            propertyHashMap.put("CIPlatform", sourceMetaData.getCIPlatform());
            propertyHashMap.put("scanSource", sourceMetaData.getScanSource());
        } else {
            logger.error("error getting sourceMetaData info");
            propertyHashMap.put("CIPlatform", "");
            propertyHashMap.put("scanSource", "CI");
        }

        // provided value have priory over using automatically extract the value from
        // .git
        if (StringUtils.isNotEmpty(commandParameters.repo_name)) {
            propertyHashMap.put("repo_name", commandParameters.repo_name);
        }
        if (StringUtils.isNotEmpty(commandParameters.branch)) {
            propertyHashMap.put("branch", commandParameters.branch);
        }
        if (StringUtils.isNotEmpty(commandParameters.commit_sha)) {
            propertyHashMap.put("commit_sha", commandParameters.commit_sha);
        }
        propertyHashMap.put("npmPackageJsonFilePath", commandParameters.npmPackageJsonFile);
        propertyHashMap.put("pipRequirementFile", commandParameters.pipRequirementFile);
        propertyHashMap.put("goModGraphOutput", commandParameters.goModGraphOutput);
        propertyHashMap.put("depTreeFile", commandParameters.depTreeFile);
        propertyHashMap.put("gradleScope", commandParameters.gradleScope);
        // check if has access to internet
        propertyHashMap.put("hasInternetAccess", "false");
        // A failed or slow probe leaves hasInternetAccess at "false" rather than stopping init.
        if (pingURL("https://mvnrepository.com/", 1000)) {
            logger.debug("https://mvnrepository.com/ is available");
            propertyHashMap.put("hasInternetAccess", "true");
        }

        // generate report param
        propertyHashMap.put("doDownloadReport", "false");

        // Asking for either a report format or a report path is enough to turn on report download.
        if (StringUtils.isNotEmpty(commandParameters.reportFormat)
                || StringUtils.isNotEmpty(commandParameters.reportPath)) {
            propertyHashMap.put("doDownloadReport", "true");
        }
        // Additional docker params
        propertyHashMap.put("dockerBinPath", commandParameters.binaryRoot);
        propertyHashMap.put("dockerBinPattern", commandParameters.binaryPattern);

        if (StringUtils.isNotEmpty(commandParameters.reportFormat)) {
            String reportFormat = commandParameters.reportFormat;
            // Only these five spellings pass; anything else logs an error and terminates the whole
            // process with exit code 3.
            if (!(reportFormat.equals("csv") || reportFormat.equals("pdf") || reportFormat.equals("json")
                    || reportFormat.equals("csv-remediation") || reportFormat.equals("pdf-remediation"))) {
                logger.error("Invalid report format. Please select from: csv, pdf, csv-remediation, pdf-remediation");
                System.exit(3);
            }
            // Splitting on "-" separates the remediation suffix: "pdf-remediation" gives two
            // parts, so reportFormat becomes "pdf" with remediation "true", while "csv" gives one
            // part and is stored unchanged.
            if (reportFormat.split("-").length == 2) {
                propertyHashMap.put("isGenerateRemediationReport", "true");
                propertyHashMap.put("reportFormat", reportFormat.split("-")[0]);
            } else {
                propertyHashMap.put("isGenerateRemediationReport", "false");
                propertyHashMap.put("reportFormat", reportFormat);
            }
        } else {
            // With no format given, the defaults are a plain csv report without remediation.
            propertyHashMap.put("reportFormat", "csv");
            propertyHashMap.put("isGenerateRemediationReport", "false");
        }

        Path path;
        if (StringUtils.isNotEmpty(commandParameters.reportPath)) {
            // Reports always go into a "dorrozo_report" subfolder, either under the given path or
            // under the current directory.
            path = Paths.get(commandParameters.reportPath, "dorrozo_report");
        } else {
            path = Paths.get(System.getProperty("user.dir"), "dorrozo_report");
        }

        // mkdir creates only the final folder and its result is not checked; an existing folder is
        // left as is.
        File reportDir = new File(path.toString());
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }

        propertyHashMap.put("reportPath", path.toString());

        if (StringUtils.equals("docker", commandParameters.scanType)) {
            // A docker scan needs an image name tag or a tar path; with both empty the process
            // exits with code 3.
            if (StringUtils.isAllEmpty(commandParameters.dockerImageNameTag, commandParameters.dockerImageTarPath)) {
                logger.error("Please provide either `-dockerImageNameTag` or `-dockerImageTarPath`");
                System.exit(3);
            }
            // The scratch folder is deleted and recreated on every docker run, so files from an
            // earlier run do not carry over; a failed delete is only logged.
            String workingDirForDockerString = commandParameters.working_dir.concat(File.separator)
                    .concat(".dorrozoDocker");
            File workingDirForDocker = new File(workingDirForDockerString);
            if (workingDirForDocker.exists()) {
                try {
                    FileUtils.deleteDirectory(workingDirForDocker);
                } catch (IOException e) {
                    logger.error("failed to delete: {}", ExceptionUtils.getStackTrace(e));
                }
            }
            workingDirForDocker.mkdir();
            propertyHashMap.put("workingDirForDocker", workingDirForDockerString);

            List<String> dockerExtsOfInterest = commandParameters.dockerExtsOfInterest;

            // An empty list gets "so" added in place, so the change also shows up in the
            // parameters object; for example ["so", "jar"] is stored as "so,jar".
            if (dockerExtsOfInterest.size() == 0) {
                dockerExtsOfInterest.add("so");
            }

            String dockerExtsOfInterestFormatted = String.join(",", dockerExtsOfInterest);

            propertyHashMap.put("dockerExtsOfInterest", dockerExtsOfInterestFormatted);
            // Docker scans force mono mode and airgap on, overriding whatever the earlier flag
            // handling stored.
            propertyHashMap.put("isMonoMode", "true");
            propertyHashMap.put("airgap", "true");
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect this manager.
     */
    public HashMap<String, String> getPropertyHashMap() {
        return propertyHashMap;
    }

    /**
     * Rewrites a leading "https" to "http" before connecting, then sends a HEAD request and treats
     * any status from 200 to 399 as reachable.
     */
    public static boolean pingURL(String url, int timeout) {
        url = url.replaceFirst("^https", "http");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeout applies separately to connecting and reading, so with 1000 ms a probe
            // can take up to about two seconds before giving up.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            return (200 <= responseCode && responseCode <= 399);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Swaps the map reference; a later init call writes into the new map and the old one is no
     * longer updated.
     */
    public void setPropertyHashMap(HashMap<String, String> propertyHashMap) {
        this.propertyHashMap = propertyHashMap;
    }
}
