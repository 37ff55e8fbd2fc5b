package com.dorrozo.ci.bomtools.rubygem;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;

/**
 * Placeholder until issue #4 writes the RubyGems tool: it finds no project.
 */
public class GemBomTool extends BomTool {
    public GemBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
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
