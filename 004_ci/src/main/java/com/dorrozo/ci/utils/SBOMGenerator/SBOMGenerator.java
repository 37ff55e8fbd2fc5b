/*
 * Converts an SBDScan into a list of SBOMGraph objects, all during construction, and serialize
 * turns that list into a Gson JsonArray. Each project gets one graph holding its root package, its
 * dependency tree as DEPENDS_ON relations, and its manifest files linked to the root with
 * DEPENDENCY_MANIFEST_OF. After the projects, each file of interest gets a graph of its own. The
 * three map and set fields act as a scratch cache shared by every step: initGenerator fills them,
 * then dumpProjectCache copies them into the current graph and empties them, so each graph holds
 * only what was gathered since the previous dump.
 */
package com.dorrozo.ci.utils.SBOMGenerator;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.dorrozo.ci.PropertyManager;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.models.SBDScan;
import com.dorrozo.ci.utils.SBOMGenerator.models.FileTypeEnum;
import com.dorrozo.ci.utils.SBOMGenerator.models.ProjectNodeInfo;
import com.dorrozo.ci.utils.SBOMGenerator.models.RelationEnum;
import com.dorrozo.ci.utils.SBOMGenerator.models.SBOMFile;
import com.dorrozo.ci.utils.SBOMGenerator.models.SBOMGraph;
import com.dorrozo.ci.utils.SBOMGenerator.models.SBOMPackage;
import com.dorrozo.ci.utils.SBOMGenerator.models.SBOMRelation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SBOMGenerator {
    SBDScan sbdScan;
    PropertyManager propertyManager;
    /**
     * Filled in order: one graph per project first, then one per file of interest.
     */
    ArrayList<SBOMGraph> graphs = new ArrayList<>();
    /**
     * Keyed by BOMRef, so packages with the same group, artifact and version collapse into one
     * entry within a graph.
     */
    HashMap<String, SBOMPackage> sbomPackageHashMap = new HashMap<>();
    HashMap<String, SBOMFile> sbomFileHashMap = new HashMap<>();
    /**
     * Whether duplicate relations collapse here depends on how SBOMRelation defines equals and
     * hashCode.
     */
    HashSet<SBOMRelation> sbomRelationHashSet = new HashSet<>();

    public SBOMGenerator(SBDScan sbdScan, PropertyManager propertyManager) {
        this.sbdScan = sbdScan;
        this.propertyManager = propertyManager;
        initGenerator();
    }

    private void initGenerator(){
        for (SBDProject project: this.sbdScan.getProjects()) {
            SBOMGraph sbomGraph = new SBOMGraph();
            // add a default Root project node
            SBOMPackage projectNode = new SBOMPackage(project);
            ProjectNodeInfo projectNodeInfo = new ProjectNodeInfo(project.getPackageMgr());
            projectNode.setProjectNodeInfo(projectNodeInfo);
            projectNode.setProjectNode(true);
            // Must be stored before addRelation(project) runs: addPackage builds a second package
            // with the same BOMRef and, seeing the key, leaves this flagged node with its
            // ProjectNodeInfo in the map.
            this.sbomPackageHashMap.put(projectNode.getBOMRef(), projectNode);
            // Add all dependency files build with the project
            for(File file: project.getManifestFiles()){
                SBOMFile sbomFile = new SBOMFile(file.getAbsolutePath(), FileTypeEnum.SOURCE);
                this.sbomFileHashMap.put(sbomFile.getBOMRef(), sbomFile);
                // Links the manifest file to the project's root node with no scope.
                SBOMRelation relation = new SBOMRelation(sbomFile, projectNode, RelationEnum.DEPENDENCY_MANIFEST_OF, null);
                this.sbomRelationHashSet.add(relation);
            }
            addRelation(project);
            // Flushes the cache after each project, so the next project starts from empty maps.
            dumpProjectCache(sbomGraph);
            this.graphs.add(sbomGraph);
        }

        // Each file of interest gets a graph holding just its own file, with no packages or
        // relations.
        for(FileOfInterest fileOfInterest: this.sbdScan.getFilesOfInterest()){
            SBOMGraph sbomGraph = new SBOMGraph();
            SBOMFile sbomFile = new SBOMFile(fileOfInterest);
            this.sbomFileHashMap.put(sbomFile.getBOMRef(), sbomFile);
            dumpProjectCache(sbomGraph);
            this.graphs.add(sbomGraph);
        }
    }

    // Use json parser to serialize
    public JsonArray serialize(){
        // Gson writes the graph list to a JSON string, which is parsed back into a tree; the
        // graphs are only read, so this can be called more than once.
        String sbom = new Gson().toJson(this.graphs);
        return JsonParser.parseString(sbom).getAsJsonArray();
    }

    /**
     * Always returns a fresh package; if the BOMRef is already mapped, the first stored instance
     * stays in the map and the returned object is not stored.
     */
    private SBOMPackage addPackage(DependencyNode dependencyNode){
        SBOMPackage sbomPackage = new SBOMPackage(dependencyNode);
        String BOMRef = sbomPackage.getBOMRef();
        if(!this.sbomPackageHashMap.containsKey(BOMRef)){
            this.sbomPackageHashMap.put(BOMRef, sbomPackage);
        }
        return sbomPackage;
    }

    /**
     * Depth-first walk: each parent-child edge adds one DEPENDS_ON relation carrying the child's
     * scope, and a subtree reached through several parents is walked once for each of them.
     */
    private void addRelation(DependencyNode rootNode){
        SBOMPackage rootPackage = addPackage(rootNode);
        for (DependencyNode child : rootNode.getDependencies()) {
            SBOMPackage childPkg = addPackage(child);
            SBOMRelation sbomRelation = new SBOMRelation(rootPackage, childPkg, RelationEnum.DEPENDS_ON, child.getScope());
            this.sbomRelationHashSet.add(sbomRelation);
            addRelation(child);
        }
    }

    /**
     * Copies the current cache into the given graph, then empties all three collections so the
     * next graph starts empty.
     */
    private void dumpProjectCache(SBOMGraph sbomGraph){
        sbomGraph.addAllPackages(this.sbomPackageHashMap);
        sbomGraph.addAllRelations(this.sbomRelationHashSet);
        sbomGraph.addAllFiles(this.sbomFileHashMap);

        // Clear cache
        this.sbomRelationHashSet.clear();
        this.sbomPackageHashMap.clear();
        this.sbomFileHashMap.clear();
    }

}
