/*
 * Wraps the dependencies that one dependency-file resolver found, tagged with that resolver's
 * type, and turns them into an SBDProject on demand. getPkgMgrSBDProject builds a fresh root node
 * and package manager named after the resolver type, with N.A. for the other values, then attaches
 * the stored list.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolverType;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

public class DepFileResolverResult {
    private DepFileResolverType depFileResolverType;
    private ArrayList<DependencyNode> depFileResolvedDependencies;

    public DepFileResolverResult(DepFileResolverType depFileResolverType, ArrayList<DependencyNode> depFileResolvedDependencies) {
        this.depFileResolverType = depFileResolverType;
        this.depFileResolvedDependencies = depFileResolvedDependencies;
    }

    public SBDProject getPkgMgrSBDProject(){
        // Returns null rather than an empty project when the list is null or holds no nodes, so
        // callers must check the result.
        if(depFileResolvedDependencies==null || depFileResolvedDependencies.isEmpty()){
            return null;
        }
        DependencyNode rootNode = new DependencyNode(new LibraryVersion(depFileResolverType.name(), "N.A."));
        SBDPackageManager sbdPackageManager = new SBDPackageManager(depFileResolverType.name(), "N.A.", "N.A.", "N.A.");
        SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
        sbdProject.setDependencies(depFileResolvedDependencies);
        return sbdProject;
    }
}
