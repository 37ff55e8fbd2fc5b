/*
 * Holds a branch name that Gson maps to and from the JSON key "branch".
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import com.google.gson.annotations.SerializedName;

public class SourceInfo {
    @SerializedName("branch")
    String branch;
}
