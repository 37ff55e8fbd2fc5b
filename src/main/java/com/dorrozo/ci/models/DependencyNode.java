/*
 * Models one dependency as a tree node: identity fields (group, artifact, version, type), file and
 * checksum metadata, a parent back-reference and an ordered child list. Children are attached
 * through addDependencyNode, which sets the parent link and passes down the parent's scope when
 * the child has none. It refuses any child whose group:artifact:version:type key matches this
 * node, an ancestor or an existing direct child, so no key repeats along a root-to-leaf path.
 * printTree, getLevel and getDependenciesCount then walk those links. The constructor that takes a
 * child list, and direct edits to getDependencies, bypass these checks.
 */
package com.dorrozo.ci.models;

import com.google.gson.annotations.SerializedName;
import com.dorrozo.ci.bomtools.BomToolType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DependencyNode {
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("artifactId")
    private String artifactId;
    @SerializedName("version")
    private String version;

    @SerializedName("type")
    private String type;

    private String classifier;
    private String scope;
    private String sha1;
    private String otherPlatformSha1;
    private String filename;
    private String filePath;
    private boolean optional;
    /**
     * Back-reference to the node this one was added under; null for a root. getLevel and
     * ancestorContains walk it upward.
     */
    private DependencyNode parent;
    private ArrayList<DependencyNode> dependencies = new ArrayList<>();
    private ArrayList<String> licenses = new ArrayList<>();
    private ArrayList<String> copyrights = new ArrayList<>();
    private Date lastModified;
    private BomToolType dependencyType;
    private Map<ChecksumType, String> checksums = new HashMap<>();
    private String commitId;
    private String dependencyFile;

    private boolean visited;

    /**
     * Identity fields start empty and type starts as "dependency", so every constructor that
     * chains here produces a key that includes that type.
     */
    public DependencyNode() {
        this.type = "dependency";
        this.artifactId = "";
        this.groupId = "";
        this.version = "";
    }

    /**
     * The given list is stored as is rather than passed through setDependencies, so its nodes keep
     * whatever parent and scope they already had and are not deduplicated.
     */
    public DependencyNode(LibraryVersion libraryVersion, String scope, DependencyNode parentExternalIdNode, ArrayList<DependencyNode> dependencies) {
        this(libraryVersion, scope);
        this.parent = parentExternalIdNode;
        this.dependencies = dependencies;
    }

    public DependencyNode(LibraryVersion libraryVersion, String scope) {
        this(libraryVersion);
        this.scope = scope;
    }

    /**
     * Resets the child list and sets scope to an empty string, so addDependencyNode pushes no
     * scope onto children until setScope supplies one.
     */
    public DependencyNode(LibraryVersion libraryVersion) {
        this();
        this.artifactId = libraryVersion.getName();
        this.groupId = libraryVersion.getGroup();
        this.version = libraryVersion.getVersion();
        this.dependencies = new ArrayList<>();
        this.scope = "";
    }

    public DependencyNode(String artifactId, String groupId, String version) {
        this();
        this.artifactId = artifactId;
        this.groupId = groupId;
        this.version = version;
    }

    public DependencyNode(String artifactId) {
        this();
        this.artifactId = artifactId;
        this.groupId = "";
        this.version = "";
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getOtherPlatformSha1() {
        return otherPlatformSha1;
    }

    public void setOtherPlatformSha1(String otherPlatformSha1) {
        this.otherPlatformSha1 = otherPlatformSha1;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public Collection<String> getLicenses() {
        return this.licenses;
    }

    public void setLicenses(ArrayList<String> licenses) {
        this.licenses = licenses;
    }

    public Collection<String> getCopyrights() {
        return copyrights;
    }

    public void setCopyrights(ArrayList<String> copyrights) {
        this.copyrights = copyrights;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public BomToolType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(BomToolType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public Map<ChecksumType, String> getChecksums() {
        return checksums;
    }

    public void addChecksum(ChecksumType checksumType, String value) {
        this.checksums.put(checksumType, value);
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getDependencyFile() {
        return dependencyFile;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public DependencyNode getParent() {
        return parent;
    }

    public void setParent(DependencyNode parent) {
        this.parent = parent;
    }

    public ArrayList<DependencyNode> getDependencies() {
        return dependencies;
    }

    /**
     * Rebuilds the children from scratch through addDependencyNode, so each kept node gets this
     * node as its parent and inherits its scope. Entries whose key matches a child already kept,
     * this node or an ancestor are dropped without notice.
     */
    public void setDependencies(ArrayList<DependencyNode> dependencies) {
        this.dependencies = new ArrayList<>();
        for (DependencyNode dependencyNode : dependencies) {
            addDependencyNode(dependencyNode);
        }
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    /**
     * Returns false and changes nothing when the node is rejected. Example: under a parent with
     * scope "compile", a child whose scope is empty or null gets "compile", while a child with
     * scope "test" keeps "test".
     */
    public boolean addDependencyNode(DependencyNode dependencyNode) {
        if (ancestorContains(dependencyNode) || directChildrenContains(dependencyNode)) {
            return false;
        }
        // An empty list is swapped for a fresh one before the first add, so an empty list a caller
        // handed in is never appended to; a non-empty list is appended to in place.
        if(dependencies.isEmpty()) {
            dependencies = new ArrayList<>();
        }
        dependencyNode.setParent(this);
        if (StringUtils.isEmpty(dependencyNode.getScope()) && StringUtils.isNotEmpty(scope)) {
            dependencyNode.setScope(this.scope);
        }
        dependencies.add(dependencyNode);

        return true;
    }

    /**
     * A null graph is ignored. Each root node goes through addDependencyNode, so roots whose key
     * matches this node, an ancestor or an existing child are skipped.
     */
    public void addGraphToNode(DependencyGraph dependencyGraph) {
        if (null != dependencyGraph && !dependencyGraph.getRootNodes().isEmpty()) {
            for (DependencyNode rootNode : dependencyGraph.getRootNodes()) {
                addDependencyNode(rootNode);
            }
        }
    }

    /**
     * Children are indented curLevel + 1 tabs and recurse with curLevel + 1. From printTree(0),
     * children get 1 tab and grandchildren 2.
     */
    public String printTree(int curLevel) {
        StringBuilder current = new StringBuilder();
        String line = toString();
        current.append(line);
        // A node whose child list was set to null prints only its own line; null entries inside
        // the list are skipped.
        if (null == this.dependencies) {
            return current.toString();
        }
        for (DependencyNode node : this.dependencies) {
            if (null == node) {
                continue;
            }
            int level = curLevel + 1;
            current.append(System.getProperty("line.separator"));
            for (int i = 0; i < level; i++) {
                current.append('\t');
            }
            current.append(node.printTree(level));
        }
        return current.toString();
    }

    /**
     * Counts parent hops up to the root: a root is 0, its child 1 and a grandchild 2.
     */
    public int getLevel() {
        int level = 0;
        DependencyNode index = parent;
        while (null != index) {
            level++;
            index = index.getParent();
        }
        return level;
    }

    /**
     * Counts this node plus all its descendants: a leaf gives 1, and a node with two leaf children
     * gives 3.
     */
    public int getDependenciesCount() {
        int count = 1;
        if (this.dependencies.size() != 0) {
            for (DependencyNode dependencyNode : this.dependencies) {
                count += dependencyNode.getDependenciesCount();
            }
        }
        return count;
    }

    /**
     * Identity key used by the duplicate and cycle checks, for example "org.x:lib:1.0:dependency".
     * It is not Java's hashCode, and equals is not overridden, so Java collections still compare
     * nodes by reference.
     */
    public String hashcode() {
        return groupId + ":" + artifactId + ":" + version + ":" + this.type;
    }

    /**
     * Checks this node first and then each ancestor, so adding a child with the same key as its
     * would-be parent is also rejected.
     */
    public boolean ancestorContains(DependencyNode dependencyNode) {
        if (dependencyNode == null) {
            return false;
        }
        if (hashcode().equals(dependencyNode.hashcode())) {
            return true;
        } else if (this.parent == null) {
            return false;
        } else {
            return this.parent.ancestorContains(dependencyNode);
        }
    }

    /**
     * Looks only one level down; a matching grandchild does not count.
     */
    public boolean directChildrenContains(DependencyNode dependencyNode) {
        if (dependencyNode == null) {
            return false;
        }
        if (getDependencies().isEmpty()) {
            return false;
        }
        for (DependencyNode sibNode : getDependencies()) {
            if (sibNode.hashcode().equals(dependencyNode.hashcode())) {
                return true;
            }
        }
        return false;
    }

    public DependencyNode getSoftCopy() {
        DependencyNode depWithoutChildren = new DependencyNode(artifactId, groupId, version);
        depWithoutChildren.setParent(parent);
        depWithoutChildren.setType(type);
        depWithoutChildren.setClassifier(classifier);
        depWithoutChildren.setScope(scope);
        depWithoutChildren.setSha1(sha1);
        return depWithoutChildren;
    }

    /**
     * Type is left out, so nodes that differ only in type print the same.
     */
    @Override
    public String toString() {
        return "DependencyNode{" +
                "artifactId=" + artifactId +
                ", groupId=" + groupId +
                ", version=" + version +
                '}';
    }
}
