/*
 * Carries a package manager name, language, working directory and running mode under snake_case
 * JSON keys. Only the constructors set these values, and the getters read them.
 */
package com.dorrozo.ci.models;

import com.google.gson.annotations.SerializedName;
import com.dorrozo.ci.bomtools.BomTool;

public class SBDPackageManager {
    @SerializedName("package_manager")
    private String packageMgr;
    @SerializedName("language")
    private String language;
    @SerializedName("working_dir")
    private String working_dir;
    @SerializedName("running_mode")
    private String running_mode;

    public SBDPackageManager(String packageMgr, String language, String working_dir, String running_mode) {
        this.packageMgr = packageMgr;
        this.language = language;
        this.working_dir = working_dir;
        this.running_mode = running_mode;
    }
    /**
     * Copies the four values at construction, so later changes to the tool do not show here. The
     * directory is stored as an absolute path, which needs a non-null environment and directory.
     */
    public SBDPackageManager(BomTool bomTool)
    {
        this.packageMgr = bomTool.getPackage_manager();
        this.language = bomTool.getLanguage();
        this.working_dir = bomTool.getEnvironment().getDirectory().getAbsolutePath();
        this.running_mode = bomTool.getRunningMode();
    }

    public String getPackageMgr() {
        return packageMgr;
    }

    public String getLanguage() {
        return language;
    }

    public String getWorking_dir() {
        return working_dir;
    }

    public String getRunning_mode() {
        return running_mode;
    }
}
