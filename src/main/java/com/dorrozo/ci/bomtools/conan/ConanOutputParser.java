/*
 * Builds dependency graphs from Conan data in three forms. One is a JSON array of packages from
 * Conan info output, another is the plain lines of a conanfile.txt, and the third is the text of a
 * conan.lock. Both JSON readers first make one node per package, each holding placeholder child
 * nodes built from its "requires" strings. A shared rewiring step then swaps those placeholders
 * for the nodes kept in a map. The conanfile reader instead walks lines with a section flag and
 * hangs each requirement directly under one root named after the file's parent directory.
 */
package com.dorrozo.ci.bomtools.conan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds Conan dependency graphs from three inputs: the JSON graph from Conan info output, a
 * conanfile.txt, and a conan.lock. One instance holds section state between lines, which each
 * parseConanFile call starts afresh.
 */
public class ConanOutputParser {

    private final String REQUIRES_HEAD = "[requires]";
    private final String GENERATORS_HEAD = "[generators]";

    /**
     * Section of the conanfile line being read. It is only meaningful during a parseConanFile
     * call, which resets it to NONE before reading.
     */
    private ConanfileSection currentSection = ConanfileSection.NONE;

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Reads the file as UTF-8 and expects a top-level JSON array, since getAsJsonArray throws
     * otherwise. Only the node whose map key is "conanfile.txt" becomes a root, marked
     * "user_module". Any other node is reachable only through the root's rewired children.
     */
    public DependencyGraph parseConanOutput(File conanJsonGraph) {
        DependencyGraph dependencyGraph = new DependencyGraph();
        try {
            String conanJsonGraphText = FileUtils.readFileToString(conanJsonGraph, StandardCharsets.UTF_8);
            JsonArray conanjsonArray = JsonParser.parseString(conanJsonGraphText).getAsJsonArray();
            HashMap<String, DependencyNode> models = convertJsonToModel(conanjsonArray);
            models = arrangeDependenciesInModels(models);

            // If no key matches, the graph is returned with no root nodes rather than null.
            for (String key: models.keySet()) {
                if (key.equals("conanfile.txt")) {
                    DependencyNode rootNode = models.get(key);
                    rootNode.setType("user_module");
                    dependencyGraph.addToRootNodes(rootNode);
                }
            }
            return dependencyGraph;
        } catch (Exception e) {
            logger.error("error parsing conan dependencies: \n{}", ExceptionUtils.getStackTrace(e));
            // Any failure here, including an unreadable file, malformed JSON or a missing
            // "display_name", ends in null, so callers must check for it.
            return null;
        }
    }

    /**
     * Keys each node by its artifact id. Array elements that are not JSON objects are skipped, and
     * a later package with the same artifact id overwrites an earlier one.
     */
    private HashMap<String, DependencyNode> convertJsonToModel(JsonArray conanjsonArray) {
        HashMap<String, DependencyNode> packagesMap = new HashMap<>();
        conanjsonArray.forEach(it -> {
            if (it.isJsonObject()) {

                JsonObject itObject = it.getAsJsonObject();
                DependencyNode convertNode = parseJsonObjToDependencyNode(itObject);
                packagesMap.put(convertNode.getArtifactId(), convertNode);
            }

        });
        return packagesMap;
    }

    /**
     * Children added here are placeholders holding only name and version.
     * arrangeDependenciesInModels later replaces them with the full nodes from the map.
     */
    private DependencyNode parseJsonObjToDependencyNode(JsonObject jsonObject) {
        LibraryVersion libraryVersion = parseLibraryVersionFromJson(jsonObject);
        List<LibraryVersion> dependencies = parseDependencies(jsonObject);
        DependencyNode convertNode = new DependencyNode(libraryVersion);
        for (LibraryVersion lib : dependencies) {
            convertNode.addDependencyNode(new DependencyNode(lib));
        }
        return convertNode;
    }

