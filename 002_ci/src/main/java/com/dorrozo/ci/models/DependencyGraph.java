package com.dorrozo.ci.models;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a forest of dependency trees; each root node carries its own children.
 */
public class DependencyGraph {
  private final Logger logger = LogManager.getLogger(this.getClass());
  public ArrayList<DependencyNode> rootNodes;

  public DependencyGraph() {
    rootNodes = new ArrayList<DependencyNode>();
  }

  /**
   * Appends the other graph's roots by reference, so later changes to those nodes show in both
   * graphs. A null or empty graph leaves this one unchanged.
   */
  public void combine(DependencyGraph dependencyGraph) {
    if (null == dependencyGraph) {
      return;
    }
    if (dependencyGraph.getRootNodes().isEmpty()) {
      return;
    }
    this.rootNodes.addAll(dependencyGraph.getRootNodes());
  }

  public ArrayList<DependencyNode> getRootNodes() {
    return rootNodes;
  }

  public void addToRootNodes(DependencyNode otherRootNode) {
    rootNodes.add(otherRootNode);
  }

  public void addParentWithChild(DependencyNode peek, DependencyNode dependency) {
    peek.addDependencyNode(dependency);
  }

  /**
   * Empty graphs log a message and print nothing more; null roots are skipped.
   */
  public void printGraph() {
    if (rootNodes.size() == 0) {
      logger.info("no root nodes found.");
    }
    for (DependencyNode node : rootNodes) {
      if (null == node) {
        continue;
      }
      logger.info(node.printTree(node.getLevel()));
    }
  }

  /**
   * Counts every node in every tree, roots included, since each node counts itself. Unlike
   * printGraph, a null root here throws.
   */
  public int getDependenciesCount() {
    int count = 0;
    if (rootNodes.size() == 0) {
      logger.info("no root node found.");
    }
    for (DependencyNode node : rootNodes) {
      count += node.getDependenciesCount();
    }

    return count;
  }

  /**
   * Rebuilds a tree from a flat list read in order, where each entry carries a depth. The stack
   * always holds the path from the current root to the last node added. Any level other than
   * rootLevel needs a non-empty stack, so the first entry must be at rootLevel.
   */
  public static void processDependecy(int level, int previousLevel, int rootLevel, DependencyNode dependency, DependencyGraph currentGraph, Stack<DependencyNode> dependencyParentStack) {
    if (level == rootLevel) {
      currentGraph.addToRootNodes(dependency);
      dependencyParentStack.clear();
      dependencyParentStack.push(dependency); // current dependency is parent
    } else if (level == previousLevel) {
      // A sibling replaces the previous node at this depth, so one pop leaves its parent on top.
      dependencyParentStack.pop(); // same level, same parents, pop sibling children
      currentGraph.addParentWithChild(dependencyParentStack.peek(), dependency); // current dependency is child of last's parent
      dependencyParentStack.push(dependency); // current dependency is now parent
    } else if (level > previousLevel) {//one level lower
      currentGraph.addParentWithChild(dependencyParentStack.peek(), dependency); // current dependency is child
      dependencyParentStack.push(dependency); // current dependency is now parent
    } else { // level < previousLevel, one or more levels higher
      // Pops previousLevel - level + 1 entries. For example, going from level 3 to level 1 pops
      // three, leaving the level 0 parent on top. This assumes levels rise by one per depth step.
      for (int i = previousLevel; i >= level; i--) {
        dependencyParentStack.pop(); // pop back up to the parent of the current level
      }
      currentGraph.addParentWithChild(dependencyParentStack.peek(), dependency); // current dependency is child of last's parent
      dependencyParentStack.push(dependency); // current dependency is now parent
    }
  }

  @Override
  public String toString() {
    return "DependencyGraph{" +
            "rootNodes=" + rootNodes +
            '}';
  }
}
