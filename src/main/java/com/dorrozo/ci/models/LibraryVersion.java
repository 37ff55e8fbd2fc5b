/*
 * Holds one library's identity for the reports. Name and group are fixed at construction, while
 * the version alone can be replaced after creation, for example once a later step learns it; the
 * two-argument constructor stores "" as the group.
 */
package com.dorrozo.ci.models;

/**
 * Name, version and group of one library; a library without a group reports "".
 */
public class LibraryVersion {
    private final String name;
    private String version;
    private final String group;

    public LibraryVersion(String name, String version) {
        this(name, version, "");
    }

    public LibraryVersion(String name, String version, String group) {
        this.name = name;
        this.version = version;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Nulls print as "null" here, since plain string concatenation is used.
        return "LibraryVersion{" +
                "name=" + name +
                ", version=" + version +
                ", group=" + group +
                '}';
    }
}
