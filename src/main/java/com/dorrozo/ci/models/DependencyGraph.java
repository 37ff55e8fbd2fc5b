/*
 * Keeps a forest of DependencyNode trees as a list of root nodes. Callers fill it by merging other
 * graphs, by adding roots directly, or by passing nodes one at a time with their levels to
 * processDependecy. That static method uses a caller-owned stack of the current ancestor chain.
 * Nodes must therefore arrive in listing order, and the same stack must be passed to every call.
 * Printing and counting then walk each root's tree.
 */
package com.dorrozo.ci.models;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DependencyGraph {


    private final Logger logger = LogManager.getLogger(getClass());
    public ArrayList<DependencyNode> rootNodes = new ArrayList<DependencyNode>();

    /**
     * Appends the other graph's root references, so both graphs share the same node objects. A
     * null graph or one with no roots leaves this graph unchanged.
     */
    public void combine(DependencyGraph dependencyGraph) {
        if (null == dependencyGraph || dependencyGraph.getRootNodes().isEmpty()) {
            return;
        }
        this.rootNodes.addAll(dependencyGraph.getRootNodes());
    }

    public ArrayList<DependencyNode> getRootNodes() {
        return rootNodes;
    }

    public void addToRootNodes(DependencyNode otherRootNode) {
        this.rootNodes.add(otherRootNode);
    }

    public void addParentWithChild(DependencyNode peek, DependencyNode dependency) {
        peek.addDependencyNode(dependency);
    }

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
     * Sums each root's own count. An empty graph logs a message and returns 0.
     */
    public int getDependenciesCount() {
        int count = 0;
        if (rootNodes.size() == 0) {
            logger.info("no root node found.");
        }
        for (DependencyNode node : rootNodes)
        {
            count = count + node.getDependenciesCount();
        }
        return count;
    }

    /**
     * Places one node by comparing its level with the previous node's level. At rootLevel it
     * becomes a new root and resets the stack. At the same level it replaces the stack top and
     * joins that node's parent. When deeper, it becomes a child of the stack top. For example,
     * levels 0,1,2,1 give root A, then B under A, C under B, and D under A.
     */
    public static void processDependecy(int level, int previousLevel, int rootLevel, DependencyNode dependency, DependencyGraph currentGraph, Stack<DependencyNode> dependencyParentStack) {
        if (level == rootLevel) {
            currentGraph.addToRootNodes(dependency);
            dependencyParentStack.clear();
            dependencyParentStack.push(dependency);
        } else if (level == previousLevel) {
            dependencyParentStack.pop();
            currentGraph.addParentWithChild(dependencyParentStack.peek(), dependency);
            dependencyParentStack.push(dependency);
        } else if (level > previousLevel) {
            currentGraph.addParentWithChild(dependencyParentStack.peek(), dependency);
            dependencyParentStack.push(dependency);
        } else {
            // Pops previousLevel - level + 1 entries, so the top becomes the ancestor one level
            // above this node. With a stack A,B,C,D at level 3 and a new node at level 1, three
            // pops leave A.
            for (int currentTmpLevel = previousLevel; currentTmpLevel >= level; currentTmpLevel--) {
                dependencyParentStack.pop();
            }
            currentGraph.addParentWithChild(dependencyParentStack.peek(), dependency);
            dependencyParentStack.push(dependency);
        }
    }

    @Override
    public String toString() {
        return "DependencyGraph{" +
                "rootNodes=" + rootNodes +
                '}';
    }
}
