package com.dorrozo.ci.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Placeholder until issue #7 writes the scan issue look-ups.
 */
public class IssueUtils {
    public static JSONArray getScanIssueList(String serverUrl, int scanId, String token) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static JSONObject getScanIssueDetail(String serverUrl, int scanIssueId, String token) {
        throw new UnsupportedOperationException("issue #7");
    }
}
