/*
 * Starts scans on the remote server and reads back their state and results. A scan is started in
 * one of three ways: upload a file and then post a create-scan request over the /v1 API, send the
 * file in one multipart request authorised by the organization token, or run the local bom-detect
 * pipeline, which parses a built argument list and hands it through property and project managers.
 * The remaining methods fetch scan data by id: status and percentage, the latest scan id, a
 * condensed result summary, and a callback payload built from one scan lookup. No state is shared
 * beyond the logger, and failures end in one of two ways: some methods return -1 or null, while
 * others log and call System.exit with code 2, or 3 in checkScan.
 */
package com.dorrozo.ci.CLI;

import com.dorrozo.ci.CommandParameters;
import com.dorrozo.ci.ProjectManager;
import com.dorrozo.ci.PropertyManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class without an instance.
 */
public class ScanUtils {
    private final static Logger logger = LogManager.getLogger(ScanUtils.class);

    /**
     * Upload a file to the project, and create a new scan.
     *
     * @param file        - The file you want to upload.
     * @param serverUrl   - The application server url.
     * @param version     - The version name of the uploaded file.
     * @param scanType    - The scan type, possible value: shallow, deep, sastonly, docker.
     * @param projectId   - The project id of the uploaded file.
     * @param userId      - The user id the upload is made for.
     * @return - Return the scan id of the scan.
     */
    public static int scanUploadProject(File file, String serverUrl, String version, String scanType, int projectId, int userId) {
        // The order matters: the upload id is requested only after the upload, using the same
        // project id and version, and createScan needs that id as its branch value.
        FileUtils.uploadFileToProject(serverUrl, file, projectId, userId, version);
        int uploadFileId = FileUtils.getUploadFileId(serverUrl, projectId, version);
        return createScan(serverUrl, projectId, scanType, uploadFileId);
    }

