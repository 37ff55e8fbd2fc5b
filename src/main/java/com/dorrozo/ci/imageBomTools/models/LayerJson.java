/*
 * Models one layer's JSON file as Gson reads it, plus an index field that LayerDetails fills with
 * the layer's depth from the root.
 */
package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.annotations.SerializedName;

public class LayerJson {
    @SerializedName("id")
    public String id; // layer-id
    @SerializedName("parent")
    public String parent;
    @SerializedName("created")
    public String created; // CREATED
    @SerializedName("container_config")
    public ImageConfigFileConfig containerConfig; // CREATED BY
    @SerializedName("os")

    public String os; // OS

    // Index is present to map layer with given config file
    public int index = -1;

    public String getId() {
        return id;
    }

    public String getParent() {
        return parent;
    }

    public String getCreated() {
        return created;
    }

    public ImageConfigFileConfig getContainerConfig() {
        return containerConfig;
    }

    public String getOs() {
        return os;
    }

    public int getIndex() {
        return index;
    }

    /**
     * LayerDetails calls this with 0 for a layer whose parent is blank and with the parent's index
     * plus one otherwise; -1 means the index is not set.
     */
    public void setIndex(int index) {
        this.index = index;
    }

}
