/*
 * Gson target for how many findings fell under each compliance outcome (approve, flag and deny); a
 * missing key leaves its count at 0.
 */
package com.dorrozo.ci.models.scan.result;

import com.google.gson.annotations.SerializedName;

public class ScanResultPolicyBreakdown {
    @SerializedName("approve")
    public int approve;

    @SerializedName("flag")
    public int flag;

    @SerializedName("deny")
    public int deny;

    public int getApprove() {
        return approve;
    }

    public int getFlag() {
        return flag;
    }

    public int getDeny() {
        return deny;
    }

    @Override
    public String toString() {
        return "ScanResultPolicyBreakdown{" +
                "approve=" + approve +
                ", flag=" + flag +
                ", deny=" + deny +
                '}';
    }
}
