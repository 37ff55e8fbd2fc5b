/*
 * Gson fills these fields from package.json by the keys in the annotations, and the getters return
 * them as read. A key missing from the file leaves its field null; the npm parser turns a null
 * name or version into "" and leaves out a null dependency map.
 */
package com.dorrozo.ci.bomtools.npm;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The parts of package.json the npm tool reads.
 */
public class NPMPackage {
    @SerializedName("name")
    private String name;
    @SerializedName("version")
    private String version;
    @SerializedName("dependencies")
    private Map<String, String> dependencies;
    @SerializedName("devDependencies")
    private Map<String, String> devDependencies;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public Map<String, String> getDevDependencies() {
        return devDependencies;
    }
}
