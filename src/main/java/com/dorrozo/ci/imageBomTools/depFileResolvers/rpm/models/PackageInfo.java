package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

import com.dorrozo.ci.models.DependencyNode;

/**
 * Placeholder until issue #6 writes the rpm package record.
 */
public class PackageInfo {
    public void setName(String value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public void setVersion(String value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public void setRelease(String value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public void setSize(int value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public void setEpoch(int value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public void setArch(String value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public String getName() {
        throw new UnsupportedOperationException("issue #6");
    }

    public String getVersion() {
        throw new UnsupportedOperationException("issue #6");
    }

    public String getRelease() {
        throw new UnsupportedOperationException("issue #6");
    }

    public int getSize() {
        throw new UnsupportedOperationException("issue #6");
    }

    public DependencyNode toDependencyNode() {
        throw new UnsupportedOperationException("issue #6");
    }
}
