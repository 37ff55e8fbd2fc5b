package com.dorrozo.ci.bomtools.npm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the npm dependency tree from "npm ls -json -all" output, from a package-lock.json (or
 * npm-shrinkwrap.json), or from package.json alone. Only the project's own dependencies in the
 * given maps become its direct ones: those of userDeps get scope "prod", those of userDevDeps
 * scope "dev", and their dependencies inherit it. A null map leaves that kind out.
 */
public class NPMOutputParser {
    public static final String PROD_SCOPE = "prod";
    public static final String DEV_SCOPE = "dev";

    public DependencyGraph parseNpmOutput(ExecutableOutput npmLsJsonOutput, Map<String, String> userDeps, Map<String, String> userDevDeps) {
        // Standard output must be one JSON object; anything else throws, and the caller catches
        // it.
        JsonObject tree = JsonParser.parseString(npmLsJsonOutput.getStandardOutput()).getAsJsonObject();
        DependencyNode root = rootNode(string(tree, "name"), string(tree, "version"));
        JsonObject deps = object(tree, "dependencies");
        // Only names declared in the given maps become direct dependencies. Extra top-level
        // entries in the npm output are left out.
        for (Map.Entry<String, String> direct : directDependencies(userDeps, userDevDeps).entrySet()) {
            // A package that is not installed is "missing" and has no version.
            if (deps.has(direct.getKey()) && !deps.getAsJsonObject(direct.getKey()).has("missing")) {
                root.addDependencyNode(lsNode(direct.getKey(), deps.getAsJsonObject(direct.getKey()), direct.getValue()));
            }
        }
        return graph(root);
    }

    /**
     * The scope of the direct dependency is passed down unchanged to every descendant.
     */
    private DependencyNode lsNode(String name, JsonObject entry, String scope) {
        DependencyNode node = node(name, string(entry, "version"), scope);
        for (Map.Entry<String, JsonElement> child : object(entry, "dependencies").entrySet()) {
            if (child.getValue().getAsJsonObject().has("missing")) {
                continue;
            }
            node.addDependencyNode(lsNode(child.getKey(), child.getValue().getAsJsonObject(), scope));
        }
        return node;
    }

