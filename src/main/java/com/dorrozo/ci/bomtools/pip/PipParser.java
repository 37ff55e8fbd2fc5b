package com.dorrozo.ci.bomtools.pip;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Placeholder until issue #3 writes the pip parsers: every input gives an empty graph.
 */
public class PipParser {
    public HashSet<String> getRootDependencyNameSet(List<File> requirementFiles) {
        return new HashSet<>();
    }

    public DependencyGraph parseDepGraphJson(ExecutableOutput pipdeptreeJsonTreeOutput, DependencyNode rootNode) {
        return new DependencyGraph();
    }

    public DependencyGraph parseRequirementFile(List<File> requirementFiles, DependencyNode rootNode) {
        return new DependencyGraph();
    }

    public HashSet<String> getVisitedReqFilePaths() {
        return new HashSet<>();
    }
}
