/*
 * Gson binding that reads a package manifest's name and version fields and exposes them through
 * two getters.
 */
package com.dorrozo.ci.bomtools.swift.models;

import com.google.gson.annotations.SerializedName;

public class PackageJson {
    @SerializedName("name")
    public String name;

    @SerializedName("version")
    public String version;

    public String getName() { return name; }

    public String getVersion()
    {
        return version;
    }
}
