package com.dorrozo.ci.CLI;

import com.dorrozo.ci.CliScanManager;

/**
 * Placeholder until issue #8 writes the CLI scan.
 */
public class DorrozoCmd {
    public static void cliMain(CliScanManager cliScanManager) throws InterruptedException {
        throw new UnsupportedOperationException("issue #8");
    }
}
