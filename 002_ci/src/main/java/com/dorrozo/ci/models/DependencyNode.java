/*
 * Models one package in a dependency tree, identified by group, artifact and version, along with
 * file, checksum, license and tooling details. Children are attached through addDependencyNode,
 * which sets each child's parent link. It refuses a child whose coordinates repeat this node, an
 * ancestor or an existing child, which keeps the tree free of cycles. setDependencies and
 * addGraphToNode both go through that method, while getLevel, ancestorContains and printTree rely
 * on the links it keeps. The coordinate string from hashcode() is the identity used in all these
 * checks.
 */
package com.dorrozo.ci.models;

import com.google.gson.annotations.SerializedName;
import com.dorrozo.ci.bomtools.BomToolType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
   * Back link to the owning node, set by addDependencyNode; null marks a root.
   */
  private DependencyNode parent;
  private ArrayList<DependencyNode> dependencies;
  private ArrayList<String> licenses;
  private ArrayList<String> copyrights;
  private Date lastModified;
  private BomToolType dependencyType;
  private Map<ChecksumType, String> checksums;
  private String commitId;
  private String dependencyFile;

  /**
   * Every other constructor chains here, so the collections start empty rather than null and the
   * coordinates start as empty strings.
   */
  public DependencyNode() {
    licenses = new ArrayList<>();
    copyrights = new ArrayList<>();
    dependencies = new ArrayList<>();
    checksums = new HashMap<>();
    type = "dependency";
    artifactId = "";
    groupId = "";
    version = "";
  }

  /**
   * Stores the given list as is: unlike setDependencies, its elements get no parent link and no
   * duplicate or cycle check.
   */
  public DependencyNode(LibraryVersion libraryVersion, String scope, DependencyNode parent, ArrayList<DependencyNode> dependencies) {
    this(libraryVersion, scope);
    this.parent = parent;
    this.dependencies = dependencies;
  }

  public DependencyNode(LibraryVersion libraryVersion, String scope) {
    this(libraryVersion);
    this.scope = scope;
  }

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
    return filename;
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
    return licenses;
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
   * Rebuilds the list from scratch by passing each element through addDependencyNode, so duplicate
   * coordinates and ancestor repeats are dropped silently and every kept child gets this node as
   * parent.
   */
  public void setDependencies(ArrayList<DependencyNode> dependencies) {
    this.dependencies = new ArrayList<DependencyNode>();
    for (DependencyNode dependency : dependencies) {
      addDependencyNode(dependency);
    }
  }

  /**
   * Returns false and changes nothing when the candidate's coordinates match this node, any
   * ancestor or a direct child. Example: with the chain g:root:1 then g:a:1, calling
   * addDependencyNode on g:a:1 with g:root:1 is refused, which stops a loop back to the root.
   */
  public boolean addDependencyNode(DependencyNode dependencyNode) {
    if (ancestorContains(dependencyNode) || directChildrenContains(dependencyNode)) {
      return false;
    }
    // An empty list is swapped for a fresh one, so an empty list handed in through the
    // four-argument constructor is never written to.
    if (dependencies.isEmpty()) {
      dependencies = new ArrayList<DependencyNode>();
    }

    // The parent link is set before insertion so that getLevel and ancestorContains see the child
    // as part of this branch.
    dependencyNode.setParent(this);
    dependencies.add(dependencyNode);
    return true;
  }

  /**
   * Each root of the graph becomes a child here; roots that addDependencyNode rejects are skipped
   * without notice.
   */
  public void addGraphToNode(DependencyGraph dependencyGraph) {
    if (null == dependencyGraph) {
      return;
    }
    if (dependencyGraph.getRootNodes().isEmpty()) {
      return;
    }
    for (DependencyNode node : dependencyGraph.getRootNodes()) {
      addDependencyNode(node);
    }
  }

  /**
   * Each child line gets curLevel + 1 tabs, and the recursion passes the same level, so a child of
   * printTree(0) gets one tab and a grandchild two.
   */
  public String printTree(int curLevel) {
    StringBuilder current = new StringBuilder();
    String line = toString();
    current.append(line);
    // A null list, possible through the four-argument constructor, ends the subtree with just this
    // node's line.
    if (null == dependencies) {
      return current.toString();
    }
    for (DependencyNode node : dependencies) {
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
   * Counts parent hops up to the top: a root gives 0, its child 1 and a grandchild 2.
   */
  public int getLevel() {
    int level = 0;
    DependencyNode index = this.parent;
    while (null != index) {
      level++;
      index = index.getParent();
    }
    return level;
  }

  /**
   * Counts this node plus all its descendants; a node with two childless children returns 3.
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
   * Not an override of Object.hashCode: it returns the string group:artifact:version, for example
   * org.x:lib:1.0. Nodes that differ only in scope, type or checksums therefore count as equal.
   */
  public String hashcode() {
    return this.groupId + ":" + this.artifactId + ":" + this.version;
  }

  /**
   * Checks this node first and then each parent in turn, so a match on the node itself also
   * counts.
   */
  public boolean ancestorContains(DependencyNode dependencyNode) {
    if (dependencyNode == null) {
      return false;
    }
    if (this.hashcode().equals(dependencyNode.hashcode())) {
      return true;
    }
    if (this.parent == null) {
      return false;
    }

    return parent.ancestorContains(dependencyNode);
  }

  /**
   * Looks one level down only; deeper descendants are not searched.
   */
  public boolean directChildrenContains(DependencyNode dependencyNode) {
    if (dependencyNode == null) return false;
    if (this.getDependencies().isEmpty()) return false;
    for (DependencyNode sibNode: this.getDependencies()) {
      if (sibNode.hashcode().equals(dependencyNode.hashcode()))
        return true;
    }
    return false;
  }

  /**
   * Prints coordinates only, and this is the text printTree writes for each node.
   */
  @Override
  public String toString() {
    return "DependencyNode{" +
            "artifactId=" + artifactId +
            ", groupId="+ groupId +
            ", version=" + version +
            '}';
  }
}
