/*
 * Talks to a scan server over HTTP with an organization token: it sets a project's policy, finds
 * the latest usable scan id, and produces report files for a scan. getReport drives the report
 * flow. generateReport asks the server to build the component, vulnerability and license reports.
 * downloadReport then polls each export endpoint through checkGenerate until a download link
 * appears, and saves the file. generateRemediationReport optionally writes a CSV.
 * getRequestByToken and postRequestByToken are the shared request helpers and return null on
 * failure. The report-flow callers respond to null or unexpected answers by ending the process
 * with status 2.
 */
package com.dorrozo.ci.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtils {
    private static final Logger logger = LogManager.getLogger(ReportUtils.class);

    /**
     * Order matters: exports are polled only after generation was requested. An interrupt during
     * any of the sleeps ends the process with status 2. Other failures are handled, or end the
     * process, inside the called methods.
     */
    public static void getReport(String serverUrl, int scanId, String reportFormat,
                                 String outputPath, boolean isGenerateRemediation, String orgToken) {
        // generate the report
        try {
            generateReport(serverUrl, scanId, orgToken);
            downloadReport(serverUrl, scanId, reportFormat, outputPath, orgToken);
            if (isGenerateRemediation) {
                generateRemediationReport(serverUrl, scanId, outputPath, orgToken);
            }
        } catch (InterruptedException e) {
            logger.error("Thread has been interrupted when the program sleep.");
            System.exit(2);
        }
    }


    /**
     * Uses the caller's client and only releases this request's connection, so the client stays
     * open for reuse. Nothing is returned: a non-200 status or an exception is only logged, and
     * the caller cannot detect the failure.
     */
    public static void setProjectPolicy(HttpClient httpClient, String serverUrl, String repo_name,
                                           String repo_url, String policy, String orgToken) {

        String setPolicyUrl = serverUrl + "/project/";
        HttpPost request = new HttpPost(setPolicyUrl);

        try {
            request.addHeader("Authorization", orgToken);
            request.addHeader("Content-Type", "application/json");
            // values are quoted as JSON strings so quotes in them cannot break the body
            String body = String.format("{\"project_name\":%s,\"policy_name\":%s,\"repo_url\":%s}",
                    JSONObject.quote(repo_name), JSONObject.quote(policy), JSONObject.quote(repo_url));
            StringEntity params = new StringEntity(body, "UTF-8");
            request.setEntity(params);

            HttpResponse response = httpClient.execute(request);
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                logger.info(result);
            } else {
                logger.error(String.format("Set Project Policy failed. Response status: %d. Detail: %s",
                      statusCode, result));
            }
        } catch (Exception e) {
            // The trailing {} is filled by log4j with the stack trace argument, not by
            // String.format.
            logger.error(String.format("Failed in %s. Response status: ", "setProjectPolicy")
                    + "unknown error: \n{}", ExceptionUtils.getStackTrace(e));
        } finally {
            // Release the connection.
            request.releaseConnection();
        }
    }


    /**
     * Both query values are URL-encoded, so "my repo" is sent as "my+repo". The answer is the id
     * of latest_completed_scan when that key is present and not JSON null. Otherwise it is
     * last_scan's id, but only if its status is "finished" in any case. Otherwise the answer is 0,
     * which is also returned when the status is not 200 or the request threw. For example,
     * {"latest_completed_scan":null,"last_scan":{"id":7,"status":"FINISHED"}} gives 7.
     */
    public static int getLastScanIdByRepoName(HttpClient httpClient, String serverUrl,
                                              String repo_name, String repo_url, String orgToken) {

        String getProjectInfoUrl = serverUrl + String.format("/project/?project_name=%s&repo_url=%s",
                URLEncoder.encode(repo_name, StandardCharsets.UTF_8), URLEncoder.encode(repo_url, StandardCharsets.UTF_8));
        HttpGet request = new HttpGet(getProjectInfoUrl);
        JSONObject jsonObject = null;
        try {
            request.addHeader("Authorization", orgToken);
            request.addHeader("Content-Type", "application/json");
            HttpResponse response = httpClient.execute(request);

            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                jsonObject = new JSONObject(result);
            } else {
                logger.error(String.format("Failed in %s. Response status: %d. Detail: %s",
                        "getLastScanIdByRepoName", statusCode, result));
            }

            JSONObject returnJson = new JSONObject(result);
            returnJson.put("statusCode", statusCode);
        } catch (Exception e) {
            logger.error(String.format("Failed in %s. Response status: ", "getLastScanIdByRepoName")
                    + "unknown error: \n{}", ExceptionUtils.getStackTrace(e));
        } finally {
            // Release the connection.
            request.releaseConnection();
        }

        // jsonObject is still null here when the status was not 200 or an exception was caught.
        // isNull is true both for a missing key and for an explicit JSON null.
        if (jsonObject != null) {
            if (!jsonObject.isNull("latest_completed_scan")) {
                JSONObject latestCompletedScan = jsonObject.getJSONObject("latest_completed_scan");
                return latestCompletedScan.getInt("id");
            } else {
                JSONObject lastScan = jsonObject.optJSONObject("last_scan");
                if (lastScan != null && lastScan.getString("status").equalsIgnoreCase("finished")) {
                    return lastScan.getInt("id");
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Resolves in three ways. A 200 returns the parsed body. A status listed in expectingResponse
     * returns an object holding only "statusCode", without reading the body. Any other status, or
     * any exception, is logged and returns null. Because 200 is tested first, listing 200 in
     * expectingResponse changes nothing.
     */
    public static JSONObject getRequestByToken(String url, String action, Boolean authenticate,
                                               int[] expectingResponse, String orgToken) {


        // A new client is built per call and is closed in finally.
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(url);

        if (StringUtils.isNotEmpty(action)) {
            logger.info(String.format("Start %s...", action));
        }

        try {
            if (authenticate) {
                request.addHeader("Authorization", orgToken);
            }
            request.addHeader("Content-Type", "application/json");

            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                return new JSONObject(result);
            } else if (Arrays.stream(expectingResponse).anyMatch(i -> i == statusCode)) {
                JSONObject returnJson = new JSONObject();
                returnJson.put("statusCode", statusCode);
                return returnJson;
            } else {
                logger.error(String.format("Failed when %s. Response status: ", action)
                        + statusCode + String.format(", detail: %s", EntityUtils.toString(response.getEntity(), "UTF-8")));
                return null;
            }
        } catch (IOException e) {
            logger.error(String.format("Failed when %s. Response status: ", action)
                    + "IOException error: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        } catch (Exception e) {
            logger.error(String.format("Failed when %s. Response status: ", action)
                    + "unknown error: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        } finally {
            // Release the connection.
            request.releaseConnection();
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Here success means 201, which returns the parsed body. A status in expectingResponse returns
     * the parsed body plus a "statusCode" field, so those replies must also carry a JSON body; a
     * non-JSON body throws during parsing and yields null. For example, with {200, 201}, a 201
     * gives the body unchanged and a 200 gives the body with statusCode 200. A null body sends no
     * entity.
     */
    public static JSONObject postRequestByToken(String url, String action, String body, Boolean authenticate,
                                                int[] expectingResponse, String orgToken) {


        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost(url);

        logger.info(String.format("Start %s...", action));

        try {
            if (authenticate) {
                request.addHeader("Authorization", orgToken);
            }
            request.addHeader("Content-Type", "application/json");
            if (body != null) {
                StringEntity params = new StringEntity(body, "UTF-8");
                request.setEntity(params);
            }

            HttpResponse response = httpClient.execute(request);
            // The body is read before the status is checked so every branch, including the error
            // log, can use it.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 201) {
                return new JSONObject(result);
            } else if (Arrays.stream(expectingResponse).anyMatch(i -> i == statusCode)) {
                JSONObject returnJson = new JSONObject(result);
                returnJson.put("statusCode", statusCode);
                return returnJson;
            } else {
                logger.error(String.format("Failed when %s. Response status: ", action)
                        + statusCode + ", detail: " + result);
                return null;
            }
        } catch (IOException e) {
            logger.error(String.format("Failed when %s. Response status: ", action)
                    + "IOException error: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        } catch (Exception e) {
            logger.error(String.format("Failed when %s. Response status: ", action)
                    + "unknown error: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        } finally {
            // Release the connection.
            request.releaseConnection();
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Posts to the component, vulnerability and license generate endpoints in that order, with no
     * body. It waits 5 s after each post, so a successful run takes at least 15 s. A null
     * response, meaning an unexpected status or a request error, ends the process with status 2.
     */
    public static void generateReport(String serverUrl, int scanId, String orgToken) throws InterruptedException {


        String generateComponentUrl = serverUrl + String.format("/v1/scans/%d/library-versions/generate/", scanId);
        String generateVulnerabilityUrl = serverUrl + String.format("/v1/scans/%d/issues/generate/", scanId);
        String generateLicensesUrl = serverUrl + String.format("/v1/scans/%d/licenseissues/generate/", scanId);
        String[] generateList = {generateComponentUrl, generateVulnerabilityUrl, generateLicensesUrl};
        for (String generateUrl : generateList) {
            // sent request to generate report.
            JSONObject response = postRequestByToken(generateUrl, "generate report", null, true, new int[]{200, 201}, orgToken);
            if (response == null) {
                logger.error("Fail to generate report.");
                System.exit(2);
            }
            logger.info(String.format("Sent request to %s", generateUrl));
            Thread.sleep(5000);
        }
    }

    /**
     * Sends one detail request per scan issue and writes scan-<scanId>-remediation-report.csv in
     * outputFolder; scan 42 gives scan-42-remediation-report.csv. The last two columns become ""
     * when "recommendation" or "fixed_library_version" is missing or JSON null. A missing
     * "library_version" makes getString throw, and that exception is not caught here.
     */
    public static void generateRemediationReport(String serverUrl, int scanId, String outputFolder,
                                                 String dorrozoToken) {

        // build remediation report from the scan issues.
        JSONArray scanIssueList = IssueUtils.getScanIssueList(serverUrl, scanId, dorrozoToken);

        String outputPath = Paths.get(outputFolder, String.format("scan-%d-remediation-report.csv",
                scanId)).toString();

        String[] headers = {"scan_issue_id", "source_version", "remediation_version", "patch_version"};
        ArrayList<String[]> content = new ArrayList<>();

        for (int i = 0; i < scanIssueList.length(); i++) {
            int scanIssueId = scanIssueList.getJSONObject(i).getInt("id");
            JSONObject scanIssueInfo = IssueUtils.getScanIssueDetail(serverUrl, scanIssueId, dorrozoToken);
            String[] remediationInfo = {String.valueOf(scanIssueId),
                    scanIssueInfo.getString("library_version"),
                    scanIssueInfo.isNull("recommendation") ? "" :
                            scanIssueInfo.getJSONObject("recommendation").getString("fixed_library_version"),
                    scanIssueInfo.isNull("fixed_library_version") ? "" :
                            scanIssueInfo.getJSONObject("fixed_library_version").getString("version_number")};
            content.add(remediationInfo);
        }
        FileUtil.writeCSV(headers, content, outputPath);
    }

    /**
     * Each map value is replaced by "finished" once its file is saved, and length counts the
     * reports still pending. Calling put on an existing key is not a structural change to a
     * HashMap, so updating entries while iterating entrySet does not throw. HashMap order is
     * unspecified, so the three reports may be fetched in any order.
     */
    public static void downloadReport(String serverUrl, int scanId, String reportFormat,
                                       String outputPath, String orgToken) throws InterruptedException {


        String downloadComponentUrl = serverUrl + String.format("/v1/scans/%d/library-versions/export/", scanId);
        String downloadVulnerabilityUrl = serverUrl + String.format("/v1/scans/%d/issues/export/", scanId);
        String downloadLicensesUrl = serverUrl + String.format("/v1/scans/%d/licenseissues/export/", scanId);

        Map<String, String> downloadDict = new HashMap<>();
        downloadDict.put("component", downloadComponentUrl);
        downloadDict.put("vulnerability", downloadVulnerabilityUrl);
        downloadDict.put("licenses", downloadLicensesUrl);

        int length = downloadDict.size();

        // generate report file
        OutputStream reportFileOutStream = null;
        int retry = 0;
        int maxRetry = 10;
        // The loop stops when all three reports are saved or after 10 rounds. Each round also
        // sleeps 10 s, on top of the 5 s waits in checkGenerate. If retries run out, the process
        // exits with status 2.
        while (length > 0 && retry < maxRetry) {
            if (retry > 0) {
                logger.info(String.format("Retry generating report (%d/%d)", retry, maxRetry));
            }
            retry += 1;
            for (Map.Entry<String, String> element : downloadDict.entrySet()) {
                String key = element.getKey();
                String url = element.getValue();
                if (url.equals("finished")) {
                    continue;
                }
                // With reportFormat "pdf", this becomes
                // ".../export/?report_format=pdf&language=en".
                url = url + String.format("?report_format=%s&language=en", reportFormat);
                String downloadLink = checkGenerate(url, key, orgToken);
                // A null link means the report is still generating (204) or the server answered
                // 400. checkGenerate has already waited 5 s in either case.
                if (downloadLink == null) continue;
                //从服务器获取下载包
                try {
                    // The download link is fetched without the Authorization header. A non-200
                    // answer leaves the entry pending for the next round.
                    URL downloadUrl = new URL(downloadLink);
                    HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //get input stream
                        InputStream inputStream = conn.getInputStream();
                        byte[] getData = readInputStream(inputStream);
                        // The report is marked done before the file is written. This is harmless
                        // because any write failure below ends the process.
                        downloadDict.put(key, "finished");
                        length -= 1;
                        // For scan 42, key "licenses" and format "pdf", the file is
                        // outputPath/scan-42-licenses.pdf.
                        Path reportPath = Paths.get(outputPath,
                                    String.format("scan-%d-%s.%s", scanId, key, reportFormat));

                        File reportFile = new File(reportPath.toString());
                        logger.info(String.format("Saving %s report to %s", key, reportPath.toString()));
                        //write into directory
                        try {
                            // createNewFile returns false when the file already exists. An
                            // existing report therefore stops the run with status 2 rather than
                            // being overwritten.
                            if (reportFile.createNewFile()) {
                                reportFileOutStream = new FileOutputStream(reportFile);
                                reportFileOutStream.write(getData);
                            } else {
                                logger.error(String.format("%s  is already exist.", reportPath.toString()));
                                System.exit(2);
                            }
                        } catch (IOException e) {
                            logger.error(String.format("IOException occur when save download report. %s",
                                    ExceptionUtils.getStackTrace(e)));
                            System.exit(2);
                        } finally {
                            // Closes the file stream and the download's input stream whether or
                            // not the write succeeded.
                            if (reportFileOutStream != null) {
                                reportFileOutStream.close();
                            }
                            inputStream.close();
                        }
                    }
                } catch (IOException e) {
                    logger.error(String.format("IOException occur when acquire report content. %s",
                            ExceptionUtils.getStackTrace(e)));
                    System.exit(2);
                }
            }
            // Also sleeps after the round in which the last report was saved, so a successful
            // download always takes at least one extra 10 s.
            Thread.sleep(10000);
        }
        // Pending reports after 10 rounds end the process with status 2.
        if (length > 0) {
            logger.error("Fail to download scan report.");
            System.exit(2);
        }
        logger.info("Successful download scan report!");
    }

    /**
     * Sends a GET that accepts 200, 201, 204 and 400. A 204 means the report is still being
     * generated, and a 400 is also retried; both wait 5 s and return null so downloadReport tries
     * again later. A reply with download_link returns that link. Any other reply, such as a 200
     * body without download_link, or a null from the request, ends the process with status 2.
     */
    public static String checkGenerate(String url, String type, String orgToken) throws InterruptedException {
        JSONObject responseJson = getRequestByToken(url,
                String.format("check %s report generation", type), true, new int[]{200, 201, 204, 400}, orgToken);
        logger.debug("checkGenerate url {}", url);
        if (responseJson != null) {
            if (responseJson.has("statusCode") && responseJson.getInt("statusCode") == 204) {
                // progressing
                logger.info(String.format("%s report is still generating...", type));
                Thread.sleep(5000);
                return null;
            } else if (responseJson.has("statusCode") && responseJson.getInt("statusCode") == 400) {
                logger.info(String.format("%s report 400 bad request", type));
                Thread.sleep(5000);
                return null;
            } else if (responseJson.has("download_link")) {
                logger.info(String.format("%s report is successfully generated.", type));
                return responseJson.getString("download_link");
            } else {
                logger.error("no expecting status code return");
                System.exit(2);
                return null;
            }

        } else {
            logger.error("responseJson is empty");
            System.exit(2);
            return null;
        }
    }


    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1. The input
     * stream is left open for the caller to close, as downloadReport does. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray still works after it.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024] ;
        int len = 0 ;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer))  != -1) {
            bos.write(buffer, 0, len);

        }
        bos.close();
        return bos.toByteArray();
    }

}
