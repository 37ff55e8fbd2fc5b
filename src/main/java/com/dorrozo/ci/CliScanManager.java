package com.dorrozo.ci;

/**
 * Placeholder until issue #8 writes the CLI scan mode.
 */
public class CliScanManager {
    public void init(CommandParameters commandParameters) {
        throw new UnsupportedOperationException("issue #8");
    }
}
