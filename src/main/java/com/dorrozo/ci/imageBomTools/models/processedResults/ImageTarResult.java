/*
 * Collects what was read from an image tar, namely the manifest entries, the config and the layer
 * tables, and later takes in the binary files and SBDProjects found in it. The three inputs are
 * fixed at construction, while the two lists start empty and are replaced through setters.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.imageBomTools.models.ImageConfigFile;
import com.dorrozo.ci.imageBomTools.models.LayerDetails;
import com.dorrozo.ci.imageBomTools.models.ManifestItem;
import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

// Intermediate Results to be processed for further analysis and report
public class ImageTarResult {
    private ManifestItem[] manifestItems;
    private ImageConfigFile imageConfigFile;
    private LayerDetails layerDetails;

    /**
     * The lists start out empty, so their getters return null only after a setter has been passed
     * null.
     */
    private ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();
    private ArrayList<SBDProject> sbdProjects = new ArrayList<>();

    public ImageTarResult(ManifestItem[] manifestItems, ImageConfigFile imageConfigFile, LayerDetails layerDetails) {
        this.manifestItems = manifestItems;
        this.imageConfigFile = imageConfigFile;
        this.layerDetails = layerDetails;
    }

    public ManifestItem[] getManifestItems() {
        return manifestItems;
    }

    public ImageConfigFile getImageConfigFile() {
        return imageConfigFile;
    }

    public LayerDetails getLayerDetails() {
        return layerDetails;
    }

    /**
     * Takes the first repo tag of the first manifest entry, or null when that entry has none; the
     * array must hold at least one entry.
     */
    public String getNameTag(){
        if(manifestItems[0].RepoTags == null || manifestItems[0].RepoTags.isEmpty()){
            return null;
        }
        // Return first nameTag
        return manifestItems[0].RepoTags.get(0);
    }

    public void setBinaryFiles(ArrayList<FileOfInterest> binaryFiles) {
        this.binaryFiles = binaryFiles;
    }

    public void setSbdProjects(ArrayList<SBDProject> sbdProjects) {
        this.sbdProjects = sbdProjects;
    }

    public ArrayList<FileOfInterest> getBinaryFiles() {
        return binaryFiles;
    }

    public ArrayList<SBDProject> getSbdProjects() {
        return sbdProjects;
    }

    /**
     * Returns null, as do getDownloadedSBDProject and getBinarySBDProject below.
     */
    public SBDProject getGitCloneSBDProject(){
        return null;
    }

    public SBDProject getDownloadedSBDProject(){
        return null;
    }

    public SBDProject getBinarySBDProject(){
        return null;
    }
}
