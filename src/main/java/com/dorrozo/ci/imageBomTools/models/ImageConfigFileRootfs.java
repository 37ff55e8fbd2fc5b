package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the rootfs block; absent keys leave fields null.
 */
public class ImageConfigFileRootfs {
    @SerializedName("type")
    public String type; // layers
    @SerializedName("diff_ids")
    public List<String> diffIDS; // diffIDS is an array of layer content hashes (DiffIDs), in order from bottom-most to top-most.
}
