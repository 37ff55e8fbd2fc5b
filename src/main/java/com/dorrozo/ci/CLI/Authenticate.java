/*
 * Handles the --auth and --logout modes by writing to or deleting the CLI's property file through
 * Utils. An API key is stored without contacting the server. Otherwise the account is created when
 * asked, then logged in, and the token from the login reply is stored under its own key. Both
 * kinds of token can therefore sit in the file side by side.
 */
package com.dorrozo.ci.CLI;

import com.dorrozo.ci.CliAuthenticatManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * --auth stores the token later CLI scans go with; --logout removes it.
 */
public class Authenticate {
    private static final Logger logger = LogManager.getLogger(Authenticate.class);

    /**
     * An API key is stored as the organization token. Otherwise the account of the email and
     * password logs in (created first under --create_user) and its token is stored.
     */
    public static void authenticate(CliAuthenticatManager manager) {
        // This is checked first, so an API key given together with an email and password leaves
        // the account options unused.
        if (StringUtils.isNotEmpty(manager.getApiKey())) {
            Utils.setConfig(Utils.ORGANIZATION_TOKEN, manager.getApiKey());
            logger.info("API key saved to {}", Utils.getConfigFile());
            return;
        }
        if (StringUtils.isAnyEmpty(manager.getEmail(), manager.getPassword())) {
            logger.error("Please give -api_key, or -email and -password.");
            return;
        }
        // One email-and-password body serves both requests. The create-user body is a copy with
        // the username added, so account itself never carries the username.
        JSONObject account = new JSONObject().put("email", manager.getEmail()).put("password", manager.getPassword());
        if (manager.isCreateUser()) {
            JSONObject created = Utils.postRequest(manager.getServerUrl() + "/v1/users/", "create user",
                    new JSONObject(account.toMap()).put("username", manager.getUsername()).toString(), false, new int[] {}, null);
            // A null reply from postRequest ends the mode before any login is tried.
            if (created == null) {
                return;
            }
            logger.info("Created user {}", manager.getEmail());
        }
        JSONObject login = Utils.postRequest(manager.getServerUrl() + "/v1/login/", "log in", account.toString(), false, new int[] {200}, null);
        // A reply without a token, or no reply at all, leaves the stored tokens as they were and
        // logs nothing.
        if (login != null && login.has("token")) {
            Utils.setConfig(Utils.USER_TOKEN, login.getString("token"));
            logger.info("Logged in as {}", manager.getEmail());
        }
    }

    public static void logout() {
        // Deleting the file drops both stored tokens at once. File.delete returns false when there
        // is no file to remove.
        if (Utils.getConfigFile().delete()) {
            logger.info("Removed {}", Utils.getConfigFile());
        } else {
            logger.info("No stored login to remove.");
        }
    }
}
