package com.dorrozo.ci.CLI;

import java.util.List;

import org.json.JSONObject;

/**
 * Placeholder until issue #8 writes the CLI request and settings helpers.
 */
public class Utils {
    public static JSONObject getRequest(String url, String action, Boolean authenticate, int[] expectingResponse, String orgToken) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static JSONObject postRequest(String url, String action, String body, Boolean authenticate, int[] expectingResponse, String orgToken) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static String getConfig(String key) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static String generateTimeStamp(String pattern) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static void writeCSV(String[] headers, List<String[]> rows, String outputPath) {
        throw new UnsupportedOperationException("issue #8");
    }
}
