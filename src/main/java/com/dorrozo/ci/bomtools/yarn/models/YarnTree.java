/*
 * Gson model of that data object: its type string and the list of root YarnDependency nodes, each
 * of which can nest children.
 */
package com.dorrozo.ci.bomtools.yarn.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class YarnTree {

    @SerializedName("type")
    private String type;

    @SerializedName("trees")
    private List<YarnDependency> trees;

    public String getType() { return this.type; }

    public List<YarnDependency> getTrees() {
        return this.trees;
    }

}
