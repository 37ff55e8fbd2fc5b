/*
 * Top-level Gson model: a type string plus the data object that holds the dependency trees.
 */
package com.dorrozo.ci.bomtools.yarn.models;

import com.google.gson.annotations.SerializedName;

public class YarnProject {

    @SerializedName("type")
    private String type;

    @SerializedName("data")
    private YarnTree data;

    public String getType() { return this.type; }

    public YarnTree getData() {
        return this.data;
    }

}
