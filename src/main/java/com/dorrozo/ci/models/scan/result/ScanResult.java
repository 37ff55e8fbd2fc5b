/*
 * Gson target for a scan response: each field is bound to the JSON key named in its
 * SerializedName, and the getters expose the parsed values. Keys missing from the JSON leave the
 * lists and objects null and libVerCount at 0.
 */
package com.dorrozo.ci.models.scan.result;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScanResult {
    @SerializedName("vulnerabilities")
    public List<ScanResultVulnerability> vulnerabilities;

    @SerializedName("licenses")
    public List<ScanResultLicense> licenses;

    @SerializedName("components")
    public List<ScanResultComponent> components;

    /**
     * This is a boxed Boolean, so a missing policy_deny key reads as null, not false, and unboxing
     * it without a check throws.
     */
    @SerializedName("policy_deny")
    public Boolean policyDeny;
    @SerializedName("lib_ver_count")
    public int libVerCount;

    @SerializedName("issue_breakdown")
    public ScanResultIssueBreakdown issueBreakdown;

    @SerializedName("compliance_policy_breakdown")
    public ScanResultPolicyBreakdown compliancePolicyBreakdown;

    public List<ScanResultVulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    public List<ScanResultLicense> getLicenses() {
        return licenses;
    }

    public List<ScanResultComponent> getComponents() {
        return components;
    }

    public Boolean getPolicyDeny() {
        return policyDeny;
    }

    public int getLibVerCount() {
        return libVerCount;
    }

    public ScanResultIssueBreakdown getIssueBreakdown() {
        return issueBreakdown;
    }

    public ScanResultPolicyBreakdown getCompliancePolicyBreakdown() {
        return compliancePolicyBreakdown;
    }

    @Override
    public String toString() {
        // Prints only the three lists and policyDeny; the count and the two breakdowns are left
        // out.
        return "ScanResult{" +
                "vulnerabilities=" + vulnerabilities +
                ", licenses=" + licenses +
                ", components=" + components +
                ", policyDeny=" + policyDeny +
                '}';
    }

}
