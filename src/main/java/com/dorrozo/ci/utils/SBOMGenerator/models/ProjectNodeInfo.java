/*
 * Describes how a project was scanned: package manager, language, working directory and running
 * mode, all as strings. It is built either from four explicit values or by copying them from an
 * SBDPackageManager. SBOMPackage stores one through setProjectNodeInfo. The class has no setters,
 * so the values stay as constructed.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import com.dorrozo.ci.models.SBDPackageManager;

public class ProjectNodeInfo {
    private String packageManager;
    private String language;
    private String workingDir;
    private String runningMode;


    public ProjectNodeInfo(String packageManager, String language, String workingDir, String runningMode) {
        this.packageManager = packageManager;
        this.language = language;
        this.workingDir = workingDir;
        this.runningMode = runningMode;
    }

    /**
     * Reads the four values through the manager's getters, so a null manager throws
     * NullPointerException.
     */
    public ProjectNodeInfo(SBDPackageManager sbdPackageManager) {
        this.packageManager = sbdPackageManager.getPackageMgr();
        this.language = sbdPackageManager.getLanguage();
        this.workingDir = sbdPackageManager.getWorking_dir();
        this.runningMode = sbdPackageManager.getRunning_mode();
    }

    public String getPackageManager() {
        return packageManager;
    }

    public String getLanguage() {
        return language;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getRunningMode() {
        return runningMode;
    }


}
