/*
 * Builds a dependency graph of Swift packages, with one root node per Package.swift found under
 * the scanned folder. isApplicable must run before extract, since it fills the manifest list that
 * extract walks. For each manifest, extract asks swift for the package's name and version when it
 * may run it, falls back to the name written in Package.swift, and adds one child per pin of the
 * Package.resolved beside it. A package whose steps throw is logged and left out, and the other
 * packages go on.
 */
package com.dorrozo.ci.bomtools.swift;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.bomtools.swift.models.PackageJson;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Swift packages: the pinned packages of Package.resolved (its version 1 "object.pins" with
 * "package" names, or its version 2 "pins" with "identity" names) under the package. The
 * package's name and version come from "swift package describe --type json" where swift runs,
 * else the name from Package.swift.
 */
public class SwiftBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Swift Package Manager";
    private static final String language = "Swift";
    public static final String PACKAGE_SWIFT = "Package.swift";
    public static final String PACKAGE_RESOLVED = "Package.resolved";
    public static final String SWIFT_EXE_NAME = "swift";
    /**
     * Finds the first `Package(name: "...")` with any whitespace around the parts, newlines
     * included; for "Package(\n    name: \"Foo\"," group 1 is Foo.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("Package\\s*\\(\\s*name\\s*:\\s*\"([^\"]+)\"");

    /**
     * Set only by isApplicable; extract reads it without a null check.
     */
    private List<File> manifests;

    public SwiftBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        manifests = FileUtil.findFilesToDepth(environment.getDirectory(), PACKAGE_SWIFT, environment.getDepth());
        for (File manifest : manifests) {
            addCharacteristicFile(manifest);
            addCharacteristicFile(new File(manifest.getParentFile(), PACKAGE_RESOLVED));
        }
        return !manifests.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return ExecutableUtil.isExecutableExist(SWIFT_EXE_NAME);
    }

    @Override
    public DependencyGraph extract() {
        // Swift runs only when the environment is not airgapped and a swift executable is on PATH;
        // a missing executable also sets the "airgap" running mode.
        boolean runSwift = !environment.isAirgap() && isExtractable();
        if (!runSwift) {
            setRunning_mode("airgap");
        }
        DependencyGraph result = new DependencyGraph();
        for (File manifest : manifests) {
            // The absolute form keeps the parent non-null for a bare relative name such as
            // "Package.swift", whose own getParentFile is null.
            File packageDir = manifest.getAbsoluteFile().getParentFile();
            try {
                PackageJson described = runSwift ? describe(packageDir) : null;
                String name = described != null && described.getName() != null ? described.getName() : declaredName(manifest);
                // The version is "" when swift did not run, gave no JSON, or gave JSON without a
                // version.
                DependencyNode root = new SBDProject(name, "", described == null ? "" : StringUtils.defaultString(described.getVersion()));
                File resolved = new File(packageDir, PACKAGE_RESOLVED);
                // Without a Package.resolved the root still goes into the graph, with no children.
                if (resolved.isFile()) {
                    readResolved(resolved, root);
                }
                result.addToRootNodes(root);
            } catch (Exception e) {
                logger.warn("skipping {}: {}", packageDir, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }

    private PackageJson describe(File packageDir) {
        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(
                List.of(ExecutableUtil.getExecutablePath(SWIFT_EXE_NAME, true, null), "package", "describe", "--type", "json"), packageDir);
        try {
            // The exit code is not consulted; unparsable output throws a RuntimeException, which
            // is caught below, and null goes back to extract.
            return new Gson().fromJson(output.getStandardOutput(), PackageJson.class);
        } catch (RuntimeException e) {
            logger.debug("swift package describe gave no JSON: {}", output.getErrorOutput());
            return null;
        }
    }

    private static String declaredName(File manifest) {
        // Joining the lines with "\n" lets the pattern match a declaration split over lines; an
        // unreadable file gives no lines, so the folder name is used.
        Matcher name = PACKAGE_NAME.matcher(String.join("\n", FileUtil.getFileContentAsStringArray(manifest)));
        return name.find() ? name.group(1) : manifest.getAbsoluteFile().getParentFile().getName();
    }

    private static void readResolved(File resolved, DependencyNode root) throws Exception {
        JsonObject json = JsonParser.parseString(Files.readString(resolved.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        // A top-level "object" key marks the version 1 layout; otherwise "pins" is read from the
        // top level.
        boolean version1 = json.has("object");
        JsonObject pinsHolder = version1 ? json.getAsJsonObject("object") : json;
        for (JsonElement element : pinsHolder.getAsJsonArray("pins")) {
            JsonObject pin = element.getAsJsonObject();
            JsonObject state = pin.getAsJsonObject("state");
            // A branch pin such as {"branch": "main", "revision": "ab12", "version": null} has no
            // usable version, so its revision "ab12" is used; with neither key the version stays
            // "".
            String version = state.has("version") && !state.get("version").isJsonNull() ? state.get("version").getAsString() : "";
            if (version.isEmpty() && state.has("revision")) {
                version = state.get("revision").getAsString();
            }
            root.addDependencyNode(new DependencyNode(pin.get(version1 ? "package" : "identity").getAsString(), "", version));
        }
    }
}
