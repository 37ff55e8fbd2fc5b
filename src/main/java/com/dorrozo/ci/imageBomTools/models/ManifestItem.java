package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// List of all shas and content of manifest file.
// Layers list is in unordered
public class ManifestItem {
    /**
     * Package-private field, read through getConfigFileName.
     */
    @SerializedName("Config")
    String configFileName; // e.g. config.JSON
    @SerializedName("RepoTags")
    public List<String> RepoTags; //  RepoTags specifies the repository:tag pair
    @SerializedName("Layers")
    public List<String> Layers; // Layers and record unordered list of layers and the generated deterministic layer ID.


    /**
     * Names the config file inside the image archive; null if the manifest has no Config key.
     */
    public String getConfigFileName() {
        return configFileName;
    }

    public List<String> getRepoTags() {
        return RepoTags;
    }

    public List<String> getLayers() {
        return Layers;
    }
}
