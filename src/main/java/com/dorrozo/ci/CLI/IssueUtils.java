/*
 * Thin wrappers that call the shared issue look-ups with the login token, or else the API key,
 * stored by --auth, so CLI code never passes a token.
 */
package com.dorrozo.ci.CLI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scan issue look-ups of com.dorrozo.ci.utils.IssueUtils, with the stored token.
 */
public class IssueUtils {
    public static JSONArray getScanIssueList(String serverUrl, int scanId) {
        return com.dorrozo.ci.utils.IssueUtils.getScanIssueList(serverUrl, scanId, Utils.storedToken(null));
    }

    public static JSONObject getScanIssueDetail(String serverUrl, int scanIssueId) {
        return com.dorrozo.ci.utils.IssueUtils.getScanIssueDetail(serverUrl, scanIssueId, Utils.storedToken(null));
    }
}
