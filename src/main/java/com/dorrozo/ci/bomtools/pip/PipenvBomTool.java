/*
 * isApplicable fills manifests and registers each file as characteristic, so it must run before
 * isExtractable and extract, which only read that list. extract turns each folder's files into one
 * root project, all of them in a single graph, and reads a Pipfile only when no Pipfile.lock sits
 * beside it. readLock and readPipfile add direct packages only, with no dependencies below them,
 * and label them with the same two scope names. A file that fails to read is logged and left out,
 * so the other projects are still returned.
 */
package com.dorrozo.ci.bomtools.pip;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pipenv projects, read from their files: the "default" and "develop" packages of Pipfile.lock
 * with their pinned versions, else the [packages] and [dev-packages] a Pipfile declares. Each
 * folder with these files is one project, named after the folder.
 */
public class PipenvBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "pipenv";
    private static final String language = "Python";
    public static final String PIPFILE = "Pipfile";
    public static final String PIPFILE_LOCK = "Pipfile.lock";
    /**
     * A Pipfile line such as requests = "==2.28.1", requests = "*" or
     * requests = {version = ">=2.0", extras = ["socks"]}.
     */
    private static final Pattern PIPFILE_ENTRY = Pattern.compile("^\"?([A-Za-z0-9._-]+)\"?\\s*=\\s*(?:\"([^\"]*)\"|\\{.*?version\\s*=\\s*\"([^\"]*)\")?");

    /**
     * Null until isApplicable runs; isExtractable treats null like an empty list.
     */
    private List<File> manifests;

    public PipenvBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        // The search pattern can match other names that start with Pipfile, so the next line keeps
        // only the two exact file names.
        manifests = FileUtil.findFilesToDepth(environment.getDirectory(), "Pipfile*", environment.getDepth());
        manifests.removeIf(file -> !file.getName().equals(PIPFILE) && !file.getName().equals(PIPFILE_LOCK));
        manifests.forEach(this::addCharacteristicFile);
        return !manifests.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return manifests != null && !manifests.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File manifest : manifests) {
            File lock = new File(manifest.getParentFile(), PIPFILE_LOCK);
            // When both files are in one folder, both are in manifests; skipping the Pipfile
            // leaves one root for that folder, built from the lock.
            if (manifest.getName().equals(PIPFILE) && lock.isFile()) {
                continue;
            }
            // getAbsoluteFile comes first so that a relative path such as "Pipfile" still has a
            // parent folder to name the project after.
            DependencyNode root = new SBDProject(manifest.getAbsoluteFile().getParentFile().getName(), "", "");
            try {
                if (manifest.getName().equals(PIPFILE_LOCK)) {
                    readLock(manifest, root);
                } else {
                    readPipfile(manifest, root);
                }
                // The root joins the graph only after reading succeeds, so a file that throws adds
                // no partial project.
                result.addToRootNodes(root);
            } catch (Exception e) {
                // Any exception, such as malformed JSON or a read error, is logged with its root
                // cause, and the loop moves on to the next manifest.
                logger.warn("skipping {}: {}", manifest, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }

    private void readLock(File lockFile, DependencyNode root) throws Exception {
        JsonObject lock = JsonParser.parseString(Files.readString(lockFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The scope of each package is the name of the section it came from.
        for (String section : new String[] {"default", "develop"}) {
            if (!lock.has(section)) {
                continue;
            }
            for (Map.Entry<String, JsonElement> pkg : lock.getAsJsonObject(section).entrySet()) {
                JsonElement version = pkg.getValue().getAsJsonObject().get("version");
                // A lock version such as "==2.28.1" becomes "2.28.1"; a version without "==" is
                // kept as it is, and a package with no "version" key gets "".
                String pinned = version == null ? "" : StringUtils.removeStart(version.getAsString(), "==");
                root.addDependencyNode(node(pkg.getKey(), pinned, section));
            }
        }
    }

    private void readPipfile(File pipfile, DependencyNode root) {
        String section = "";
        for (String line : FileUtil.getFileContentAsStringArray(pipfile)) {
            line = line.trim();
            // Any line that starts with "[" switches the section, so entries under other tables
            // such as [requires] fail the section check below and are skipped.
            if (line.startsWith("[")) {
                section = line;
                continue;
            }
            Matcher entry = PIPFILE_ENTRY.matcher(line);
            if ((section.equals("[packages]") || section.equals("[dev-packages]")) && entry.find()) {
                // Group 2 is a quoted string, group 3 the version inside an inline table, and ""
                // is used when neither matched. "==2.28.1" gives 2.28.1, while "*" and ">=2.0"
                // give no version.
                String spec = StringUtils.defaultString(entry.group(2), StringUtils.defaultString(entry.group(3)));
                String version = spec.startsWith("==") ? spec.substring(2) : "";
                root.addDependencyNode(node(entry.group(1), version, section.equals("[packages]") ? "default" : "develop"));
            }
        }
    }

    private static DependencyNode node(String name, String version, String scope) {
        DependencyNode node = new DependencyNode(name, "", version);
        node.setScope(scope);
        return node;
    }
}
