/*
 * Gson-mapped model of a Composer manifest holding its name, version, type, and require and
 * require-dev maps, whose name and version getters strip double-quote characters on read.
 */
package com.dorrozo.ci.bomtools.composer.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ComposerJson {
    @SerializedName("name")
    private String name;

    @SerializedName("version")
    private String version;

    @SerializedName("type")
    private String type;

    /**
     * Keys and values are copied straight from the JSON require object. The field stays null when
     * the manifest has no such key.
     */
    @SerializedName("require")
    private HashMap<String, String> require;

    @SerializedName("require-dev")
    private HashMap<String, String> require_dev;

    /**
     * Removes every double quote and stores the cleaned value back into the field. A null version
     * is replaced by the placeholder N.A. and stored, so after the first call this getter never
     * returns null.
     */
    public String getVersion() {
        if (version != null) {
            version = version.replace("\"", "");
        } else {
            version = "N.A.";
        }
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Unlike getVersion, a null name stays null and gets no placeholder. Otherwise quotes are
     * stripped and the result is written back to the field.
     */
    public String getName() {
        if (name != null) {
            name = name.replace("\"", "");
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public HashMap<String, String> getRequire() {
        return require;
    }

    public void setRequire(HashMap<String, String> require) {
        this.require = require;
    }

    public HashMap<String, String> getRequire_dev() {
        return require_dev;
    }

    public void setRequire_dev(HashMap<String, String> require_dev) {
        this.require_dev = require_dev;
    }
}
