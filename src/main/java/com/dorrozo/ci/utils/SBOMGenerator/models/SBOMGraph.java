/*
 * Collects packages, files and relations into three lists. The addAll methods append the values of
 * the given map or set without clearing earlier contents, so calling one twice with the same input
 * duplicates entries. Order follows HashMap or HashSet iteration, not insertion order. The getters
 * return the live lists.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SBOMGraph {
    private ArrayList<SBOMPackage> packages;
    private ArrayList<SBOMFile> files;
    private ArrayList<SBOMRelation> relations;

    public SBOMGraph() {
        this.packages = new ArrayList<>();
        this.files = new ArrayList<>();
        this.relations = new ArrayList<>();
    }

    /**
     * Map keys serve only to look up values and are not stored.
     */
    public void addAllPackages(HashMap<String, SBOMPackage> SBOMPackageMap) {
        for (String libUniqueKey : SBOMPackageMap.keySet()) {
            SBOMPackage sbomPackage = SBOMPackageMap.get(libUniqueKey);
            this.packages.add(sbomPackage);
        }
    }

    public void addAllFiles(HashMap<String, SBOMFile> SBOMFileMap) {
        for (String uniqueFileName : SBOMFileMap.keySet()) {
            SBOMFile sbomFile = SBOMFileMap.get(uniqueFileName);
            this.files.add(sbomFile);
        }
    }

    public void addAllRelations(HashSet<SBOMRelation> SBOMRelationSet) {
        this.relations.addAll(SBOMRelationSet);
    }

    public ArrayList<SBOMPackage> getPackages() {
        return packages;
    }

    public ArrayList<SBOMFile> getFiles() {
        return files;
    }

    public ArrayList<SBOMRelation> getRelations() {
        return relations;
    }
}
