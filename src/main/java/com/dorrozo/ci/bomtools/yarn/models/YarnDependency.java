/*
 * Holds one node of a dependency tree read by Gson from JSON with name, children and color keys,
 * and turns that tree into linked maps. translateDepListToDepMap must run first: it parses each
 * child's name@version and fills dependencyMap from the children lists, which addParentLink,
 * getDimNames and yarnDepMapToDependencyNode then read. addParentLink sets the parent links that
 * getRequireNodeReference climbs to find a non-dim entry in an ancestor's map. The color value
 * "dim" marks entries that lose when names collide and are skipped during lookups.
 */
package com.dorrozo.ci.bomtools.yarn.models;

import com.google.gson.annotations.SerializedName;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YarnDependency {
    @SerializedName("name")
    private String nameVersion;
    @SerializedName("children")
    private List<YarnDependency> children;
    @SerializedName("color")
    private String color;

    /**
     * Derived by parseName from nameVersion rather than read from JSON.
     */
    private String pureName;
    /**
     * Set by addParentLink to the node whose dependencyMap holds this one; stays null on the root.
     */
    private YarnDependency parent;
    private boolean visited;
    private boolean inPackage;
    private String version;
    /**
     * Both maps stay null until getDimNames fills them.
     */
    private HashMap<String, YarnDependency> dimNameList;
    private HashMap<String, YarnDependency> notDimNameList;

    /**
     * Keyed by pure name; built from children by translateDepListToDepMap and left null for nodes
     * with no children.
     */
    private HashMap<String, YarnDependency> dependencyMap;

    public String getPureName() {
        return pureName;
    }

    public void setPureName(String pureName) {
        this.pureName = pureName;
    }

    public String getNameVersion() {
        return nameVersion;
    }

    public void setNameVersion(String nameVersion) {
        this.nameVersion = nameVersion;
    }

    public List<YarnDependency> getChildren() {
        return children;
    }

    public void setChildren(List<YarnDependency> children) {
        this.children = children;
    }

    public YarnDependency getParent() {
        return parent;
    }

    public void setParent(YarnDependency parent) {
        this.parent = parent;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isInPackage() {
        return inPackage;
    }

    public void setInPackage(boolean inPackage) {
        this.inPackage = inPackage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, YarnDependency> getDependencyMap() {
        return this.dependencyMap;
    }

    public String getColor() {
        // Returning the text "null" lets callers run equals("dim") without a null check when the
        // JSON had no color.
        if (this.color == null) {
            return "null";
        }
        return color;
    }

    public void setDependencyMap(HashMap<String, YarnDependency> dependencyMap) {
        this.dependencyMap = dependencyMap;
    }

    public HashMap<String, YarnDependency> getDimNameList() { return this.dimNameList; }

    public HashMap<String, YarnDependency> getNotDimNameList() { return this.notDimNameList; }

    public void parseName() {
        // split on the last @ so that scoped names such as @scope/name keep their leading @
        int versionIndex = this.nameVersion.lastIndexOf("@");
        this.pureName = this.nameVersion.substring(0, versionIndex);
        this.version  = this.nameVersion.substring(versionIndex + 1);
    }

    /**
     * The label comes from the caller, which passes the map key, so pureName is not used here.
     */
    public DependencyNode toDependencyNode(String name) {
        // A node whose version was never parsed is reported with version "N.A.".
        String curVersion = this.version == null ? "N.A." : this.version;
        LibraryVersion libraryVersion = new LibraryVersion(name, curVersion);
        return new DependencyNode(libraryVersion);
    }

    /**
     * Needs a non-null dependencyMap. Each entry lands in exactly one of the two maps, chosen by
     * whether its color equals "dim".
     */
    public void getDimNames() {
        this.dimNameList = new HashMap<String, YarnDependency>();
        this.notDimNameList = new HashMap<String, YarnDependency>();
        for (String childrenName : this.dependencyMap.keySet()) {
            YarnDependency child = this.dependencyMap.get(childrenName);
            if (child.getColor().equals("dim")) {
                this.dimNameList.put(childrenName, child);
            } else {
                this.notDimNameList.put(childrenName, child);
            }
        }
    }

    //gather the dependency tree, recursively
    public static void yarnDepMapToDependencyNode(DependencyNode root, Map<String, YarnDependency> yarnDependencyMap){

        // Each entry becomes a child of root and then serves as the root for its own entries, so
        // the output nesting mirrors the dependencyMap nesting. Child order follows HashMap
        // iteration and is not defined.
        for (String yarnDepName : yarnDependencyMap.keySet()) {
            YarnDependency yarnDependency = yarnDependencyMap.get(yarnDepName);
            DependencyNode dependencyNode = yarnDependency.toDependencyNode(yarnDepName);
            root.addDependencyNode(dependencyNode);

            if (yarnDependency.getDependencyMap() != null && !yarnDependency.getDependencyMap().isEmpty()) {
                //recurse into the child dependencies of the current node
                yarnDepMapToDependencyNode(dependencyNode, yarnDependency.getDependencyMap());
            }
        }
    }

    /**
     * Only version, pureName and parent are carried over; children, maps and color stay unset, so
     * the copy's getColor returns "null".
     */
    public YarnDependency getSoftCopyWithoutDeps() {
        YarnDependency softcopy = new YarnDependency();
        softcopy.setVersion(this.version);
        softcopy.setPureName(this.pureName);
        softcopy.setParent(this.parent);
        return softcopy;
    }

    /**
     * Starts at the grandparent because the parent's map holds this node and its siblings. Needs a
     * non-null parent and non-null maps on the ancestors it visits. Returns the nearest ancestor
     * entry that is not dim, or null once it passes the root.
     */
    public YarnDependency getRequireNodeReference(String requireNodeName) {
        YarnDependency parentNode = this.parent.getParent();

        while (parentNode != null) {
            Map<String, YarnDependency> dependencyMap = parentNode.getDependencyMap();

            if (dependencyMap.containsKey(requireNodeName) && !(dependencyMap.get(requireNodeName).getColor().equals("dim"))) {
                return dependencyMap.get(requireNodeName);
            }
            parentNode = parentNode.getParent();
        }
        return null;
    }

    //convert the children lists into dependency maps, recursively
    public static void translateDepListToDepMap(YarnDependency rootYarnDep) {
        List<YarnDependency> children = rootYarnDep.getChildren();
        // Leaves get no map, so their dependencyMap stays null.
        if (children == null || children.isEmpty()) {
            return;
        } else {

            // An existing map is reused, so a second call merges into it.
            if (rootYarnDep.getDependencyMap() == null) {
                rootYarnDep.setDependencyMap(new HashMap<String, YarnDependency>());
            }
            HashMap<String, YarnDependency> depMap = rootYarnDep.dependencyMap;
            for (YarnDependency yarnDependency : children) {
                // The subtree is converted before the child is stored, so its map is ready once
                // the parent holds it.
                if (yarnDependency.getChildren() != null && !yarnDependency.getChildren().isEmpty()) {
                    translateDepListToDepMap(yarnDependency);
                }
                //get yarn dep name and version
                String pureName;
                // parseName runs only when pureName is unset, so a preset pureName is kept.
                if (yarnDependency.getPureName() == null) {
                    yarnDependency.parseName();
                }
                pureName = yarnDependency.getPureName();

                // keep an existing entry unless it has dim color. Only put if depMap doesn't contain the dependency or
                // the dependency inside depMap has dim color
                if (!depMap.containsKey(pureName) || depMap.get(pureName).getColor().equals("dim")){
                    // Example: children lodash@4 (dim) then lodash@3 (not dim) leave lodash@3 in
                    // the map. Reversed, lodash@3 stays because it is not dim.
                    depMap.put(yarnDependency.getPureName(), yarnDependency);
                }
            }
        }
    }

    //recursion to set parent link
    public static void addParentLink(YarnDependency rootNode) {
        // Needs a non-null map on rootNode, so callers start at a node that has children.
        // Recursion only enters entries with non-empty maps, which keeps that rule true below.
        Map<String, YarnDependency> npmDependencies = rootNode.getDependencyMap();
        for (String depName: npmDependencies.keySet()) {
            YarnDependency dep = npmDependencies.get(depName);
            if (dep.getDependencyMap() != null && !dep.getDependencyMap().isEmpty()) {
                addParentLink(dep);
            }
            dep.setParent(rootNode);

        }
    }
}
