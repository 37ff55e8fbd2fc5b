/*
 * Holds one history entry of an image config: when a step ran, the command that ran it, and
 * whether it left no layer.
 */
package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.annotations.SerializedName;

public class ImageConfigFileHistory {
    @SerializedName("created")
    public String created; // CREATED
    @SerializedName("created_by")
    public String createdBy; // COMMANDS
    /**
     * Defaults to false so an absent empty_layer key counts as a real layer; LayerDetails unboxes
     * this value.
     */
    @SerializedName("empty_layer")
    public Boolean emptyLayer = false;

    public String getCreated() {
        return created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Boolean getEmptyLayer() {
        return emptyLayer;
    }
}