    /**
     * Reads the "packages" section of lock file versions 2 and 3, else the nested "dependencies"
     * of version 1. A package's dependency is looked up in its own node_modules first, then in
     * those of the folders above it, as Node resolves it.
     */
    public DependencyGraph parseLockFile(String lockJsonContent, Map<String, String> userDeps, Map<String, String> userDevDeps) {
        JsonObject lock = JsonParser.parseString(lockJsonContent).getAsJsonObject();
        Map<String, JsonObject> packages = new LinkedHashMap<>();
        // Versions 2 and 3 key packages by install path, e.g. "node_modules/a/node_modules/b". The
        // root entry "" is never resolved, because every candidate path contains "node_modules/".
        if (lock.has("packages")) {
            for (Map.Entry<String, JsonElement> entry : lock.getAsJsonObject("packages").entrySet()) {
                packages.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        } else {
            flattenLockV1(object(lock, "dependencies"), "", packages);
        }
        DependencyNode root = rootNode(string(lock, "name"), string(lock, "version"));
        for (Map.Entry<String, String> direct : directDependencies(userDeps, userDevDeps).entrySet()) {
            String path = resolve(packages, "", direct.getKey());
            if (path != null) {
                addLockNode(packages, path, direct.getValue(), root);
            }
        }
        return graph(root);
    }

    private void flattenLockV1(JsonObject dependencies, String parentPath, Map<String, JsonObject> packages) {
        for (Map.Entry<String, JsonElement> entry : dependencies.entrySet()) {
            // Builds the same path keys as version 2: top-level "a" gives "node_modules/a", and
            // "b" under it gives "node_modules/a/node_modules/b".
            String path = parentPath + (parentPath.isEmpty() ? "" : "/") + "node_modules/" + entry.getKey();
            JsonObject dependency = entry.getValue().getAsJsonObject();
            JsonObject pkg = new JsonObject();
            pkg.addProperty("version", string(dependency, "version"));
            // Version 1 lists the needed names under "requires". They are stored as "dependencies"
            // because only the keys are read later.
            pkg.add("dependencies", object(dependency, "requires"));
            packages.put(path, pkg);
            flattenLockV1(object(dependency, "dependencies"), path, packages);
        }
    }

    private String resolve(Map<String, JsonObject> packages, String fromPath, String name) {
        String dir = fromPath;
        while (true) {
            // Starting at "node_modules/a/node_modules/b", name "c" tries
            // "node_modules/a/node_modules/b/node_modules/c", then
            // "node_modules/a/node_modules/c", then "node_modules/c", and finally returns null.
            // Scoped names like "@s/x" work because the walk splits only on "/node_modules/".
            String candidate = (dir.isEmpty() ? "" : dir + "/") + "node_modules/" + name;
            if (packages.containsKey(candidate)) {
                return candidate;
            }
            if (dir.isEmpty()) {
                return null;
            }
            int parent = dir.lastIndexOf("/node_modules/");
            dir = parent < 0 ? "" : dir.substring(0, parent);
        }
    }

    /**
     * Adds the package at path under parent with its dependencies below it; a package already on
     * the path from the root is a cycle and is not added again.
     */
    private void addLockNode(Map<String, JsonObject> packages, String path, String scope, DependencyNode parent) {
        JsonObject pkg = packages.get(path);
        // The name is the text after the last "node_modules/", so ".../node_modules/@s/x" gives
        // "@s/x".
        DependencyNode node = node(StringUtils.substringAfterLast(path, "node_modules/"), string(pkg, "version"), scope);
        if (!parent.addDependencyNode(node)) {
            // Without this return, a cycle in the lock file would recurse without end.
            return;
        }
        // Only the names are used; the version found at the resolved path decides, not the
        // requested range.
        for (String child : object(pkg, "dependencies").keySet()) {
            String childPath = resolve(packages, path, child);
            if (childPath != null) {
                addLockNode(packages, childPath, scope, node);
            }
        }
    }

    /**
     * The project's direct dependencies with the versions package.json asks for, a leading range
     * sign ("^", "~", "=", "v") left out.
     */
    public DependencyGraph parsePackageJson(NPMPackage npmPackage, Map<String, String> userDeps, Map<String, String> userDevDeps) {
        DependencyNode root = rootNode(npmPackage.getName(), npmPackage.getVersion());
        for (Map.Entry<String, String> direct : directDependencies(userDeps, userDevDeps).entrySet()) {
            // The scope shows which map the name came from. A name in both maps is "prod", so the
            // range in userDeps is used.
            Map<String, String> declared = PROD_SCOPE.equals(direct.getValue()) ? userDeps : userDevDeps;
            // Only leading characters from "^~=v" are removed: "^1.2.3" gives "1.2.3" and "~v2.0"
            // gives "2.0", while ">=1.0" stays unchanged.
            String version = StringUtils.stripStart(declared.get(direct.getKey()), "^~=v");
            root.addDependencyNode(node(direct.getKey(), version, direct.getValue()));
        }
        return graph(root);
    }

    private static Map<String, String> directDependencies(Map<String, String> userDeps, Map<String, String> userDevDeps) {
        Map<String, String> direct = new LinkedHashMap<>();
        if (userDeps != null) {
            // Insertion order follows package.json, prod names first. putIfAbsent keeps "prod" for
            // a name that also appears in devDependencies.
            userDeps.keySet().forEach(name -> direct.put(name, PROD_SCOPE));
        }
        if (userDevDeps != null) {
            userDevDeps.keySet().forEach(name -> direct.putIfAbsent(name, DEV_SCOPE));
        }
        return direct;
    }

    private static DependencyNode rootNode(String name, String version) {
        // A null name or version becomes "".
        return new SBDProject(StringUtils.defaultString(name), "", StringUtils.defaultString(version));
    }

    private static DependencyNode node(String name, String version, String scope) {
        DependencyNode node = new DependencyNode(name, "", StringUtils.defaultString(version));
        node.setScope(scope);
        return node;
    }

    private static DependencyGraph graph(DependencyNode root) {
        DependencyGraph graph = new DependencyGraph();
        graph.addToRootNodes(root);
        return graph;
    }

    private static String string(JsonObject object, String key) {
        // A missing or non-primitive value gives "", never null.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static JsonObject object(JsonObject object, String key) {
        // A missing key gives a fresh empty object, so loops over it do nothing.
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }
}
