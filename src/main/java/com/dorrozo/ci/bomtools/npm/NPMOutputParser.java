package com.dorrozo.ci.bomtools.npm;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.util.Map;

/**
 * Placeholder until issue #3 writes the npm parsers: every input gives an empty graph.
 */
public class NPMOutputParser {
    public DependencyGraph parseNpmOutput(ExecutableOutput npmLsJsonOutput, Map<String, String> userDeps, Map<String, String> userDevDeps) {
        return new DependencyGraph();
    }

    public DependencyGraph parseLockFile(String lockJsonContent, Map<String, String> userDeps, Map<String, String> userDevDeps) {
        return new DependencyGraph();
    }

    public DependencyGraph parsePackageJson(NPMPackage npmPackage, Map<String, String> userDeps, Map<String, String> userDevDeps) {
        return new DependencyGraph();
    }
}
