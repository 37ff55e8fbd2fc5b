package com.dorrozo.ci.bomtools.dotnet;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;

import java.io.File;
import java.util.List;

/**
 * Placeholder until issue #3 writes the NuGet parsers: every file kind gives an empty graph.
 */
public class NugetOutputParser {
    public DependencyGraph parsePackagesLockJosnFiles(DependencyNode rootNode, List<File> files) {
        return new DependencyGraph();
    }

    public DependencyGraph parseAssetsFiles(DependencyNode rootNode, List<File> files) {
        return new DependencyGraph();
    }

    public DependencyGraph parseProjectFiles(DependencyNode rootNode, List<File> files) {
        return new DependencyGraph();
    }

    public DependencyGraph parseProjectLockJsonFiles(DependencyNode rootNode, List<File> files) {
        return new DependencyGraph();
    }

    public DependencyGraph parseProjectJsonFiles(DependencyNode rootNode, List<File> files) {
        return new DependencyGraph();
    }

    public DependencyGraph parsePackagesConfigFiles(DependencyNode rootNode, List<File> files) {
        return new DependencyGraph();
    }
}
