package com.dorrozo.ci.CLI;

import org.json.JSONObject;

/**
 * The account of the stored login.
 */
public class UserUtils {
    /**
     * The logged-in user, with its "userId"; null when the server refused.
     */
    public static JSONObject showUser(String serverUrl) {
        // A null token makes the request use the stored login, else the API key.
        return Utils.getRequest(serverUrl + "/v1/users/me/", "get user", true, new int[] {200}, null);
    }
}
