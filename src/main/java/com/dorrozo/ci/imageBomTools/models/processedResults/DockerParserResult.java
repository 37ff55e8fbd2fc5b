/*
 * Holds what parsing one image produced: the files collected as binaries of interest, the projects
 * built from package data, and an optional scan name.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

public class DockerParserResult {
    private ArrayList<FileOfInterest> binaryFiles;
    private ArrayList<SBDProject> sbdProjects;
    private String scanName;

    /**
     * Leaves scanName null; use the three-argument constructor or setScanName when a name is
     * needed.
     */
    public DockerParserResult(ArrayList<FileOfInterest> binaryFiles, ArrayList<SBDProject> sbdProjects) {
        this.binaryFiles = binaryFiles;
        this.sbdProjects = sbdProjects;
    }

    public  DockerParserResult(ArrayList<FileOfInterest> binaryFiles, ArrayList<SBDProject> sbdProjects, String scanName) {
        this.binaryFiles = binaryFiles;
        this.sbdProjects = sbdProjects;
        this.scanName = scanName;
    }

    /**
     * The lists are stored and returned by reference, so changes made through a getter's result
     * show up in this object.
     */
    public ArrayList<FileOfInterest> getBinaryFiles() {
        return binaryFiles;
    }

    public void setBinaryFiles(ArrayList<FileOfInterest> binaryFiles) {
        this.binaryFiles = binaryFiles;
    }

    public ArrayList<SBDProject> getSbdProjects() {
        return sbdProjects;
    }

    public void setSbdProjects(ArrayList<SBDProject> sbdProjects) {
        this.sbdProjects = sbdProjects;
    }

    public void setScanName(String scanName) {
        this.scanName = scanName;
    }

    public String getScanName() {
        return scanName;
    }
}
