/*
 * Models one file entry of the SBOM graph, identified by a BOMRef derived from its path. The two
 * constructors fill different fields: one takes a path and FileTypeEnum, the other copies the path
 * and SHA-1 from a scanned FileOfInterest. Every other field starts null and is filled through
 * setters. SBOMGraph collects instances, and SBOMRelation links them by BOMRef.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import com.dorrozo.ci.models.ChecksumType;
import com.dorrozo.ci.models.FileOfInterest;

import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;

public class SBOMFile implements SBOMGraphNode {

    /**
     * Identity read by SBOMRelation; both constructors set it, and afterwards only setBOMRef
     * changes it.
     */
    private String BOMRef;
    private ArrayList<Checksum> checksums;

    private String copyrightText;
    private String filePath;
    private FileTypeEnum fileType;
    private ArrayList<String> licenseConcluded;
    private ArrayList<String> licenseInfoFromFiles;

    private String noticeText;
    private ArrayList<ProducerInfo> fileContributors;


    /**
     * Checksums and every list field stay null with this constructor.
     */
    public SBOMFile(String filePath, FileTypeEnum fileType) {
        this.filePath = filePath;
        this.fileType = fileType;
        // sha256Hex yields 64 lowercase hex characters, so the reference is "BOMRef-" plus 64
        // characters, and the same path always gives the same reference.
        String pathSHA256Hash = DigestUtils.sha256Hex(filePath);
        this.BOMRef = "BOMRef-" + pathSHA256Hash;
    }

    /**
     * FileType stays null here, and checksums starts with exactly one SHA-1 entry.
     */
    public SBOMFile(FileOfInterest scanSDKFileOfInterest) {
        this.filePath = scanSDKFileOfInterest.getFilepath();
        this.checksums = new ArrayList<>();
        Checksum sha1sum = new Checksum(ChecksumType.SHA1, scanSDKFileOfInterest.getSha1());
        this.checksums.add(sha1sum);
        String pathSHA256Hash = DigestUtils.sha256Hex(filePath);
        this.BOMRef = "BOMRef-" + pathSHA256Hash;
    }

    @Override
    public String getBOMRef() {
        return this.BOMRef;
    }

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

    public String getFilePath() {
        return filePath;
    }

    /**
     * Changing the path does not recompute BOMRef, so relations keep the old reference unless
     * setBOMRef is also called.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public void setFileType(FileTypeEnum fileType) {
        this.fileType = fileType;
    }

    public ArrayList<String> getLicenseConcluded() {
        return licenseConcluded;
    }

    public void setLicenseConcluded(ArrayList<String> licenseConcluded) {
        this.licenseConcluded = licenseConcluded;
    }

    public ArrayList<String> getLicenseInfoFromFiles() {
        return licenseInfoFromFiles;
    }

    public void setLicenseInfoFromFiles(ArrayList<String> licenseInfoFromFiles) {
        this.licenseInfoFromFiles = licenseInfoFromFiles;
    }

    public String getNoticeText() {
        return noticeText;
    }

    public void setNoticeText(String noticeText) {
        this.noticeText = noticeText;
    }

    public ArrayList<ProducerInfo> getFileContributors() {
        return fileContributors;
    }

    public void setFileContributors(ArrayList<ProducerInfo> fileContributors) {
        this.fileContributors = fileContributors;
    }
}
