/*
 * Models an image config JSON document as Gson reads it, with each field bound to its snake_case
 * key and read back through plain getters.
 */
package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImageConfigFile {
    // Architecture string specifies the architecture to use for the image
    // e.g amd64
    @SerializedName("architecture")
    public String architecture;

    /**
     * config and container_config share the ImageConfigFileConfig shape; either one is null when
     * its key is absent.
     */
    @SerializedName("config")
    public ImageConfigFileConfig config;

    @SerializedName("container")
    public String container;

    @SerializedName("container_config")
    public ImageConfigFileConfig container_config;
    @SerializedName("created")
    public String created;
    @SerializedName("docker_version")
    public String docker_version;
    /**
     * LayerDetails sorts this list in place by created and walks it to match build commands to
     * layers, so its order changes once LayerDetails is built.
     */
    @SerializedName("history")
    public List<ImageConfigFileHistory> history;
    // os specifies the operating system
    @SerializedName("os")
    public String osName; // e.g linux

    /**
     * Holds the layer type and diff IDs; it is null if the rootfs key is missing.
     */
    @SerializedName("rootfs")
    public ImageConfigFileRootfs rootfs;

    public String getArchitecture() {
        return architecture;
    }

    public ImageConfigFileConfig getConfig() {
        return config;
    }

    public String getContainer() {
        return container;
    }

    public ImageConfigFileConfig getContainer_config() {
        return container_config;
    }

    public String getCreated() {
        return created;
    }

    public String getDocker_version() {
        return docker_version;
    }

    public List<ImageConfigFileHistory> getHistory() {
        return history;
    }

    public String getOsName() {
        return osName;
    }

    public ImageConfigFileRootfs getRootfs() {
        return rootfs;
    }
}
