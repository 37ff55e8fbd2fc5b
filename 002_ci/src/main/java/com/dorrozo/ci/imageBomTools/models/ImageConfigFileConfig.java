/*
 * Holds the run settings of an image or container config as Gson fills them from JSON, with each
 * field bound by @SerializedName to its capitalised key. Boxed Boolean fields stay null when a key
 * is missing, so callers must check them before unboxing.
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
     * The JSON key Image is stored in ImageSha256; only the field name differs from the key.
     */
    @SerializedName("Image")
    public String ImageSha256;
    /**
     * Each volume's value is kept as an untyped Map, so Gson fills it with whatever object the
     * JSON holds.
     */
    @SerializedName("Volumes")
    public Map<String, Map> Volumes;
    @SerializedName("WorkingDir")
    public String WorkingDir;
    @SerializedName("Entrypoint")
    public List<String> Entrypoint;
    @SerializedName("OnBuild")
    public List<String> OnBuild;
    @SerializedName("Labels")
    public Map<String, String> Labels;
}
