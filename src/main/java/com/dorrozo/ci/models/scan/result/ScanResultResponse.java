package com.dorrozo.ci.models.scan.result;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the scan results endpoint: the scan's status ("finished", "failed", or still running)
 * and, once finished, its results.
 */
public class ScanResultResponse {
    @SerializedName("status")
    public String status;

    @SerializedName("results")
    public ScanResult results;

    public String getStatus() {
        return status;
    }

    /**
     * Gson leaves this null when the reply has no "results" field.
     */
    public ScanResult getResults() {
        return results;
    }
}
