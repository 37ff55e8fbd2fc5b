/*
 * Gson target for issue counts by severity, one int per JSON key from critical down to none; a key
 * missing from the input leaves its count at 0.
 */
package com.dorrozo.ci.models.scan.result;

import com.google.gson.annotations.SerializedName;

public class ScanResultIssueBreakdown
{
    @SerializedName("critical")
    public int critical;

    @SerializedName("high")
    public int high;

    /**
     * SerializedName fixes the JSON key as "median", so renaming the field or its getter does not
     * change parsing.
     */
    @SerializedName("median")
    public int median;

    @SerializedName("low")
    public int low;

    @SerializedName("none")
    public int none;

    public int getCritical() {return critical;}
    public int getHigh() {return high;}
    public int getMedian() {return median;}
    public int getLow() {return low;}
    public int getNone() {return none;}

    @Override
    public String toString() {
        return "ScanResultIssueBreakdown{" +
                "critical=" + critical +
                ", high=" + high +
                ", median=" + median +
                ", low=" + low +
                ", none=" + none +
                '}';
    }
}
