package com.dorrozo.ci.bomtools.cocoapods;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;

/**
 * Placeholder until issue #5 writes the CocoaPods tool: it finds no project.
 */
public class PodBomTool extends BomTool {
    public PodBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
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
