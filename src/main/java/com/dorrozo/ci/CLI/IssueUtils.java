package com.dorrozo.ci.CLI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Placeholder until issue #8 writes the CLI scan issue look-ups.
 */
public class IssueUtils {
    public static JSONArray getScanIssueList(String serverUrl, int scanId) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static JSONObject getScanIssueDetail(String serverUrl, int scanIssueId) {
        throw new UnsupportedOperationException("issue #8");
    }
}
