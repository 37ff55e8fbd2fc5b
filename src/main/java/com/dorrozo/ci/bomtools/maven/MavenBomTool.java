package com.dorrozo.ci.bomtools.maven;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;

/**
 * Placeholder until issue #4 writes the Maven tool: it finds no project.
 */
public class MavenBomTool extends BomTool {
    public MavenBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment);
    }

    @Override
    public boolean isApplicable() {
        return false;
    }

    @Override
    public boolean isExtractable() {
        return false;
    }

    @Override
    public DependencyGraph extract() {
        throw new UnsupportedOperationException("issue #4");
    }
}
