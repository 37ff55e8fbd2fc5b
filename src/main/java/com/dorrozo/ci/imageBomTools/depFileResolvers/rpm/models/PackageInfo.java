package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

import com.dorrozo.ci.models.DependencyNode;

/**
 * An installed rpm package as its header tells it.
 */
public class PackageInfo {
    private String name;
    private String version;
    private String release;
    private int size;
    private int epoch;
    private String arch;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    /**
     * A node named after the package, its version "version-release" as rpm -q prints it, with an
     * "epoch:" in front when the epoch is set, and the architecture as its type, as the other OS
     * package resolvers give.
     */
    public DependencyNode toDependencyNode() {
        // Epoch 0 is left out. Epoch 2, version "1.4" and release "3.el8" give "2:1.4-3.el8", and
        // epoch 0 gives "1.4-3.el8".
        String fullVersion = (epoch > 0 ? epoch + ":" : "") + version + "-" + release;
        // The package name is passed as both artifactId and groupId.
        DependencyNode node = new DependencyNode(name, name, fullVersion);
        // Without an arch the type stays "dependency", the node's default.
        if (arch != null) {
            node.setType(arch);
        }
        return node;
    }
}
