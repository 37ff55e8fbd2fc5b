package com.dorrozo.ci.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The issues of a scan on the Dorrozo server, for the remediation report.
 */
public class IssueUtils {

    /**
     * The scan's issues, each with its "id"; none when the server did not answer them.
     */
    public static JSONArray getScanIssueList(String serverUrl, int scanId, String token) {
        JSONObject response = ReportUtils.getRequestByToken(serverUrl + String.format("/v1/scans/%d/scanissues/", scanId),
                "get scan issues", true, new int[] {}, token);
        return response == null ? new JSONArray() : response.getJSONArray("results");
    }

    /**
     * One issue: its "library_version", and its "recommendation" and "fixed_library_version",
     * either of which may be null.
     */
    public static JSONObject getScanIssueDetail(String serverUrl, int scanIssueId, String token) {
        return ReportUtils.getRequestByToken(serverUrl + String.format("/v1/scanissues/%d/", scanIssueId),
                "get scan issue detail", true, new int[] {}, token);
    }
}
