/*
 * Builds a dependency graph from the composer.json files found under the scan directory, leaving
 * out any inside a vendor folder. Each file becomes a root named by its "name" field, or else its
 * folder, and given its version. readLock indexes composer.lock's packages by name. addRequired
 * then walks both require maps against that index and recurses through each locked package's own
 * "require" map, so dev packages and everything they pull in keep the require-dev scope.
 * isApplicable must run before extract, and a file that fails to parse is skipped with a warning.
 */
package com.dorrozo.ci.bomtools.composer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.bomtools.composer.models.ComposerJson;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Composer projects, read from their files: the packages composer.json requires ("require" and
 * "require-dev" scopes), at the versions of composer.lock with the packages they require in turn.
 * Platform requirements (php, ext-*, lib-*) are left out. Without a lock file the required
 * versions are taken as written, less a leading "^", "~", "=" or "v".
 */
public class ComposerBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Composer";
    private static final String language = "PHP";
    public static final String COMPOSER_JSON = "composer.json";
    public static final String COMPOSER_LOCK = "composer.lock";

    private List<File> composerJsonFiles;

    public ComposerBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        composerJsonFiles = FileUtil.findFilesToDepth(environment.getDirectory(), COMPOSER_JSON, environment.getDepth());
        // A path such as app/vendor/x/composer.json is dropped. The separators on both sides mean
        // a folder named myvendor is kept.
        composerJsonFiles.removeIf(file -> file.getPath().contains(File.separator + "vendor" + File.separator));
        for (File composerJson : composerJsonFiles) {
            addCharacteristicFile(composerJson);
            // The composer.lock beside each composer.json is recorded whether or not it exists.
            addCharacteristicFile(new File(composerJson.getParentFile(), COMPOSER_LOCK));
        }
        return !composerJsonFiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return composerJsonFiles != null && !composerJsonFiles.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File composerJsonFile : composerJsonFiles) {
            try {
                // Gson leaves a field that the JSON omits as null, and addRequired treats a null
                // require map as empty.
                ComposerJson composerJson = new Gson().fromJson(Files.readString(composerJsonFile.toPath(), StandardCharsets.UTF_8), ComposerJson.class);
                String name = StringUtils.defaultIfEmpty(composerJson.getName(), composerJsonFile.getAbsoluteFile().getParentFile().getName());
                DependencyNode root = new SBDProject(name, "", composerJson.getVersion());
                // The lock is looked up next to each composer.json, so nested projects use their
                // own lock.
                Map<String, JsonObject> locked = readLock(new File(composerJsonFile.getParentFile(), COMPOSER_LOCK));
                addRequired(composerJson.getRequire(), "require", locked, root);
                addRequired(composerJson.getRequire_dev(), "require-dev", locked, root);
                result.addToRootNodes(root);
            } catch (Exception e) {
                logger.warn("skipping {}: {}", composerJsonFile, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }

    /**
     * The packages and dev packages of composer.lock by name; none when there is no lock file.
     */
    private static Map<String, JsonObject> readLock(File lockFile) throws Exception {
        Map<String, JsonObject> locked = new HashMap<>();
        if (lockFile.isFile()) {
            JsonObject lock = JsonParser.parseString(Files.readString(lockFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Dev packages go into the same index, so require-dev entries resolve too. A name
            // found in both sections keeps the packages-dev entry, because it is put last.
            for (String section : new String[] {"packages", "packages-dev"}) {
                if (lock.has(section)) {
                    for (JsonElement pkg : lock.getAsJsonArray(section)) {
                        locked.put(pkg.getAsJsonObject().get("name").getAsString(), pkg.getAsJsonObject());
                    }
                }
            }
        }
        return locked;
    }

    private static void addRequired(Map<String, String> required, String scope, Map<String, JsonObject> locked, DependencyNode parent) {
        if (required == null) {
            return;
        }
        for (Map.Entry<String, String> requirement : required.entrySet()) {
            String name = requirement.getKey();
            // Platform names are skipped before any look-up, also when they appear in a locked
            // package's own require map.
            if (name.equals("php") || name.startsWith("ext-") || name.startsWith("lib-")) {
                continue;
            }
            JsonObject pkg = locked.get(name);
            // Without a lock, "^7.4" becomes 7.4 and "~2.0" becomes 2.0; with a lock, version
            // "v1.5.2" becomes 1.5.2. Constraints such as ">=1.0" or "1.*" pass through unchanged.
            String version = pkg == null ? StringUtils.stripStart(requirement.getValue(), "^~=v") : StringUtils.removeStart(pkg.get("version").getAsString(), "v");
            DependencyNode node = new DependencyNode(name, "", version);
            node.setScope(scope);
            // Recursion follows only locked packages that were newly added and have a require map;
            // each child keeps its parent's scope.
            if (parent.addDependencyNode(node) && pkg != null && pkg.has("require")) {
                Map<String, String> requires = new LinkedHashMap<>();
                // The lock's require object is copied into a map so the same addRequired can walk
                // it, and LinkedHashMap keeps the lock's order.
                pkg.getAsJsonObject("require").entrySet().forEach(entry -> requires.put(entry.getKey(), entry.getValue().getAsString()));
                addRequired(requires, scope, locked, node);
            }
        }
    }
}
