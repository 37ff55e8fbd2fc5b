/*
 * Gives each public parse method one NuGet file type. Each passes a reading lambda to parseFiles,
 * which applies it to every file against the same root node, so packages from several files build
 * up under one root. The lock and assets readers recurse from each direct package into its
 * dependencies, looked up in the same framework or target. The other readers add declared packages
 * flat under the root. The json, elements, string and object helpers turn absent keys into empty
 * values or throw on malformed files, and parseFiles logs what is thrown.
 */
package com.dorrozo.ci.bomtools.dotnet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the NuGet files of a project into one tree under the given root node; a file that can't
 * be read is logged and passed over. Lock and assets files give the resolved versions with their
 * dependencies; project.json, *.csproj and packages.config give the declared direct ones.
 */
public class NugetOutputParser {
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Reads one file, adding its packages to the root; parseFiles catches and logs anything it
     * throws.
     */
    private interface FileReader {
        void read(File file, DependencyNode rootNode) throws Exception;
    }

    /**
     * A file that throws part way keeps the packages it already added. The returned graph holds
     * the root only if it has at least one dependency after all files, so an empty graph means
     * nothing was found.
     */
    private DependencyGraph parseFiles(DependencyNode rootNode, List<File> files, FileReader reader) {
        for (File file : files) {
            try {
                reader.read(file, rootNode);
            } catch (Exception e) {
                logger.warn("failed to parse {}: {}", file, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        DependencyGraph graph = new DependencyGraph();
        if (!rootNode.getDependencies().isEmpty()) {
            graph.addToRootNodes(rootNode);
        }
        return graph;
    }

    /**
     * packages.lock.json: per target framework, the "Direct" packages with their resolved version,
     * each with the packages it depends on, as resolved in the same framework.
     */
    public DependencyGraph parsePackagesLockJosnFiles(DependencyNode rootNode, List<File> packagesLockFiles) {
        return parseFiles(rootNode, packagesLockFiles, (file, root) -> {
            // A file without a dependencies object throws here and is skipped. Each framework is
            // read on its own, so a package present in several frameworks is offered to the root
            // again for each one.
            for (Map.Entry<String, JsonElement> framework : json(file).getAsJsonObject("dependencies").entrySet()) {
                JsonObject packages = framework.getValue().getAsJsonObject();
                for (Map.Entry<String, JsonElement> pkg : packages.entrySet()) {
                    if ("Direct".equals(string(pkg.getValue().getAsJsonObject(), "type"))) {
                        addLockedPackage(pkg.getKey(), packages, root);
                    }
                }
            }
        });
    }

    /**
     * Looks the package up by exact name in the same framework; a name absent there gets an empty
     * version and no children. The recursion into its dependencies goes on only when
     * addDependencyNode returns true for the new node.
     */
    private void addLockedPackage(String name, JsonObject packages, DependencyNode parent) {
        JsonObject pkg = packages.has(name) ? packages.getAsJsonObject(name) : new JsonObject();
        DependencyNode node = new DependencyNode(name, "", string(pkg, "resolved"));
        if (parent.addDependencyNode(node)) {
            for (String dependency : object(pkg, "dependencies").keySet()) {
                addLockedPackage(dependency, packages, node);
            }
        }
    }

    /**
     * project.assets.json: the project's direct packages from "projectFileDependencyGroups", with
     * the versions and dependencies restored into "targets".
     */
    public DependencyGraph parseAssetsFiles(DependencyNode rootNode, List<File> assetsFiles) {
        return parseFiles(rootNode, assetsFiles, (file, root) -> {
            JsonObject assets = json(file);
            JsonObject targets = object(assets, "targets");
            for (Map.Entry<String, JsonElement> group : object(assets, "projectFileDependencyGroups").entrySet()) {
                // A framework with no target of the same key falls back to the first target.
                JsonObject target = targets.has(group.getKey()) ? targets.getAsJsonObject(group.getKey()) : firstTarget(targets);
                for (JsonElement requirement : group.getValue().getAsJsonArray()) {
                    // For group "net6.0" with "Newtonsoft.Json >= 13.0.1", the name before the
                    // first space is Newtonsoft.Json. It matches key "Newtonsoft.Json/13.0.1" in
                    // target net6.0, giving version 13.0.1.
                    addTargetPackage(requirement.getAsString().split(" ")[0], target, root);
                }
            }
        });
    }

    /**
     * Gson keeps the file's key order, so this is the first target written. With no targets, an
     * empty object makes every later lookup yield no version and no dependencies.
     */
    private static JsonObject firstTarget(JsonObject targets) {
        return targets.entrySet().isEmpty() ? new JsonObject() : targets.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    private void addTargetPackage(String name, JsonObject target, DependencyNode parent) {
        // Target keys have the form "name/version". The first key equal to the name, or starting
        // with the name and a slash, wins, ignoring case. With no match the bare name is used, and
        // its text after "/" is empty.
        String key = target.keySet().stream().filter(k -> k.equalsIgnoreCase(name) || StringUtils.startsWithIgnoreCase(k, name + "/"))
                .findFirst().orElse(name);
        JsonObject pkg = object(target, key);
        // The node keeps the name as requested, not the casing of the matched key.
        DependencyNode node = new DependencyNode(name, "", StringUtils.substringAfter(key, "/"));
        if (parent.addDependencyNode(node)) {
            for (String dependency : object(pkg, "dependencies").keySet()) {
                addTargetPackage(dependency, target, node);
            }
        }
    }

    /**
     * *.csproj: the PackageReference items, their version as an attribute or a child element.
     */
    public DependencyGraph parseProjectFiles(DependencyNode rootNode, List<File> csprojFiles) {
        return parseFiles(rootNode, csprojFiles, (file, root) -> {
            for (Element reference : elements(file, "PackageReference")) {
                // getAttribute returns an empty string when the attribute is absent, which is what
                // lets the nested Version element be tried next.
                String version = reference.getAttribute("Version");
                NodeList versionElements = reference.getElementsByTagName("Version");
                if (version.isEmpty() && versionElements.getLength() > 0) {
                    version = versionElements.item(0).getTextContent().trim();
                }
                // The package id comes only from the Include attribute.
                root.addDependencyNode(new DependencyNode(reference.getAttribute("Include"), "", version));
            }
        });
    }

    /**
     * project.lock.json has the layout of project.assets.json.
     */
    public DependencyGraph parseProjectLockJsonFiles(DependencyNode rootNode, List<File> projectLockJsonFiles) {
        return parseAssetsFiles(rootNode, projectLockJsonFiles);
    }

    /**
     * project.json: the "dependencies" of the project and of each framework, given as a version
     * or as an object with a "version".
     */
    public DependencyGraph parseProjectJsonFiles(DependencyNode rootNode, List<File> projectJsonFiles) {
        return parseFiles(rootNode, projectJsonFiles, (file, root) -> {
            JsonObject project = json(file);
            // Top-level and per-framework dependencies all go flat under the root, with no scope.
            addDeclared(object(project, "dependencies"), root);
            for (Map.Entry<String, JsonElement> framework : object(project, "frameworks").entrySet()) {
                addDeclared(object(framework.getValue().getAsJsonObject(), "dependencies"), root);
            }
        });
    }

    private static void addDeclared(JsonObject dependencies, DependencyNode root) {
        for (Map.Entry<String, JsonElement> dependency : dependencies.entrySet()) {
            JsonElement value = dependency.getValue();
            // A value object without a primitive version gives an empty version.
            String version = value.isJsonObject() ? string(value.getAsJsonObject(), "version") : value.getAsString();
            root.addDependencyNode(new DependencyNode(dependency.getKey(), "", version));
        }
    }

    /**
     * packages.config: its package elements' id and version.
     */
    public DependencyGraph parsePackagesConfigFiles(DependencyNode rootNode, List<File> packagesConfigFiles) {
        return parseFiles(rootNode, packagesConfigFiles, (file, root) -> {
            for (Element pkg : elements(file, "package")) {
                root.addDependencyNode(new DependencyNode(pkg.getAttribute("id"), "", pkg.getAttribute("version")));
            }
        });
    }

    /**
     * A file whose top level is not a JSON object throws here.
     */
    private static JsonObject json(File file) throws IOException {
        return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Copies every element with that tag name, at any depth, into an unmodifiable list so the
     * readers can loop over it.
     */
    private static List<Element> elements(File file, String tag) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(tag);
        Element[] elements = new Element[nodes.getLength()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = (Element) nodes.item(i);
        }
        return List.of(elements);
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /**
     * Returns a new empty object instead of null for a missing or non-object value, so lookups
     * chain without null checks.
     */
    private static JsonObject object(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }
}
