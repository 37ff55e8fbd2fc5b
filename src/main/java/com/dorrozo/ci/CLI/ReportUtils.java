package com.dorrozo.ci.CLI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that ask the server to build the component, vulnerability and license reports of
 * one scan, poll until each can be fetched, and save them into a local folder.
 */
public class ReportUtils {
    private final static Logger logger = LogManager.getLogger(com.dorrozo.ci.CLI.ReportUtils.class);

    /**
     * Runs generate, then download, then the optional remediation CSV, in that order, because
     * export links exist only after generation was requested. An interruption during any wait ends
     * the process with code 2.
     */
    public static void getReport(String serverUrl, int scanId, String reportFormat, String outputPath, boolean isGenerateRemediation, String orgToken) {
        try {
            // Generate report for each section
            generateReport(serverUrl, scanId, orgToken);

            // Download report for each section
            downloadReport(serverUrl, scanId, reportFormat, outputPath, orgToken);
            if (isGenerateRemediation) {
                // Getting remediation report
                generateRemediationReport(serverUrl, scanId, outputPath);
            }

        } catch (InterruptedException e) {
            logger.error("Thread has been interrupted when the program sleep.");
            System.exit(2);
        }

    }

    /**
     * Use API to generate report for the whole scan for all three section.
     * @param serverUrl - The application serverUrl.
     * @param scanId - The scan id of the scan.
     * @param orgToken - The API key.
     * @throws InterruptedException - Thrown when the thread sleep is interrupted by a signal.
     */
    public static void generateReport(String serverUrl, int scanId, String orgToken) throws InterruptedException {
        // Generate report for component section
        String generateComponentUrl = serverUrl + String.format("/v1/scans/%d/library-versions/generate/", scanId);
        // Generate report for scan issue section
        String generateVulnerabilityUrl = serverUrl + String.format("/v1/scans/%d/issues/generate/", scanId);
        // Generate report for license section
        String generateLicensesUrl = serverUrl + String.format("/v1/scans/%d/licenseissues/generate/", scanId);

        // The order here sets only the order of requests; each section waits 5 seconds after its
        // request, so this loop takes at least 15 seconds.
        String[] generateList = {generateComponentUrl, generateVulnerabilityUrl, generateLicensesUrl};

        // sending request package to generate report
        for (String generateUrl : generateList) {
            JSONObject response = Utils.postRequest(generateUrl, "generate report", null, true, new int[] {200,201}, orgToken);
            // A null response from the request helper is treated as fatal, so a failure on any one
            // section stops the whole run before the later sections are requested.
            if (response == null) {
                logger.error("Fail to generate report.");
                System.exit(2);
            }
            logger.info(String.format("Sent request to %s", generateUrl));
            Thread.sleep(5000);
        }
    }

    /**
     * Writes one CSV row per scan issue into outputFolder. Each issue costs one extra detail
     * request, so the number of requests grows with the issue count.
     */
    public static void generateRemediationReport(String serverUrl, int scanId, String outputFolder) {
        // get the list of scan issues
        JSONArray scanIssueList = IssueUtils.getScanIssueList(serverUrl, scanId);
        // prepare the report information
        String outputPath = Paths.get(outputFolder, String.format("scan-%d-remediation-report.csv", scanId)).toString();
        String[] headers = {"scan_issue_id", "source_version", "remediation_version", "patch_version"};
        ArrayList<String[]> content = new ArrayList<String[]>();
        // extract information for each scan issue and format in right order
        for (int i = 0; i < scanIssueList.length(); i++) {
            int scanIssueId = scanIssueList.getJSONObject(i).getInt("id");
            JSONObject scanIssueInfo = IssueUtils.getScanIssueDetail(serverUrl, scanIssueId);
            // Columns follow the header order. A null "recommendation" or "fixed_library_version"
            // becomes an empty cell, but a missing key or a null "library_version" throws.
            String[] remediationInfo = {String.valueOf(scanIssueId),
                                        scanIssueInfo.getString("library_version"),
                                        scanIssueInfo.isNull("recommendation") ? "" : scanIssueInfo.getJSONObject("recommendation").getString("fixed_library_version"),
                                        scanIssueInfo.isNull("fixed_library_version") ? ""  : scanIssueInfo.getJSONObject("fixed_library_version").getString("version_number")};
            content.add(remediationInfo);
        }

        Utils.writeCSV(headers, content, outputPath);
    }


