/*
 * Gson model of a package manifest: its name, its version, and dependencies and devDependencies as
 * maps from package name to version string.
 */
package com.dorrozo.ci.bomtools.yarn.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class YarnPackage {

    @SerializedName("name")
    public String name;
    @SerializedName("version")
    public String version;
    @SerializedName("dependencies")
    public HashMap<String, String> dependencies;
    @SerializedName("devDependencies")
    public HashMap<String, String> devDependencies;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public HashMap<String, String> getDependencies() {
        return dependencies;
    }

    public HashMap<String, String> getDevDependencies() { return devDependencies; }
}
