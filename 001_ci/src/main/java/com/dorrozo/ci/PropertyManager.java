/*
 * Builds a flat string map of run settings from the parsed command-line parameters, environment
 * variables, git metadata of the working directory and a network probe. init fills the map, and
 * getPropertyHashMap hands out that same map object to other parts, such as BomToolEnvironment,
 * which reads keys from it. Flag-style settings are stored as the strings "true" or "false": each
 * is first written as "false" and then overwritten, so those keys always exist after init. Git
 * values replace the command-line repo, branch and commit, then non-empty parameters are applied
 * again so that explicit input wins. init blocks on one network request before it returns.
 */
package com.dorrozo.ci;

import com.dorrozo.ci.models.utils.GitMetaData;
import com.dorrozo.ci.utils.GitUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertyManager {
	private final Logger logger = LogManager.getLogger(getClass());
	/**
	 * Starts as an empty map; the second constructor or the setter replaces it with the caller's
	 * map object, so later writes by init are visible to whoever else holds that map.
	 */
	private HashMap<String, String> propertyHashMap = new HashMap<String, String>();

	public PropertyManager() {

	}

	public PropertyManager(HashMap<String, String> propertyHashMap) {
		this.propertyHashMap = propertyHashMap;
	}

	/**
	 * Expects non-null parameters; calling it again overwrites the same keys rather than merging
	 * them.
	 */
	public void init(CommandParameters commandParameters) {
		logger.info("init PropertyManager");

		this.propertyHashMap.put("scanType", commandParameters.scanType);

		this.propertyHashMap.put("airgap", "false");
		if (commandParameters.isAirgap) {
			this.propertyHashMap.put("airgap", "true");
			logger.info("Running in Airgap mode.");

		}

		this.propertyHashMap.put("debugMode", "false");
		if (commandParameters.debugMode) {
			this.propertyHashMap.put("debugMode", "true");
		}

		this.propertyHashMap.put("isMonoMode", "false");
		if (commandParameters.isMonoMode) {
			logger.info("Running in Mono mode.");
			this.propertyHashMap.put("isMonoMode", "true");
		}

		this.propertyHashMap.put("triggerScan", "false");
		if (commandParameters.triggerScan) {
			this.propertyHashMap.put("triggerScan", "true");

			// Endpoint precedence, lowest to highest: DORROZO_IMPORT_URL, then serverUrl, then
			// demo mode; the built-in default is used only if all three leave it empty.
			String dorrozoCIScanEndPoint = System.getenv("DORROZO_IMPORT_URL");

			if (StringUtils.isNotEmpty(commandParameters.serverUrl)) {
				logger.info("Use provided server endpoint");
				dorrozoCIScanEndPoint = commandParameters.serverUrl + "ci-scan/";
			}

			if (commandParameters.isDemo) {
				dorrozoCIScanEndPoint = "https://api.vendor.example/ci-scan/";
			}

			if (StringUtils.isEmpty(dorrozoCIScanEndPoint)) {
				dorrozoCIScanEndPoint = "https://api.vendor.example/ci-scan/";
				logger.info("DORROZO_IMPORT_URL is not set in Environment Variables, use default value: {}",
						dorrozoCIScanEndPoint);
			}

			String dorrozoCIScanResultsEndPoint = dorrozoCIScanEndPoint.replaceFirst("ci-scan", "ci-scan-results");

			this.propertyHashMap.put("dorrozoCIScanEndPoint", dorrozoCIScanEndPoint);
			this.propertyHashMap.put("dorrozoCIScanResultsEndPoint", dorrozoCIScanResultsEndPoint);

			// The token follows the same order as the endpoint: environment variable, then the
			// token parameter, then demo mode.
			String dorrozoCIToken = System.getenv("SCANTISTTOKEN");
			if (StringUtils.isNotEmpty(commandParameters.token)) {
				logger.info("Use provided token");
				dorrozoCIToken = commandParameters.token;
			}

			if (commandParameters.isDemo) {
				dorrozoCIToken = "YOUR_DEMO_TOKEN";
			}

			if (StringUtils.isEmpty(dorrozoCIToken)) {
				logger.info(
						"""

								WARNING
									SCANTISTTOKEN is not set in Environment Variables
									Will not trigger vendor scan
								""");
				// A requested scan is turned back off when no token is found, and the
				// dorrozoCIToken key is then never written.
				this.propertyHashMap.put("triggerScan", "false");
			} else {
				this.propertyHashMap.put("dorrozoCIToken", dorrozoCIToken);
			}
		}

		this.propertyHashMap.put("doDownloadReport", "false");
		if (commandParameters.doDownloadReport) {
			this.propertyHashMap.put("doDownloadReport", "true");
		}

		this.propertyHashMap.put("version", "1.0.0");
		this.propertyHashMap.put("environment", "CI");

		this.propertyHashMap.put("depth", Integer.toString(commandParameters.depth));
		this.propertyHashMap.put("recursiveDepth", Integer.toString(commandParameters.recursiveDepth));
		this.propertyHashMap.put("scope", "compile");
		this.propertyHashMap.put("repo_name", commandParameters.repo_name);
		this.propertyHashMap.put("projectVersion", commandParameters.projectVersion);
		// Stays empty unless git metadata below supplies a repository URL.
		this.propertyHashMap.put("repoUrl", "");
		this.propertyHashMap.put("branch", commandParameters.branch);
		this.propertyHashMap.put("commit_sha", commandParameters.commit_sha);
		this.propertyHashMap.put("working_dir", commandParameters.working_dir);
		this.propertyHashMap.put("pull_request", commandParameters.pull_request);
		this.propertyHashMap.put("build_time", commandParameters.build_time);

		GitUtil gitutil = new GitUtil(commandParameters.working_dir);
		// Git values are used only when GitUtil reports the directory applicable and extract
		// returns non-null; otherwise the parameter values written above stay.
		if (gitutil.isApplicable()) {
			GitMetaData gitMetaData = gitutil.extract();
			if (gitMetaData != null) {
				// "N.A." is treated as "no repo name found", so it never replaces the parameter
				// value; branch, commit and URL are copied as returned.
				if (!StringUtils.equals(gitMetaData.getRepoName(), "N.A.")) {
					this.propertyHashMap.put("repo_name", gitMetaData.getRepoName());
				}
				this.propertyHashMap.put("branch", gitMetaData.getBranch());
				this.propertyHashMap.put("commit_sha", gitMetaData.getCommit_sha());
				this.propertyHashMap.put("repoUrl", gitMetaData.getRepoUrl());
			}
		}

		// Applies explicit parameters again so they override git: git branch "main" with a branch
		// parameter of "release" ends as "release".
		if (StringUtils.isNotEmpty(commandParameters.repo_name)) {
			this.propertyHashMap.put("repo_name", commandParameters.repo_name);
		}
		if (StringUtils.isNotEmpty(commandParameters.branch)) {
			this.propertyHashMap.put("branch", commandParameters.branch);
		}
		if (StringUtils.isNotEmpty(commandParameters.commit_sha)) {
			this.propertyHashMap.put("commit_sha", commandParameters.commit_sha);
		}

		this.propertyHashMap.put("npmPackageJsonFilePath", commandParameters.npmPackageJsonFile);
		this.propertyHashMap.put("pipRequirementFile", commandParameters.pipRequirementFile);
		this.propertyHashMap.put("goModGraphOutput", commandParameters.goModGraphOutput);
		this.propertyHashMap.put("gradleScope", commandParameters.gradleScope);
		
		// Stays "false" unless the probe below gets a 2xx or 3xx answer within one second.
		this.propertyHashMap.put("hasInternetAccess", "false");
		if(pingURL("https://mvnrepository.com/", 1000)) {
			this.logger.debug("https://mvnrepository.com/ is available");
			this.propertyHashMap.put("hasInternetAccess", "true");
		};
	}

	/**
	 * @return the propertyHashMap
	 */
	public HashMap<String, String> getPropertyHashMap() {
		return propertyHashMap;
	}

	/**
	 * Sends a HEAD request with the timeout in milliseconds applied separately to connecting and
	 * to reading. Codes 200 to 399 count as reachable, and any IOException, including a timeout or
	 * an unknown host, gives false.
	 */
	public static boolean pingURL(String url, int timeout) {
        url = url.replaceFirst("^https", "http");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
	 * @param propertyHashMap the propertyHashMap to set
	 */
	public void setPropertyHashMap(HashMap<String, String> propertyHashMap) {
		this.propertyHashMap = propertyHashMap;
	}
}
