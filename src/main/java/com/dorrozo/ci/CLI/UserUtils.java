package com.dorrozo.ci.CLI;

import org.json.JSONObject;

/**
 * Placeholder until issue #8 writes the user look-up.
 */
public class UserUtils {
    public static JSONObject showUser(String serverUrl) {
        throw new UnsupportedOperationException("issue #8");
    }
}
