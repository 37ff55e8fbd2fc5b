/*
 * Collects one scan's data before it is sent on. Each tool's projects are appended in call order
 * to a single list that is never replaced, so getProjects hands out that same live list and
 * changes made through it show up in the scan. The files of interest, by contrast, can be swapped
 * out whole through the setter. Name, version, repository, timestamp and build information start
 * as null until set.
 */
package com.dorrozo.ci.models;

import java.util.ArrayList;

/**
 * One scan: its name, version, repository, build information, the projects found by every tool and
 * the files of interest.
 */
public class SBDScan {
    private String name;
    private String version;
    private String repoUrl;
    private String timestamp;
    private BuildCreationInfo buildCreationInfo;
    /**
     * Final and created with the scan, so callers may keep the reference returned by getProjects.
     */
    private final ArrayList<SBDProject> projects = new ArrayList<>();
    private ArrayList<FileOfInterest> filesOfInterest = new ArrayList<>();

    /**
     * Appends the projects of one tool; a null list adds nothing.
     */
    public void addProject(ArrayList<SBDProject> projects) {
        // Duplicates are kept: the same project added twice appears twice.
        if (projects != null) {
            this.projects.addAll(projects);
        }
    }

    public ArrayList<SBDProject> getProjects() {
        return projects;
    }

    public ArrayList<FileOfInterest> getFilesOfInterest() {
        return filesOfInterest;
    }

    /**
     * Replaces the list outright rather than merging, and a null argument is stored as is.
     */
    public void setFilesOfInterest(ArrayList<FileOfInterest> filesOfInterest) {
        this.filesOfInterest = filesOfInterest;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public BuildCreationInfo getBuildCreationInfo() {
        return buildCreationInfo;
    }

    public void setBuildCreationInfo(BuildCreationInfo buildCreationInfo) {
        this.buildCreationInfo = buildCreationInfo;
    }
}
