/*
 * Holds the repository and build metadata that goes with a scan: name, root directory, build time,
 * commit, branch, URL, scan source and scan type, plus the tool version. Callers either pass every
 * value to the full constructor, or give only the scan type and fill in the rest later through the
 * setters.
 */
package com.dorrozo.ci.models;

import static com.dorrozo.ci.utils.Constants.APP_VERSION;

public class BuildCreationInfo {
    private String repoName;
    private String rootDir;
    private String build_time;
    private String commit_sha;
    private String branch;
    private String repoUrl;
    private String scanSource;
    private String scanType;
    /**
     * Both constructors set this from APP_VERSION, and only setSBD_version changes it afterwards.
     */
    private String SBD_version;

    /**
     * Stores each argument as given, with no null or format checks, so a null passed here is what
     * the getter later returns.
     */
    public BuildCreationInfo(String repoName,
                             String rootDir,
                             String build_time,
                             String commit_sha,
                             String branch,
                             String repoUrl,
                             String scanSource,
                             String scanType){
        this.repoName = repoName;
        this.rootDir = rootDir;
        this.build_time = build_time;
        this.commit_sha = commit_sha;
        this.branch = branch;
        this.repoUrl = repoUrl;
        this.scanSource = scanSource;
        this.scanType = scanType;
        SBD_version = APP_VERSION;

    }

    /**
     * Used when there is no repository context: every metadata field starts as an empty string
     * rather than null, so getters return "" until a setter runs.
     */
    public BuildCreationInfo (String scanType){
        this.repoName = "";
        this.rootDir = "";
        this.build_time = "";
        this.commit_sha = "";
        this.branch = "";
        this.repoUrl = "";
        this.scanSource = "";
        this.scanType = scanType;
        SBD_version = APP_VERSION;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getBuild_time() {
        return build_time;
    }

    public void setBuild_time(String build_time) {
        this.build_time = build_time;
    }

    public String getCommit_sha() {
        return commit_sha;
    }

    public void setCommit_sha(String commit_sha) {
        this.commit_sha = commit_sha;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public String getSBD_version() {
        return SBD_version;
    }

    /**
     * Replaces the version that was taken from APP_VERSION at construction.
     */
    public void setSBD_version(String SBD_version) {
        this.SBD_version = SBD_version;
    }

    public String getScanSource() {
        return scanSource;
    }

    public void setScanSource(String scanSource) {
        this.scanSource = scanSource;
    }

    public String getScanType() {
        return scanType;
    }

    public void setScanType(String scanType) {
        this.scanType = scanType;
    }
}
