package com.dorrozo.ci.bomtools.ant;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;

/**
 * Placeholder until issue #5 writes the Ant tool: it finds no project.
 */
public class AntBomTool extends BomTool {
    public AntBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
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
        throw new UnsupportedOperationException("issue #5");
    }
}
