package com.dorrozo.ci.bomtools.gradle;

import com.dorrozo.ci.models.DependencyGraph;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Placeholder until issue #3 writes the build.gradle parser: it finds no scope and no dependency.
 */
public class BuildGradleAirgapParser {
    public Set<String> getValidScopes(File buildGradle) {
        return new HashSet<>();
    }

    public DependencyGraph parse(File buildGradle, List<String> scopes) {
        return new DependencyGraph();
    }
}
