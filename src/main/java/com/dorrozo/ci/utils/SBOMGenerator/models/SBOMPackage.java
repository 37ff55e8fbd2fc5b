/*
 * Models one package node of the SBOM graph: standard SBOM attributes plus extended data for
 * project nodes, mapping and the owning project id. Its BOMRef is built from group, artifact,
 * version and projectId by generateBomRef, which each constructor calls last. Setters change
 * fields only, so after editing group, artifact or version the caller must call generateBomRef
 * again, or relations keep the old reference. SBOMRelation reads the reference through the
 * SBOMGraphNode interface.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import com.dorrozo.ci.models.DependencyNode;

import java.util.ArrayList;

public class SBOMPackage implements SBOMGraphNode {
    // ############ SBOM attributes ############ //
    private String BOMRef;
    /**
     * Like the license and reference lists, this stays null until a setter supplies a list.
     */
    private ArrayList<Checksum> checksums;
    private String copyrightText;
    private String description;
    private String attributionTexts;
    private String downloadLocation;
    private ArrayList<String> licenseConcluded;
    private ArrayList<String> licenseDeclared;
    private ArrayList<String> licenseInfoFromFiles;
    private String packageFileName;
    private String publishName;
    private String summary;
    private ProducerInfo supplier;
    private ProducerInfo originator;
    private ArrayList<ExternalReference> externalRefs;
    private String artifact;  // artifact, eg. myProject
    private String group;  // group id, eg. com.mycompany
    private String version;  // version, eg. 1.0
    /**
     * Set only by the DependencyNode constructor or setType, and not part of the BOMRef.
     */
    private String type;
    // ############ Extended attributes ############ //
    private boolean isProjectNode = false;
    /**
     * Both flags start false and change only through setProjectNode and setMapped.
     */
    private boolean isMapped = false;
    /**
     * Stays null unless setProjectNodeInfo is called, since neither constructor fills it.
     */
    private ProjectNodeInfo projectNodeInfo = null;
    private DataMapping dataMapping = null;
    /**
     * -1 marks a package built without a project id, and it still appears in the BOMRef, e.g.
     * "BOMRef-g-a-1.0--1".
     */
    private int projectId = -1;


    //################## CONSTRUCTORS ###################//
    public SBOMPackage(String group, String artifact, String version) {
        // ProjectId stays -1 and type stays null with this constructor, so the BOMRef ends in
        // "-1".
        this.group = group;
        this.artifact = artifact;
        this.version = version;
        this.generateBomRef();
    }

    /**
     * Copies coordinates and type from the dependency node; a null node throws
     * NullPointerException at the first getter.
     */
    public SBOMPackage(DependencyNode dependencyNode, int projectId) {
        this.group = dependencyNode.getGroupId();
        this.artifact = dependencyNode.getArtifactId();
        this.version = dependencyNode.getVersion();
        this.type = dependencyNode.getType();
        this.projectId = projectId;
        // Runs last because the reference reads projectId, assigned just above; calling it earlier
        // would embed -1.
        this.generateBomRef();
    }


    //################## SBOM COMPATIBILITY METHODS ###################//
    public void generateBomRef() {
        // String.format renders null fields as "null". For example, group "com.mycompany",
        // artifact "myProject", version "1.0" and projectId 7 give
        // "BOMRef-com.mycompany-myProject-1.0-7".
        this.BOMRef = String.format("BOMRef-%s-%s-%s-%d", this.group, this.artifact, this.version, this.projectId);
    }

    @Override
    public String getBOMRef() {
        return BOMRef;
    }

    /**
     * Overrides the generated reference; a later generateBomRef call replaces it again.
     */
    public void setBOMRef(String BOMRef) {
        this.BOMRef = BOMRef;
    }

    public ArrayList<Checksum> getChecksums() {
        return checksums;
    }

    public void setChecksums(ArrayList<Checksum> checksums) {
        this.checksums = checksums;
    }

    public String getCopyrightText() {
        return copyrightText;
    }

    public void setCopyrightText(String copyrightText) {
        this.copyrightText = copyrightText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAttributionTexts() {
        return attributionTexts;
    }

    public void setAttributionTexts(String attributionTexts) {
        this.attributionTexts = attributionTexts;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public ArrayList<String> getLicenseConcluded() {
        return licenseConcluded;
    }

    public void setLicenseConcluded(ArrayList<String> licenseConcluded) {
        this.licenseConcluded = licenseConcluded;
    }

    public ArrayList<String> getLicenseDeclared() {
        return licenseDeclared;
    }

    public void setLicenseDeclared(ArrayList<String> licenseDeclared) {
        this.licenseDeclared = licenseDeclared;
    }

    public ArrayList<String> getLicenseInfoFromFiles() {
        return licenseInfoFromFiles;
    }

    public void setLicenseInfoFromFiles(ArrayList<String> licenseInfoFromFiles) {
        this.licenseInfoFromFiles = licenseInfoFromFiles;
    }

    public String getPackageFileName() {
        return packageFileName;
    }

    public void setPackageFileName(String packageFileName) {
        this.packageFileName = packageFileName;
    }

    public String getPublishName() {
        return publishName;
    }

    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public ProducerInfo getSupplier() {
        return supplier;
    }

    public void setSupplier(ProducerInfo supplier) {
        this.supplier = supplier;
    }

    public ProducerInfo getOriginator() {
        return originator;
    }

    public void setOriginator(ProducerInfo originator) {
        this.originator = originator;
    }

    public ArrayList<ExternalReference> getExternalRefs() {
        return externalRefs;
    }

    public void setExternalRefs(ArrayList<ExternalReference> externalRefs) {
        this.externalRefs = externalRefs;
    }



    public String getArtifact() {
        return artifact;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    //################## DORROZO EXTENDED METHODS ###################//

    public boolean isProjectNode() {
        return isProjectNode;
    }

    public void setProjectNode(boolean projectNode) {
        isProjectNode = projectNode;
    }

    public boolean isMapped() {
        return isMapped;
    }

    public void setMapped(boolean mapped) {
        isMapped = mapped;
    }


    public ProjectNodeInfo getProjectNodeInfo() {
        return projectNodeInfo;
    }

    public void setProjectNodeInfo(ProjectNodeInfo projectNodeInfo) {
        this.projectNodeInfo = projectNodeInfo;
    }

    public DataMapping getDataMapping() {
        return dataMapping;
    }

    public void setDataMapping(DataMapping dataMapping) {
        this.dataMapping = dataMapping;
    }
}
