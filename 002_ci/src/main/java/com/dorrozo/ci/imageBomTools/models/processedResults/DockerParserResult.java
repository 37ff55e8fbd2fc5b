/*
 * Carries two results of parsing a Docker input: the files of interest taken as binaries and the
 * SBDProjects found. The getters and setters hand the lists over by reference with no copying, so
 * a change made through one holder shows to every other.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

public class DockerParserResult {
    private ArrayList<FileOfInterest> binaryFiles;
    private ArrayList<SBDProject> sbdProjects;

    public DockerParserResult(ArrayList<FileOfInterest> binaryFiles, ArrayList<SBDProject> sbdProjects) {
        this.binaryFiles = binaryFiles;
        this.sbdProjects = sbdProjects;
    }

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
}
