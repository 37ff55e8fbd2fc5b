/*
 * Graph node that describes one package in an SBOM graph. Its identity comes from group, artifact
 * and version, which either constructor sets before computing BOMRef; the DependencyNode
 * constructor also copies the type. BOMRef is computed once at construction, so changing group,
 * artifact or version afterwards leaves it stale until generateBomRef is called again. The other
 * descriptive fields (checksums, licenses, supplier, references and so on) start null and are set
 * only through their setters. The flags and ProjectNodeInfo mark the root node that SBOMGenerator
 * creates for each project.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import com.dorrozo.ci.models.DependencyNode;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SBOMPackage implements  SBOMGraphNode {
    /**
     * Key under which SBOMGenerator stores the package and that relations use to identify it;
     * computed by generateBomRef unless replaced through setBOMRef.
     */
    private String BOMRef;
    /**
     * All list fields start null, and getters return the stored list itself, so a caller's changes
     * to it show up in this package.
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
    private String artifact;
    private String group;
    private String version;
    private String type;

    // For project Node
    private boolean isProjectNode = false;
    /**
     * Starts false and changes only through setMapped.
     */
    private boolean isMapped = false;
    /**
     * Both stay null for ordinary dependency packages; SBOMGenerator sets projectNodeInfo only on
     * a project's root node.
     */
    private ProjectNodeInfo projectNodeInfo = null;
    private DataMapping dataMapping = null;

    /**
     * Leaves type null, unlike the DependencyNode constructor.
     */
    public SBOMPackage(String group, String artifact, String version){
        this.group = group;
        this.artifact = artifact;
        this.version = version;
        generateBomRef();
    }

    /**
     * Reads group, artifact, version and type from the node once; BOMRef is built from the first
     * three only.
     */
    public SBOMPackage(DependencyNode dependencyNode){
        this.group = dependencyNode.getGroupId();
        this.artifact = dependencyNode.getArtifactId();
        this.version = dependencyNode.getVersion();
        this.type = dependencyNode.getType();
        generateBomRef();
    }

    /**
     * Example: group "org.x", artifact "lib", version "1.0" gives "BOMRef-org.x-lib-1.0". If group
     * is null or "", the group part is dropped and the result is "BOMRef-lib-1.0". A null artifact
     * or version is formatted as the text "null".
     */
    public void generateBomRef(){
        if(StringUtils.isNotEmpty(this.group)){
            this.BOMRef = String.format("BOMRef-%s-%s-%s", this.group, this.artifact, this.version);
        }else {
            this.BOMRef = String.format("BOMRef-%s-%s", this.artifact, this.version);
        }
    }

    @Override
    public String getBOMRef() {
        return BOMRef;
    }

    /**
     * Overrides the generated value; a later call to generateBomRef replaces it again.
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

    /**
     * Does not update BOMRef; call generateBomRef afterwards if the identity should follow the new
     * value.
     */
    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Like the other identity setters, this leaves BOMRef unchanged until generateBomRef runs.
     */
    public void setGroup(String group) {
        this.group = group;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Changing the version keeps the old BOMRef until generateBomRef is called again.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isProjectNode() {
        return isProjectNode;
    }

    /**
     * SBOMGenerator sets this to true only on the root node it builds for each project.
     */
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
