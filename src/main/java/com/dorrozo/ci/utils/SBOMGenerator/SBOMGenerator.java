/*
 * Turns a scan into a list of SBOM graphs, one per project followed by one per file of interest,
 * and serializes them with Gson. The constructor builds everything at once. For each project it
 * puts the project package, its manifest files and their relations into three shared caches, walks
 * the dependency tree recursively to add packages and depends-on relations, then copies the caches
 * into a new graph and clears them. Because the caches are emptied after each graph, nothing
 * carries over into the next graph.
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
    ArrayList<SBOMGraph> graphs = new ArrayList<>();
    // BOM-ref is used as the unique ID
    HashMap<String, SBOMPackage> sbomPackageHashMap = new HashMap<>();
    HashMap<String, SBOMFile> sbomFileHashMap = new HashMap<>();
    /**
     * A set, so relations that are equal under SBOMRelation's equals are stored once per graph.
     */
    HashSet<SBOMRelation> sbomRelationHashSet = new HashSet<>();

    public SBOMGenerator(SBDScan sbdScan, PropertyManager propertyManager){
        this.sbdScan = sbdScan;
        this.propertyManager = propertyManager;
        // All graph building runs here, after the field initializers have created the empty
        // caches; serialize only reads the finished graphs.
        initGenerator();
    }

    private void initGenerator(){

        for (int i=0; i<sbdScan.getProjects().size(); i++){
            SBDProject project = sbdScan.getProjects().get(i);
            // build and init the graph
            SBOMGraph sbomGraph = new SBOMGraph();
            // The project index i is passed to every SBOMPackage built from this project,
            // including the ones created through addRelation.
            SBOMPackage projectNode = new SBOMPackage(project, i);
            ProjectNodeInfo projectNodeInfo = new ProjectNodeInfo(project.getPackageMgr());
            projectNode.setProjectNodeInfo(projectNodeInfo);
            projectNode.setProjectNode(true);
            sbomPackageHashMap.put(projectNode.getBOMRef(), projectNode);

            // add files
            for (File file: project.getManifestFiles()){
                SBOMFile sbomFile = new SBOMFile(file.getAbsolutePath(), FileTypeEnum.SOURCE);
                sbomFileHashMap.put(sbomFile.getBOMRef(), sbomFile);
                SBOMRelation relation = new SBOMRelation(sbomFile, projectNode,
                        RelationEnum.DEPENDENCY_MANIFEST_OF, null);
                sbomRelationHashSet.add(relation);
            }

            // Must run before dumpProjectCache, which copies and then clears what this call adds
            // to the caches.
            addRelation(project, i);
            dumpProjectCache(sbomGraph);
            graphs.add(sbomGraph);
        }

        // Each file of interest gets its own graph that holds only that file, with no packages or
        // relations.
        for (FileOfInterest fileOfInterest: sbdScan.getFilesOfInterest()){
            // build and init the graph
            SBOMGraph sbomGraph = new SBOMGraph();
            SBOMFile sbomFile = new SBOMFile(fileOfInterest);
            sbomFileHashMap.put(sbomFile.getBOMRef(), sbomFile);
            dumpProjectCache(sbomGraph);
            graphs.add(sbomGraph);
        }
    }

    public JsonArray serialize(){
        // Gson writes the graph list to a JSON string, which is then parsed back into a JsonArray
        // for callers that work with the JSON tree.
        String sbom = new Gson().toJson(this.graphs);
        return JsonParser.parseString(sbom).getAsJsonArray();
    }

    private SBOMPackage addPackage(DependencyNode dependencyNode, int i){
        SBOMPackage sbomPackage = new SBOMPackage(dependencyNode, i);
        String BOMRef = sbomPackage.getBOMRef();
        // The first package stored under a BOM-ref is kept. The newly built package is still
        // returned and used in the caller's relation.
        if (!sbomPackageHashMap.containsKey(BOMRef)){
            sbomPackageHashMap.put(BOMRef, sbomPackage);
        }
        return sbomPackage;
    }

    private void addRelation(DependencyNode rootNode, int i){
        SBOMPackage rootPackage =addPackage(rootNode, i);
        // Depth-first walk: each child gets a depends-on relation from its parent that carries the
        // child's scope, and then its own children are visited.
        for (DependencyNode child : rootNode.getDependencies()){
            SBOMPackage childPkg = addPackage(child, i);
            SBOMRelation sbomRelation = new SBOMRelation(rootPackage, childPkg, RelationEnum.DEPENDS_ON, child.getScope());
            sbomRelationHashSet.add(sbomRelation);
            addRelation(child, i);
        }
    }

    /**
     * dump the cache of this project to the graph
     */
    private void dumpProjectCache(SBOMGraph sbomGraph){
        sbomGraph.addAllPackages(sbomPackageHashMap);
        sbomGraph.addAllRelations(sbomRelationHashSet);
        sbomGraph.addAllFiles(sbomFileHashMap);

        sbomRelationHashSet.clear();
        sbomPackageHashMap.clear();
        sbomFileHashMap.clear();
    }

}
