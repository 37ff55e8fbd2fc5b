/*
 * Pairs a dependency-file resolver with the dependency nodes it produced, and turns them into a
 * project whose root and package manager are named after the resolver type.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolver;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

public class DepFileResolverResult {
    private DepFileResolver depFileResolver;
    private ArrayList<DependencyNode> depFileResolvedDependencies;

    public DepFileResolverResult(DepFileResolver depFileResolver, ArrayList<DependencyNode> depFileResolvedDependencies) {
        this.depFileResolver = depFileResolver;
        this.depFileResolvedDependencies = depFileResolvedDependencies;
    }

    /**
     * Returns null when the resolved list is null or empty, so callers must check before use.
     * Otherwise the root node takes the resolver type's enum name with version "N.A.". The package
     * manager gets that same name, the resolver's platform and "N.A." for its other two values,
     * and the resolved list becomes the project's dependencies.
     */
    public SBDProject getPkgMgrSBDProject() {
        if (depFileResolvedDependencies != null && !depFileResolvedDependencies.isEmpty()) {
            DependencyNode rootNode = new DependencyNode(new LibraryVersion(depFileResolver.getDepFileResolverType().name(), "N.A."));
            SBDPackageManager sbdPackageManager = new SBDPackageManager(depFileResolver.getDepFileResolverType().name(), depFileResolver.getPlatform(), "N.A.", "N.A.");
            SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
            sbdProject.setDependencies(depFileResolvedDependencies);

            return sbdProject;
        }

        return null;
    }
}
