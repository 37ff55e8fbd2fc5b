package com.dorrozo.ci;

/**
 * Placeholder until issue #8 writes the CLI authentication mode.
 */
public class CliAuthenticatManager {
    public void init(CommandParameters commandParameters) {
        throw new UnsupportedOperationException("issue #8");
    }
}
