/*
 * Carries a build's identifying metadata as plain strings (repository name and URL, root
 * directory, build time, commit SHA and branch) through a constructor and matching getters and
 * setters. SBD_version is the only field not taken from the caller.
 */
package com.dorrozo.ci.models;

import com.dorrozo.ci.utils.Constants;

public class BuildCreationInfo {
  private String repoName;
  private String rootDir;
  private String build_time;
  private String commit_sha;
  private String branch;
  private String repoUrl;
  private String SBD_version;

  public BuildCreationInfo(String repoName, String rootDir, String build_time, String commit_sha, String branch, String repoUrl) {
    this.repoName = repoName;
    this.rootDir = rootDir;
    this.build_time = build_time;
    this.commit_sha = commit_sha;
    this.branch = branch;
    this.repoUrl = repoUrl;
    // SBD_version is always seeded from Constants.APP_VERSION, so every new instance records the
    // application version until setSBD_version replaces it.
    this.SBD_version = Constants.APP_VERSION;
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

  public void setSBD_version(String SBD_version) {
    this.SBD_version = SBD_version;
  }
}