    /**
     * Use API to download the generated reports of the whole scan for all three section.
     * @param serverUrl - The application serverUrl.
     * @param scanId - The scan id of the scan.
     * @param reportFormat - The format of the generated report.
     * @param outputPath - The path of the generated report.
     * @param orgToken - The API key
     * @throws InterruptedException - Thrown when the thread sleep is interrupted by a signal.
     */
    public static void downloadReport(String serverUrl, int scanId, String reportFormat,
                                      String outputPath, String orgToken) throws InterruptedException {
        // Download url for component section
        String downloadComponentUrl = serverUrl + String.format("/v1/scans/%d/library-versions/export/", scanId);
        // Download url for scan issue section
        String downloadVulnerabilityUrl = serverUrl + String.format("/v1/scans/%d/issues/export/", scanId);
        // Download url for license section
        String downloadLicensesUrl = serverUrl + String.format("/v1/scans/%d/licenseissues/export/", scanId);

        // connect every section with its url
        Map<String, String> downloadDict = new HashMap<String, String>();
        downloadDict.put("component", downloadComponentUrl);
        downloadDict.put("vulnerability", downloadVulnerabilityUrl);
        downloadDict.put("licenses", downloadLicensesUrl);

        // Counts the sections still to be saved; the loop stops when it reaches zero.
        int length = downloadDict.size();

        OutputStream reportFileOutStream = null;


        // Each round asks about every unfinished section and then sleeps 5 seconds, for at most 5
        // rounds. If sections are still unfinished after the fifth round, the run stops with code
        // 2.
        int retry = 0;
        while (length > 0 && retry < 5) {
            if (retry > 0) {
                logger.info(String.format("Retry generating report (%d/5)", retry));
            }
            retry++;

            for (Map.Entry<String, String> element : downloadDict.entrySet()) {
                String key = element.getKey();
                String url = element.getValue();
                // A section that has been saved has its URL replaced by this marker, so later
                // rounds skip it. Changing the value of an existing key while iterating over the
                // HashMap does not change its structure, so the iteration is not broken.
                if (url.equals("finished")) {
                    continue;
                }

                url = url + String.format("?report_format=%s&language=en",reportFormat);
                // Checking if report for this section has been generated
                String downloadLink = ReportUtils.checkGenerate(url, key, orgToken);
                // Null means the report is still being generated; checkGenerate has already slept
                // 5 seconds in that case, so each pending section adds its own wait to the round.
                if (downloadLink == null) {
                    continue;
                }
                // Core download report function
                try {
                    // Create URL Connection
                    URL downloadUrl = new URL(downloadLink);
                    HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                    // Any status other than 200 is skipped without marking the section done, so it
                    // is asked about again in the next round.
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        // Get download report content
                        byte[] getData = readInputStream(inputStream);

                        // The section is marked done before the file is written, but every write
                        // failure below exits the process, so a section marked done is never
                        // retried.
                        downloadDict.put(key, "finished");
                        length--;
                        // File name example: scan 42, key "component", format "pdf" gives
                        // scan-42-component.pdf.
                        Path reportPath = Paths.get(outputPath, String.format("scan-%d-%s.%s", scanId, key, reportFormat));

                        // Create a File object and new Stream for save download report
                        File reportFile = new File(reportPath.toString());
                        logger.info(String.format("Saving %s report to %s", key, reportPath.toString()));
                        try {
                            // A file that already exists is never overwritten; the run stops with
                            // code 2 instead.
                            if (reportFile.createNewFile()) {
                                reportFileOutStream = new FileOutputStream(reportFile);
                                reportFileOutStream.write(getData);
                            } else {
                                logger.error(String.format("%s  is already exist.", reportPath.toString()));
                                System.exit(2);
                            }

                        } catch (IOException e) {
                            logger.error(String.format("IOException occur when save download report. %s", ExceptionUtils.getStackTrace(e)));
                            System.exit(2);
                        } finally {
                            // close Stream
                            if (reportFileOutStream != null) {
                                reportFileOutStream.close();
                            }
                            inputStream.close();
                        }
                    }

                } catch (IOException e) {
                    logger.error(String.format("IOException occur when acquire report content. %s", ExceptionUtils.getStackTrace(e)));
                    System.exit(2);
                }

            }
            Thread.sleep(5000);
        }

        if (length > 0) {
            logger.error("Fail to download scan report.");
            System.exit(2);
        }
        logger.info("Successful download scan report!");
    }

    /**
     * Read the whole input stream into a byte array.
     * @param inputStream - The stream to read.
     * @return - byte[] for output stream.
     * @throws IOException - throw IOException from InputStream read operation.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Reads in 1 KB chunks until end of stream and returns all the bytes in memory; an empty
        // stream gives an empty array.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    // Checking report status
    public static String checkGenerate(String url, String type, String orgToken) throws InterruptedException {
        JSONObject responseJson = Utils.getRequest(url, String.format("check %s report generation",type), true, new int[] {200,201,204,400}, orgToken);
        if (responseJson != null) {
            if (responseJson.has("statusCode")) {
                if (responseJson.getInt("statusCode") == 204 || responseJson.getInt("statusCode") == 400) {
                    logger.info(String.format("%s report is still generating...", type));
                    Thread.sleep(5000);
                    return null;
                }
            }
            logger.info(String.format("%s report is successfully generated.", type));
            return responseJson.getString("download_link");
        }
        else {
            System.exit(2);
        }
        return null;
    }
}
