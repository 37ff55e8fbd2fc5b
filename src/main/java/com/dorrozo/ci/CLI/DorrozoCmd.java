/*
 * Runs one CLI scan from start to finish, reading every choice from the CliScanManager. The scan
 * is started in one of three ways: local detection, an upload by the user to a project id, or an
 * upload with the organization token by project name. Each way returns a scan id. A missing
 * project id is then resolved by name from the project list, because polling needs it. After a
 * successful wait, the summary, report and webhook steps each use the token stored by --auth. A
 * fatal problem ends the process with exit status 2 instead of throwing.
 */
package com.dorrozo.ci.CLI;

import com.dorrozo.ci.CliScanManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The --cliScan mode: lists the projects, or scans -file (a folder is zipped first) as a new scan
 * of -project_id for the logged-in user, else of -project_name with the API key, or, with
 * --bom_detect, runs the local scan and uploads its tree. It then waits for the scan, logs its
 * summary, saves its reports and sends its details to the webhook, as asked.
 */
public class DorrozoCmd {
    private static final Logger logger = LogManager.getLogger(DorrozoCmd.class);
    /**
     * Together with MAX_POLLS this bounds the wait to 360 polls five seconds apart: about 30
     * minutes of sleeping, plus the time the requests take.
     */
    private static final int POLL_SECONDS = 5;
    private static final int MAX_POLLS = 360;

    public static void cliMain(CliScanManager manager) throws InterruptedException {
        String serverUrl = manager.getServerUrl();
        if (manager.isListProjects()) {
            // Listing ends the mode, so -file and the other scan options are never looked at.
            for (Object project : projects(serverUrl)) {
                logger.info("{}\t{}", ((JSONObject) project).getInt("id"), ((JSONObject) project).getString("name"));
            }
            return;
        }
        File file = new File(manager.getFile());
        if (!file.exists()) {
            logger.error("-file {} does not exist.", manager.getFile());
            System.exit(2);
        }
        // Without -projectVersion, each run gets a fresh 14-digit year-to-second stamp as its
        // version.
        String version = StringUtils.defaultIfEmpty(manager.getProjectVersion(), Utils.generateTimeStamp("yyyyMMddHHmmss"));
        // Without a project name, the file's base name is used, so a folder named app and a file
        // app.zip both give app.
        String projectName = StringUtils.defaultIfEmpty(manager.getProjectName(), FilenameUtils.getBaseName(file.getName()));
        // A missing or non-numeric -project_id becomes -1. That selects the organization-token
        // upload below and a later look-up by name.
        int projectId = NumberUtils.toInt(manager.getProjectId(), -1);
        int scanId;
        if (manager.isBomDetect()) {
            // Local detection is passed an empty string, not null, when no token is stored.
            scanId = ScanUtils.bomDetectScanSourceCode(serverUrl, file, projectName, StringUtils.defaultString(Utils.storedToken(null)),
                    manager.getDockerImageNameTag(), version, manager.isMonoMode());
        } else {
            // Folders are zipped into a temporary file first. If zipping fails, getUploadZipFile
            // hands back the folder path itself.
            File upload = file.isDirectory() ? new File(FileUtils.getUploadZipFile(file.getAbsolutePath())) : file;
            if (projectId >= 0) {
                JSONObject user = UserUtils.showUser(serverUrl);
                if (user == null) {
                    System.exit(2);
                }
                // An upload to a known project id needs the user's id, which is why the user is
                // looked up first. The scan type defaults to "shallow".
                scanId = ScanUtils.scanUploadProject(upload, serverUrl, version, StringUtils.defaultIfEmpty(manager.getScanType(), "shallow"),
                        projectId, user.getInt("userId"));
            } else {
                scanId = ScanUtils.scanUploadProjectOrganizationToken(upload, serverUrl, version, projectName);
            }
        }
        // A zero or negative id means the scan could not be started.
        if (scanId <= 0) {
            logger.error("The scan could not be started.");
            System.exit(2);
        }
        // The bom-detect and organization-token paths only know the project name, so the id comes
        // from the project list. An unknown name ends the process.
        if (projectId < 0) {
            projectId = projectIdOf(serverUrl, projectName);
        }
        if (!waitForScan(serverUrl, scanId, projectId)) {
            System.exit(2);
        }
        logger.info("Scan summary:\n{}", ScanUtils.getScanSummary(serverUrl, scanId, Utils.storedToken(null)).toString(2));
        // Either report option on its own asks for a report. The format then falls back to csv and
        // the folder to the working directory.
        if (StringUtils.isNotEmpty(manager.getReportFormat()) || StringUtils.isNotEmpty(manager.getReportPath())) {
            File reportDir = new File(StringUtils.defaultIfEmpty(manager.getReportPath(), System.getProperty("user.dir")));
            reportDir.mkdirs();
            ReportUtils.getReport(serverUrl, scanId, StringUtils.defaultIfEmpty(manager.getReportFormat(), "csv"), reportDir.getAbsolutePath(),
                    manager.isRemediationReport(), Utils.storedToken(null));
        }
        if (StringUtils.isNotEmpty(manager.getCallbackWebhook())) {
            sendCallback(manager.getCallbackWebhook(), ScanUtils.generateCallbackInfo(serverUrl, projectId, scanId));
        }
    }

    /**
     * Fetches the project list with the stored token. A failed request ends the process, so
     * callers always get the "results" array.
     */
    private static JSONArray projects(String serverUrl) {
        JSONObject response = Utils.getRequest(serverUrl + "/v1/projects/", "list projects", true, new int[] {200}, null);
        if (response == null) {
            System.exit(2);
        }
        return response.getJSONArray("results");
    }

    /**
     * Takes the first project whose name matches exactly. The return after System.exit is never
     * reached, but Java requires one.
     */
    private static int projectIdOf(String serverUrl, String projectName) {
        for (Object project : projects(serverUrl)) {
            if (projectName.equals(((JSONObject) project).getString("name"))) {
                return ((JSONObject) project).getInt("id");
            }
        }
        logger.error("Project {} not found.", projectName);
        System.exit(2);
        return -1;
    }

    /**
     * Polls the scan every few seconds until it finished (true) or failed or timed out (false).
     */
    private static boolean waitForScan(String serverUrl, int scanId, int projectId) throws InterruptedException {
        // Each poll reads the status first. Any status other than finished or failed counts as
        // running and must carry a percentage.
        for (int poll = 0; poll < MAX_POLLS; poll++) {
            JSONObject scan = ScanUtils.checkScan(serverUrl, scanId, projectId);
            if (scan.getString("status").equals("finished")) {
                return true;
            }
            if (scan.getString("status").equals("failed")) {
                logger.error("Scan {} failed.", scanId);
                return false;
            }
            logger.info("Scan {} is running: {}%", scanId, scan.getInt("percentage"));
            // The sleep comes after the checks, so a scan that is already finished on the first
            // poll returns at once.
            TimeUnit.SECONDS.sleep(POLL_SECONDS);
        }
        logger.error("Scan {} timed out.", scanId);
        return false;
    }

    /**
     * The callback JSON is sent as a POST body and the webhook's status code is only logged. Any
     * failure is logged instead of thrown, so the webhook never changes the run's outcome.
     */
    private static void sendCallback(String webhook, JSONObject callbackInfo) {
        HttpPost request = new HttpPost(webhook);
        request.setEntity(new StringEntity(callbackInfo.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(request);
            logger.info("Sent the scan details to {}: {}", webhook, response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            logger.error("Failed to send the scan details to {}: {}", webhook, ExceptionUtils.getRootCauseMessage(e));
        }
    }
}
