package com.dorrozo.ci;

import com.dorrozo.ci.utils.Constants;

import org.apache.commons.lang3.StringUtils;

/**
 * The options of the --auth mode: an API key, or an account's email and password (with a user
 * name, to create the account first with --create_user), and the server.
 */
public class CliAuthenticatManager {
    private String apiKey;
    private String email;
    private String password;
    private String username;
    private boolean createUser;
    private String serverUrl;

    public void init(CommandParameters commandParameters) {
        apiKey = commandParameters.api_key;
        email = commandParameters.email;
        password = commandParameters.password;
        username = commandParameters.username;
        createUser = commandParameters.create_user;
        serverUrl = serverUrl(commandParameters);
    }

    /**
     * -serverUrl, else, as for a scan, the server of the DORROZO_IMPORT_URL endpoint, else the
     * default server; without its trailing "/".
     */
    static String serverUrl(CommandParameters commandParameters) {
        // removeEnd keeps null for an unset variable. Cutting "ci-scan/" turns the scan endpoint
        // into the server root: "host/ci-scan/" becomes "host/".
        String importUrl = StringUtils.removeEnd(System.getenv("DORROZO_IMPORT_URL"), "ci-scan/");
        // Empty strings count as unset, so the empty option default falls through to the variable
        // and then to the constant.
        String serverUrl = StringUtils.firstNonEmpty(commandParameters.serverUrl, importUrl, Constants.DEFAULT_BASE_URL);
        // Only one trailing slash is dropped; callers append paths that start with "/".
        return StringUtils.removeEnd(serverUrl, "/");
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public boolean isCreateUser() {
        return createUser;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
