package com.dorrozo.ci.models.scan.result;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an uploaded scan: the id of the scan the server started.
 */
public class UploadDepTreeResponse {
    /**
     * Gson leaves 0 when the reply has no "scan_id" field.
     */
    @SerializedName("scan_id")
    public int scanId;

    public int getScanId() {
        return scanId;
    }
}
