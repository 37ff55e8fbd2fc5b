package com.dorrozo.ci.models.utils;

/**
 * The CI platform a scan runs on ("" when none) and the scan source reported to the server.
 */
public class SourceMetaData {
    private final String CIPlatform;
    private final String scanSource;

    public SourceMetaData(String CIPlatform, String scanSource) {
        this.CIPlatform = CIPlatform;
        this.scanSource = scanSource;
    }

    public String getCIPlatform() {
        return CIPlatform;
    }

    public String getScanSource() {
        return scanSource;
    }
}