    private LibraryVersion parseLibraryVersionFromJson(JsonObject jsonObject) {
        // toString() yields the quoted JSON form, so quotes are stripped before splitting.
        // "zlib/1.2.11" gives name "zlib" and version "1.2.11", and so does "zlib/1.2.11@user/chan";
        // a name alone gets an empty version.
        String [] display_name_list = jsonObject.get("display_name").toString().replace("\"","").split("/");
        String name = display_name_list[0];
        String version = "";
        if (display_name_list.length >= 2) {
            version = StringUtils.substringBefore(display_name_list[1], "@");
        }
        return new LibraryVersion(name,version);
    }

    /**
     * Uses the same name/version split as the display_name reader, applied to "ref". Gson's get
     * returns null for an absent member, so a node without "ref" throws here and the caller's
     * catch turns that into a null graph.
     */
    private LibraryVersion parseLibraryVersionFromJsonByRef(JsonObject jsonObject) {
        String [] display_name_list = jsonObject.get("ref").toString().replace("\"","").split("/");
        String name = display_name_list[0];
        String version = "";
        if (display_name_list.length >= 2) {
            version = StringUtils.substringBefore(display_name_list[1], "@");
        }
        return new LibraryVersion(name,version);
    }

    /**
     * The whole "path" string, quotes removed, becomes the name, and the version stays empty.
     */
    private LibraryVersion parseLibraryVersionFromJsonByPath(JsonObject jsonObject) {
        String name = jsonObject.get("path").toString().replace("\"","");
        String version = "";
        return new LibraryVersion(name,version);
    }

    /**
     * An absent or non-array "requires" yields an empty list. Each element's JSON text is unquoted
     * and split on "/": "openssl/1.1.1k@conan/stable" gives "openssl" and "1.1.1k".
     */
    private List<LibraryVersion> parseDependencies(JsonObject packageJson) {
        List<LibraryVersion> dependencies = new ArrayList<>();
        JsonElement require = packageJson.get("requires");
        if (require != null && require.isJsonArray()) {
            JsonArray requireArray = require.getAsJsonArray();
            requireArray.forEach(it -> {
                String [] requiredDep = it.toString().replace("\"","").split("/");
                String name = requiredDep[0];
                String version = "";
                if (requiredDep.length >= 2) {
                    version = StringUtils.substringBefore(requiredDep[1], "@");
                }
                LibraryVersion libraryVersion = new LibraryVersion(name,version);
                dependencies.add(libraryVersion);
            });
        }
        return dependencies;
    }

    /**
     * Links the graph by rebuilding each node's child list from the map entries keyed by the
     * child's artifact id. Nodes then share instances, so a package required twice is one object.
     * The map passed in is mutated and returned.
     */
    private HashMap<String, DependencyNode> arrangeDependenciesInModels(HashMap<String, DependencyNode> models) {
        for ( String index : models.keySet() ) {
            ArrayList<DependencyNode> dependencies = new ArrayList<>();
            DependencyNode currentNode = models.get(index);

            currentNode.getDependencies().forEach((child) -> {
                // Null children are dropped before the lookup.
                if (child != null) {
                    dependencies.add(models.get(child.getArtifactId()));
                }
            });
            currentNode.setDependencies(dependencies);
        }
        return models;

    }


