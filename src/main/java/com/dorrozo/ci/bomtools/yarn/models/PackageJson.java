/*
 * Holds the name and version values that Gson maps from the "name" and "version" keys of a
 * package.json document.
 */
package com.dorrozo.ci.bomtools.yarn.models;

import com.google.gson.annotations.SerializedName;

public class PackageJson {
    
    @SerializedName("name")
    public String name;

    @SerializedName("version")
    public String version;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
