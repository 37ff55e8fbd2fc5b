/*
 * Base for package-database resolvers. A subclass first finds its status file under an extracted
 * layer directory through getDependencyFiles. parseDependencyFiles then turns that file into
 * DependencyNode entries. Type and platform labels are fixed when the object is built.
 */
package com.dorrozo.ci.imageBomTools.depFileResolvers;

import com.dorrozo.ci.models.DependencyNode;

import java.io.File;
import java.util.ArrayList;

public abstract class DepFileResolver {
    private DepFileResolverType depFileResolverType;
    private String platform;

    /**
     * Leaves type and platform null; the subclasses here all use the two-argument constructor
     * instead.
     */
    public DepFileResolver() {
    }

    public DepFileResolver(DepFileResolverType depFileResolverType, String platform) {
        this.depFileResolverType = depFileResolverType;
        this.platform = platform;
    }

    public abstract void getDependencyFiles(File layerWorkingDir);

    public abstract ArrayList<DependencyNode> parseDependencyFiles();

    public DepFileResolverType getDepFileResolverType() {
        return this.depFileResolverType;
    }

    public String getPlatform() {
        return this.platform;
    }
}
