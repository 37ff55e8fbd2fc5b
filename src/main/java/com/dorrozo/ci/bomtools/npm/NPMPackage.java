package com.dorrozo.ci.bomtools.npm;

import java.util.Map;

/**
 * Placeholder until issue #3 writes the package.json model: it reads no dependencies.
 */
public class NPMPackage {
    public Map<String, String> getDependencies() {
        return null;
    }

    public Map<String, String> getDevDependencies() {
        return null;
    }
}