    /**
     * The root is named after the conanfile's parent directory, so "/work/app/conanfile.txt" gives
     * "app", with an empty version. The text lines are passed in separately, and the File is used
     * only for this name.
     */
    public DependencyGraph parseConanFile(List<String> conanfiletext, File conanfile) {
        DependencyGraph result = new DependencyGraph();

        String projectName = conanfile.getParentFile().getName();
        String projectVersion = "";
        final DependencyNode rootNode = new DependencyNode(new LibraryVersion(projectName, projectVersion));
        rootNode.setType("user_module");
        result.addToRootNodes(rootNode);
        // Reset here so that state left by an earlier call on this instance cannot carry a section
        // into this file.
        this.currentSection = ConanfileSection.NONE;

        for (String line : conanfiletext) {
            final String trimmedLine = StringUtils.trimToEmpty(line);
            if (StringUtils.isBlank(trimmedLine)) {
                // A blank line also closes the current section. Requirement lines after a gap with
                // no fresh "[requires]" header are therefore ignored.
                this.currentSection = ConanfileSection.NONE;
                continue;
            }
            // Headers match only as the whole trimmed line, so "[requires] # note" is not a
            // header.
            if (REQUIRES_HEAD.equals(trimmedLine)) {
                this.currentSection = ConanfileSection.REQUIRES;
                continue;
            }
            if (GENERATORS_HEAD.equals(trimmedLine)) {
                this.currentSection = ConanfileSection.GENERATORS;
                continue;
            }

            // Lines in any other section, before the first header, or commented out are ignored.
            if (ConanfileSection.REQUIRES.equals(this.currentSection) && !trimmedLine.startsWith("#")) {
                 // "boost/1.70.0" and "boost/1.70.0@user/channel" give name and artifact id "boost"
                 // and version "1.70.0". A name alone leaves the version empty.
                 String [] requiredDep = trimmedLine.replace("\"","").split("/");
                 String name = requiredDep[0];
                 String version = "";
                 if (requiredDep.length >= 2) {
                     version = StringUtils.substringBefore(requiredDep[1], "@");
                 }
                 rootNode.addDependencyNode(new DependencyNode(name, name, version));

            }

        }
        return result;
    }

    /**
     * Sections the line reader tells apart. Every header other than the two recognised ones is
     * treated like NONE only while it follows a blank line.
     */
    enum ConanfileSection {
        REQUIRES,
        GENERATORS,
        NONE
    }

    /**
     * Expects "graph_lock" then "nodes" as an object keyed by index strings. The node at key "0"
     * becomes the root, and all nodes are first placeholder-linked like the info output, then
     * rewired.
     */
    public DependencyGraph parseConanLock(String conanlocktext) {
        DependencyGraph dependencyGraph = new DependencyGraph();
        try {

            JsonObject conanlockObj = JsonParser.parseString(conanlocktext).getAsJsonObject();
            JsonObject nodesObj = conanlockObj.get("graph_lock").getAsJsonObject().get("nodes").getAsJsonObject();

            HashMap<String, DependencyNode> models = new HashMap<>();

            Iterator<Map.Entry<String, JsonElement>> iter = nodesObj.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, JsonElement> entry = iter.next();
                String index = entry.getKey().replace("\"","");
                // The node object is looked up again by the unquoted key rather than taken from
                // the entry's value.
                JsonObject currentNodeObj = nodesObj.get(index).getAsJsonObject();
                LibraryVersion libraryVersion;
                if (index.equals("0")) {
                    // the root node has no ref, so its path is used instead
                    libraryVersion = parseLibraryVersionFromJsonByPath(currentNodeObj);
                } else {
                    libraryVersion = parseLibraryVersionFromJsonByRef(currentNodeObj);
                }
                DependencyNode currentNode = new DependencyNode(libraryVersion);
                List<LibraryVersion> dependencies = parseDependencies(currentNodeObj);
                for (LibraryVersion lib : dependencies) {
                    currentNode.addDependencyNode(new DependencyNode(lib));
                }
                models.put(index, currentNode);
            }
            // Without a "0" node, the next line throws and the method returns null.
            DependencyNode rootNode = models.get("0");
            rootNode.setType("user_module");
            // append the root node of the lock graph
            dependencyGraph.addToRootNodes(rootNode);
            // This runs after the root was added. The graph holds the same root object, so the
            // rewiring is visible through it, while the reassigned map itself is not used
            // afterwards.
            models = arrangeDependenciesInModels(models);

        } catch (Exception e) {
            logger.error("error parsing conanlock dependencies: \n{}", ExceptionUtils.getStackTrace(e));
            // Like parseConanOutput, any read or parse failure returns null.
            return null;
        }
        return dependencyGraph;
    }


}
