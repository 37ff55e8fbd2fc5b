/*
 * Gson binding for the container configuration section of an image config JSON document, where
 * each public field maps to the JSON key named in its annotation. Keys missing from the input
 * leave the matching field null, so the Boolean fields have three states: true, false or absent.
 */
package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ImageConfigFileConfig {

    @SerializedName("Hostname")
    public String Hostname;

    @SerializedName("Domainname")
    public String Domainname;

    @SerializedName("User")
    public String User;

    @SerializedName("AttachStdin")
    public Boolean AttachStdin;

    @SerializedName("AttachStdout")
    public Boolean AttachStdout;

    @SerializedName("AttachStderr")
    public Boolean AttachStderr;

    @SerializedName("Tty")
    public Boolean Tty;

    @SerializedName("OpenStdin")
    public Boolean OpenStdin;

    @SerializedName("StdinOnce")
    public Boolean StdinOnce;

    @SerializedName("Env")
    public List<String> Env;

    @SerializedName("Cmd")
    public List<String> Cmd;

    @SerializedName("ArgsEscaped")
    public Boolean ArgsEscaped;

    /**
     * The JSON key "Image" is read into this field; the annotation, not the field name, decides
     * the match.
     */
    @SerializedName("Image")
    public String ImageSha256;

    /**
     * Each volume entry has no typed model, so Gson fills these values with its own generic map
     * type.
     */
    @SerializedName("Volumes")
    public Map<String, Map> Volumes;

    @SerializedName("WorkingDir")
    public String WorkingDir;

    @SerializedName("Entrypoint")
    public List<String> Entrypoint;

    @SerializedName("Labels")
    public Map<String, String> Labels;
}
