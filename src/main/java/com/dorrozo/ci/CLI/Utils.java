package com.dorrozo.ci.CLI;

import com.dorrozo.ci.utils.Constants;
import com.dorrozo.ci.utils.FileUtil;
import com.dorrozo.ci.utils.ReportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Requests and settings of the CLI modes. The tokens that --auth stores live in the property file
 * ~/.dorrozo/config.properties: "organizationToken" for an API key, "userToken" for a login.
 */
public class Utils {
    private static final Logger logger = LogManager.getLogger(Utils.class);
    public static final String ORGANIZATION_TOKEN = "organizationToken";
    public static final String USER_TOKEN = "userToken";

    public static File getConfigFile() {
        // The file sits in a directory under the user's home; reading it never creates it.
        return Paths.get(System.getProperty("user.home"), Constants.TEMP_DORROZO_DIR, "config.properties").toFile();
    }

    /**
     * The stored value, or null when there is none.
     */
    public static String getConfig(String key) {
        return readConfig().getProperty(key);
    }

    public static void setConfig(String key, String value) {
        // The whole file is read first, so that the store below keeps every other key and does not
        // write this one alone.
        Properties config = readConfig();
        // Properties rejects null, so a null value throws NullPointerException.
        config.setProperty(key, value);
        File file = getConfigFile();
        // This covers the first write, before the directory exists; its result is not checked, so
        // a failure surfaces as the write error below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // store rewrites the whole file, led by this comment line and a timestamp line.
            config.store(out, "Dorrozo CLI");
        } catch (IOException e) {
            // A write failure is only logged; the caller cannot tell that the value was not saved.
            logger.error("failed to write {}: {}", file, e.getMessage());
        }
    }

    private static Properties readConfig() {
        Properties config = new Properties();
        // A missing file yields an empty set, so every key then reads as null.
        if (getConfigFile().isFile()) {
            try (InputStream in = new FileInputStream(getConfigFile())) {
                config.load(in);
            } catch (IOException e) {
                // A read failure is only logged and reaches no caller as an exception.
                logger.error("failed to read {}: {}", getConfigFile(), e.getMessage());
            }
        }
        return config;
    }

    /**
     * The token a request goes with when none is given: the login's, else the API key.
     */
    static String storedToken(String token) {
        // Any non-null token, even an empty one, is used as given instead of a stored one.
        if (token != null) {
            return token;
        }
        String userToken = getConfig(USER_TOKEN);
        // The login wins over the API key; with neither stored, the result is null.
        return userToken != null ? userToken : getConfig(ORGANIZATION_TOKEN);
    }

    /**
     * As ReportUtils.getRequestByToken, with the stored token when orgToken is null.
     */
    public static JSONObject getRequest(String url, String action, Boolean authenticate, int[] expectingResponse, String orgToken) {
        return ReportUtils.getRequestByToken(url, action, authenticate, expectingResponse, storedToken(orgToken));
    }

    /**
     * As ReportUtils.postRequestByToken, with the stored token when orgToken is null.
     */
    public static JSONObject postRequest(String url, String action, String body, Boolean authenticate, int[] expectingResponse, String orgToken) {
        return ReportUtils.postRequestByToken(url, action, body, authenticate, expectingResponse, storedToken(orgToken));
    }

    public static String generateTimeStamp(String pattern) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. It uses
        // the default time zone, and a bad pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static void writeCSV(String[] headers, List<String[]> rows, String outputPath) {
        FileUtil.writeCSV(headers, rows, outputPath);
    }
}
