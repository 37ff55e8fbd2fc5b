/*
 * Models a user's own module as a DependencyNode, and each constructor sets its type to
 * user_module. It adds a project name, vendor, version, level, package manager and manifest-file
 * list under their own JSON keys. Every constructor passes the identity to the parent constructor
 * and also stores it in the fields declared here. setName updates only this class's field and
 * leaves the values given to the parent untouched.
 */
package com.dorrozo.ci.models;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;

public class SBDProject extends DependencyNode {

    @SerializedName("scan_project_name")
    private String name;
    @SerializedName("scan_project_vendor")
    private String vendor;
    @SerializedName("scan_project_version")
    private String version;
    /**
     * Defaults to 0, and setLevel is the only way to change it after construction.
     */
    @SerializedName("level")
    private int level = 0;
    @SerializedName("package_manager")
    private SBDPackageManager packageMgr;
    /**
     * Starts as an empty list rather than null, so callers can add files through getManifestFiles
     * right away.
     */
    @SerializedName("manifestFiles")
    private ArrayList<File> manifestFiles = new ArrayList<>();

    public SBDProject(String name, String vendor, String version) {
        super(name, vendor, version);
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.setType("user_module");
    }

    public SBDProject(String name, String vendor, String version, SBDPackageManager sbdPackageManager) {
        super(name, vendor, version);
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.packageMgr = sbdPackageManager;
        this.setType("user_module");

    }

    /**
     * Maps the library's group to vendor, next to its name and version.
     */
    public SBDProject(LibraryVersion libraryVersion) {
        super(libraryVersion);
        this.name = libraryVersion.getName();
        this.vendor = libraryVersion.getGroup();
        this.version = libraryVersion.getVersion();
        this.setType("user_module");

    }

    /**
     * Stores empty strings, not null, for vendor and version in this class's fields.
     */
    public SBDProject(String name) {
        super(name);
        this.name = name;
        this.vendor = "";
        this.version = "";
        this.setType("user_module");
    }

    /**
     * Takes only artifactId, groupId and version from the given node, with groupId becoming the
     * vendor.
     */
    public SBDProject(DependencyNode dependencyNode, SBDPackageManager sbdPackageManager) {
        super(dependencyNode.getArtifactId(), dependencyNode.getGroupId(), dependencyNode.getVersion());
        this.name = dependencyNode.getArtifactId();
        this.vendor = dependencyNode.getGroupId();
        this.version = dependencyNode.getVersion();
        this.packageMgr = sbdPackageManager;
        this.setType("user_module");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public SBDPackageManager getPackageMgr() {
        return packageMgr;
    }

    public void setPackageMgr(SBDPackageManager packageMgr) {
        this.packageMgr = packageMgr;
    }

    /**
     * Returns the stored list itself, so any additions made through it change this project.
     */
    public ArrayList<File> getManifestFiles() {
        return manifestFiles;
    }

    public void setManifestFiles(ArrayList<File> manifestFiles) {
        this.manifestFiles = manifestFiles;
    }
}
