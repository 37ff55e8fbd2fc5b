package com.dorrozo.ci.CLI;

import com.dorrozo.ci.CliAuthenticatManager;

/**
 * Placeholder until issue #8 writes login and logout.
 */
public class Authenticate {
    public static void authenticate(CliAuthenticatManager cliAuthenticatManager) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static void logout() {
        throw new UnsupportedOperationException("issue #8");
    }
}