    public static int scanUploadProjectOrganizationToken(File file,
                                                     String serverUrl,
                                                     String version,
                                                     String project_name)
    {
        // Commons-compress base name drops the folder and the last extension, so "app.jar" becomes
        // "app".
        String fileName = FileNameUtils.getBaseName(file.getName());
        // Size is sent in megabytes as a decimal string; the 1024.0 forces floating division, so
        // 3145728 bytes becomes "3.0" and a 512 KB file becomes "0.5".
        String fileSize = String.valueOf(file.length()/(1024*1024.0));
        // Pattern "HH" is the 24-hour clock.
        String fileModified = Utils.generateTimeStamp("yyyy-MM-dd HH:mm:ss");

        String url = serverUrl + "/binary-upload-scan/";
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        // The Authorization header set next comes from the organizationToken config entry, not
        // from a parameter.
        HttpPost request = new HttpPost(url);
        logger.info("Start triggering scan...");

        // set request header
        request.addHeader("Authorization", Utils.getConfig("organizationToken"));

        // Set request body
        // Add file
        FileBody fundFileBin = new FileBody(file);
        // The file goes in the "file" part; each text field below is a UTF-8 text/plain part, and
        // "source" is always "CLI".
        MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        reqEntity.addPart("file", fundFileBin);
        // Add additional key: value pair
        reqEntity.addPart("project_name", new StringBody(project_name, ContentType.create("text/plain", Consts.UTF_8)));
        reqEntity.addPart("version_name", new StringBody(version, ContentType.create("text/plain", Consts.UTF_8)));
        reqEntity.addPart("file_size", new StringBody(fileSize, ContentType.create("text/plain", Consts.UTF_8)));
        reqEntity.addPart("file_modified", new StringBody(fileModified, ContentType.create("text/plain", Consts.UTF_8)));
        reqEntity.addPart("file_name", new StringBody(fileName, ContentType.create("text/plain", Consts.UTF_8)));
        reqEntity.addPart("source", new StringBody("CLI", ContentType.create("text/plain", Consts.UTF_8)));

        request.setEntity(reqEntity.build());

        try {
            HttpResponse response = httpClient.execute(request);
            // The body is read and parsed before the status check so it can go into the error log;
            // a body that is not JSON throws JSONException, which the generic catch turns into -1.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject resultJson = new JSONObject(result);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 201 counts as success; even a 200 is logged as a failure and yields -1.
            if (statusCode != 201) {
                logger.error("Failed when scan upload project without apikey. Response status: " + statusCode + ", detail: " + result);
                return -1;
            } else {
                logger.info("Successfully trigger scan.");
                // isNull is true both for a missing key and for a JSON null, so either case yields
                // -1 rather than an exception.
                if (resultJson.isNull("scan_id"))
                    return -1;
                return resultJson.getInt("scan_id");
            }
        } catch (IOException e) {
            // The stack trace fills the "{}" placeholder through the logger's parameter
            // substitution.
            logger.error("Failed when scan upload project without apikey. Response status: " + "IOException error: \n{}",
                    ExceptionUtils.getStackTrace(e));
            return -1;
        } catch (Exception e) {
            logger.error("Failed when scan upload project without apikey. Response status: " + "unknown error: \n{}",
                    ExceptionUtils.getStackTrace(e));
            return -1;
        } finally {
            // Releases this request's connection and closes the client built above.
            request.releaseConnection();
            // The finally block runs on every return path, including the -1 returns inside the try
            // and catch blocks.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Trigger a new scan on the website.
     *
     * @param serverUrl    - The application server url.
     * @param projectId    - The project id of the project you want to scan.
     * @param scanType     - The scan type, possible value: shallow, deep, sastonly, docker.
     * @param uploadFileId - The uploaded file id in the project you want to scan.
     * @return the scan id of the scan you just triggered; exits the program if the request fails.
     */
    public static int createScan(String serverUrl, int projectId, String scanType, int uploadFileId) {
        String url = serverUrl + String.format("/v1/projects/%d/scans/", projectId);
        String body = "";
        // A negative uploadFileId leaves the body as an empty string; otherwise, for scan type
        // "deep" and id 12, the body is {"scan_type": "deep", "branch": "12", "source": "CLI"},
        // carrying the file id as a string in "branch".
        if (uploadFileId >= 0) {
            body = String.format("{\"scan_type\": \"%s\", \"branch\": \"%d\", \"source\": \"CLI\"}", scanType, uploadFileId);
        }
        // Only 201 is accepted, and a null token is passed, so authorisation is left to whatever
        // Utils.postRequest does without one.
        JSONObject response = Utils.postRequest(url, "create scan",
                body, true, new int[]{201}, null);
        // A failed request ends the run with exit code 2, so callers never receive an error value
        // from this method.
        if (response == null) {
            System.exit(2);
        }
        // The new scan id is taken from the nested project.last_scan.id of the response rather
        // than from a top-level field.
        int scanId = response.getJSONObject("project").getJSONObject("last_scan").getInt("id");
        logger.info("Successfully crate scan");
        logger.info(String.format("Start scan %d...", scanId));
        return scanId;
    }

    /**
     * @param serverUrl - The application serverUrl.
     * @param uploadFile    - the file used to scan
     * @param projectName    - The project name used to scanning result
     * @param organizationToken    - The organization token upload to
     */
    public static int bomDetectScanSourceCode(String serverUrl, File uploadFile,
                                              String projectName, String organizationToken,
                                              String dockerImageNameTag, String version, Boolean isMonoMode)
    {

        // A null or empty project name falls back to the upload's base name, so "/tmp/my-app.zip"
        // gives "my-app".
        if (StringUtils.isEmpty(projectName)) {
            projectName = FilenameUtils.getBaseName(uploadFile.getName());
        }
        CommandParameters command = new CommandParameters();
        ArrayList<String> cmdArrayList = new ArrayList();
        // With no docker tag, a source scan is built with the build time in epoch seconds, a fixed
        // depth of "3", and the server URL with a trailing slash added.
        if (StringUtils.isEmpty(dockerImageNameTag)) {
            String[] cmd = {"-repo_name", projectName, "-working_dir", uploadFile.getAbsolutePath(), "-build_time", String.valueOf(System.currentTimeMillis()/1000), "-depth", "3", "--dorrozo_token", organizationToken,
                    "-serverUrl", serverUrl+ "/", "-project_version", version, "-scan_source", "CLI"};
            cmdArrayList.addAll(Arrays.asList(cmd));
            // isMonoMode must be non-null here, because unboxing a null Boolean throws
            // NullPointerException.
            if (isMonoMode) {
                cmdArrayList.add("-monoMode");
            }
        } else {
            // The docker branch sends only the token, server URL and image tag, so the project
            // name, version, upload path and mono mode have no effect on it.
            String[] cmd = {"-scanType", "docker", "--dorrozo_token", organizationToken, "-serverUrl",
                    serverUrl + "/", "-dockerImageNameTag", dockerImageNameTag, "-scan_source", "CLI"};
            cmdArrayList.addAll(Arrays.asList(cmd));
        }
        // The steps must run in this order: parsing fills the command, PropertyManager.init reads
        // the command, and ProjectManager.init reads the property manager before processScan runs.
        command.parseCommandLine(cmdArrayList.toArray(new String[0]));
        PropertyManager propertyManager = new PropertyManager();
        // Create and set property instance
        propertyManager.init(command);
        ProjectManager projectManager = new ProjectManager();
        projectManager.init(propertyManager);
        int scanId = projectManager.processScan();
        // scanId == -1 means something went wrong during bom detect scan
        if (scanId == -1) {
            logger.error("Bom detect scan failed.");
            System.exit(2);
        }
        return scanId;
    }


    /**
     * Check the scan status.
     *
     * @param serverUrl - The application serverUrl.
     * @param scanId    - The scan id you want to check.
     * @param projectId - The project id of the scan you want to check.
     * @return - JSon Object with information "status" and "percentage".
     */
    public static JSONObject checkScan(String serverUrl, int scanId, int projectId) {
        String url = serverUrl + String.format("/v1/projects/%d/scans/%d/", projectId, scanId);
        // The description string is empty, and only 200 is accepted.
        JSONObject response = Utils.getRequest(url, "", true, new int[]{200}, null);
        if (response == null) {
            logger.error(String.format("Fail to check scan %s", scanId));
            // This failure exits with code 3, unlike the code 2 used by the other methods in this
            // class.
            System.exit(3);
        }
        JSONObject result = new JSONObject();
        String status = response.getString("status");
        result.put("status", status);
        // A missing or null scan_percentage is reported as 0, so callers can always read an
        // integer.
        result.put("percentage", response.isNull("scan_percentage") ? 0 : response.getInt("scan_percentage"));
        return result;
    }

    /**
     * Get latest scan id of the user, or of the project if a project id is given.
     *
     * @param serverUrl - The application serverUrl.
     * @param projectId - The project id, -1 for the latest scan of the user.
     * @return - scan id.
     */
    public static int getLatestScanId(String serverUrl, int projectId) {
        // The value -1 is a sentinel that selects the user-wide lookup instead of a project
        // lookup.
        if (projectId == -1) {
            // Get the latest scan belongs to the user
            String url = serverUrl + "/v1/scans";
            JSONObject response = Utils.getRequest(url, "get latest scan id of the user", true, new int[]{200}, null);
            if (response == null) {
                System.exit(2);
            }
            // The user id comes from a second request, and the first entry in "results" whose
            // owner matches it is taken as the latest scan.
            int userId = UserUtils.showUser(serverUrl).getInt("userId");
            JSONArray scanArray = response.getJSONArray("results");
            for (int i = 0; i < scanArray.length(); i++) {
                JSONObject scanObj = scanArray.getJSONObject(i);
                if (scanObj.getInt("owner") == userId) {
                    return scanObj.getInt("id");
                }
            }
            logger.error(String.format("Could not find most recent scan for user %d", userId));
            System.exit(2);
            // Java requires a return value here even though System.exit ends the run.
            return -1;
        } else {
            // Get the latest scan in the project if project id is valid
            String url = serverUrl + String.format("/v1/projects/%d", projectId);
            JSONObject response = Utils.getRequest(url, "get latest scan id of the project", true, new int[]{200}, null);
            if (response == null) {
                System.exit(2);
            }
            // Both a missing "last_scan" key and a JSON null end the run with code 2, instead of
            // failing at the getJSONObject call below.
            if (!response.has("last_scan") || response.isNull("last_scan")) {
                logger.error(String.format("The latest scan not found in project %d. Please try again or check your project id.", projectId));
                System.exit(2);
            }
            return response.getJSONObject("last_scan").getInt("id");
        }
    }

    /**
     * Get latest scan results summary.
     *
     * @param serverUrl - The application serverUrl.
     * @param organizationToken - The api key
     * @return - scan results summary.
     */
    public static JSONObject getScanSummary(String serverUrl, int scanId, String organizationToken) {
        // This stays null on every early return, and it is only read after the try block succeeds.
        JSONObject httpReturnJson = null;

        // Request scan result summary
        String url = serverUrl + String.format("/ci-scan-results/?scan_id=%d", scanId);
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(url);
        logger.info(String.format("Start %s...", "acquiring scan result summary."));
        try {
            // set request header
            request.addHeader("Authorization", organizationToken);
            // The organization token is sent as the raw Authorization value, with no scheme prefix
            // added.
            request.addHeader("Content-Type", "application/json");
            HttpResponse httpResponse = httpClient.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                // The response body is read here only to include it in the error log before
                // returning null.
                logger.error(String.format("Failed when %s. Response status: ", "acquiring scan result summary.") + statusCode + String.format(", detail: %s", EntityUtils.toString(httpResponse.getEntity(), "UTF-8")));
                return null;
            } else {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                httpReturnJson = new JSONObject(result);
            }
        } catch (IOException e) {
            logger.error(String.format("Failed when %s. Response status: ", "acquiring scan result summary.") + "IOException error: \n{}",
                    ExceptionUtils.getStackTrace(e));
            return null;
        } catch (Exception e) {
            logger.error(String.format("Failed when %s. Response status: ", "acquiring scan result summary.") + "unknown error: \n{}",
                    ExceptionUtils.getStackTrace(e));
            return null;
        } finally {
            // Runs on all paths, including the null returns, so the client is always closed.
            request.releaseConnection();
            HttpClientUtils.closeQuietly(httpClient);
        }

        JSONObject response = new JSONObject();
        // The status is always copied; the counts below are added only when it equals "finished",
        // so a "running" scan yields just {"status": "running"}.
        String status = httpReturnJson.getString("status");
        response.put("status", status);

        if (status.equals("finished")) {
            // The issue count is the length of the vulnerabilities array, not a sum of the
            // severity counts that follow.
            response.put("libraryCount", httpReturnJson.getJSONObject("results").getInt("lib_ver_count"));
            JSONObject issueBreakdown = new JSONObject();
            issueBreakdown.put("issueCount", httpReturnJson.getJSONObject("results").getJSONArray("vulnerabilities").length());
            issueBreakdown.put("critical", httpReturnJson.getJSONObject("results").getJSONObject("issue_breakdown").getInt("critical"));
            issueBreakdown.put("high", httpReturnJson.getJSONObject("results").getJSONObject("issue_breakdown").getInt("high"));
            // The response field "median" is copied under the same key.
            issueBreakdown.put("median", httpReturnJson.getJSONObject("results").getJSONObject("issue_breakdown").getInt("median"));
            issueBreakdown.put("low", httpReturnJson.getJSONObject("results").getJSONObject("issue_breakdown").getInt("low"));
            issueBreakdown.put("none", httpReturnJson.getJSONObject("results").getJSONObject("issue_breakdown").getInt("none"));
            response.put("issueBreakdown", issueBreakdown);

            // The license issue count is likewise the length of the licenses array.
            response.put("scanLicenseIssueCount", httpReturnJson.getJSONObject("results").getJSONArray("licenses").length());
            JSONObject compliancePolicyBreakdown = new JSONObject();
            compliancePolicyBreakdown.put("approve", httpReturnJson.getJSONObject("results").getJSONObject("compliance_policy_breakdown").getInt("approve"));
            compliancePolicyBreakdown.put("flag", httpReturnJson.getJSONObject("results").getJSONObject("compliance_policy_breakdown").getInt("flag"));
            compliancePolicyBreakdown.put("deny", httpReturnJson.getJSONObject("results").getJSONObject("compliance_policy_breakdown").getInt("deny"));
            response.put("compliancePolicyBreakdown", compliancePolicyBreakdown);
        }

        return response;
    }

    public static JSONObject getScanInfo(String serverUrl, int projectId, int scanId) {
        String url = serverUrl + String.format("/v1/projects/%d/scans/%d/", projectId, scanId);
        // This is the same scan URL that checkScan uses, but the whole response is returned
        // instead of two fields.
        JSONObject response = Utils.getRequest(url, "", true, new int[]{200}, null);
        // The assert is checked only when the JVM runs with assertions enabled; otherwise a null
        // response is returned as is.
        assert response != null;
        return response;
    }

    /**
     * Reshapes one scan lookup into a callback payload with "scan", "scan_id",
     * "scan_issue_summaries", "summary" and "policy" keys.
     */
    public static JSONObject generateCallbackInfo(String serverUrl, int projectId, int scanId) {
        JSONObject returnObject = new JSONObject();
        JSONObject scanApiResponse = getScanInfo(serverUrl, projectId, scanId);

        JSONObject scanInfo = new JSONObject();
        // The scan id is stored as a string in both scan.id and scan_id, while project_id and
        // project_owner_id stay integers.
        scanInfo.put("id", String.valueOf(scanApiResponse.getInt("id")));
        scanInfo.put("project_id", scanApiResponse.getInt("project"));
        scanInfo.put("sender", scanApiResponse.getString("sender"));
        scanInfo.put("project_owner_id", scanApiResponse.getInt("owner"));
        scanInfo.put("project_name", scanApiResponse.getString("project_name"));
        scanInfo.put("created", scanApiResponse.getString("created"));
        scanInfo.put("modified", scanApiResponse.getString("modified"));
        scanInfo.put("scan_start", scanApiResponse.getString("scan_start"));
        scanInfo.put("scan_finish", scanApiResponse.getString("scan_finish"));
        scanInfo.put("status", scanApiResponse.getString("status"));
        scanInfo.put("scan_type", scanApiResponse.getString("scan_type"));
        scanInfo.put("license_status", scanApiResponse.getString("license_status"));
        returnObject.put("scan", scanInfo);
        returnObject.put("scan_id", String.valueOf(scanApiResponse.getInt("id")));

        JSONArray scanIssueSummaryArray = scanApiResponse.getJSONArray("scan_summaries");
        JSONObject scanIssueSummary = new JSONObject();
        for (int i = 0; i < scanIssueSummaryArray.length(); i++) {
            JSONObject scanIssueResponseSummary = scanIssueSummaryArray.getJSONObject(i);
            // Summaries are keyed by summary_type; if two entries share a type, put replaces the
            // earlier one, so only the last is kept.
            scanIssueSummary.put(scanIssueResponseSummary.getString("summary_type"), scanIssueResponseSummary);
        }
        returnObject.put("scan_issue_summaries", scanIssueSummary);

        JSONObject scanSummary = scanApiResponse.getJSONObject("summary");
        returnObject.put("summary", scanSummary);

        JSONObject policySummary = new JSONObject();
        // A missing or null policy becomes JSON null; otherwise the name and rule count come from
        // the policy object, and the approval and issue counts come from the top level of the scan
        // response.
        if (!scanApiResponse.isNull("policy")) {
            policySummary.put("policy_name", scanApiResponse.getJSONObject("policy").getString("policy_name"));
            policySummary.put("no_of_rules", scanApiResponse.getJSONObject("policy").getInt("no_of_rules"));
            policySummary.put("approved_count", scanApiResponse.getInt("approved_count"));
            policySummary.put("flagged_count", scanApiResponse.getInt("flagged_count"));
            policySummary.put("denied_count", scanApiResponse.getInt("denied_count"));
            policySummary.put("not_in_rules_count", scanApiResponse.getInt("not_in_rules_count"));
            policySummary.put("license_issues_count", scanApiResponse.getInt("license_issues_count"));
            returnObject.put("policy", policySummary);

        } else {
            returnObject.put("policy", JSONObject.NULL);
        }
        return returnObject;
    }
}
