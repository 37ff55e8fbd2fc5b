/*
 * Builds one root per directory that holds a Perl manifest, reading the text or JSON without
 * running Perl. isApplicable picks each directory's manifest and must run before extract. extract
 * dispatches on the file name to one of three readers, which add module nodes to a root named
 * after the directory. Every reader builds its nodes through node(), which also sets the scope.
 */
package com.dorrozo.ci.bomtools.cpan;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Perl projects: the modules a cpanfile requires (in an "on 'test' => sub { }" block with that
 * phase as scope, else "runtime"), or, without a cpanfile, the prerequisites of META.json, or the
 * PREREQ_PM of Makefile.PL. A minimum version of 0 is no version.
 */
public class CpanBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "CPAN";
    private static final String language = "Perl";
    public static final List<String> MANIFESTS = List.of("cpanfile", "META.json", "Makefile.PL");
    private static final Pattern REQUIRES = Pattern.compile("^\\s*requires\\s+['\"]([^'\"]+)['\"]\\s*(?:(?:,|=>)\\s*['\"]?([^'\";\\s]+)['\"]?)?");
    private static final Pattern PHASE = Pattern.compile("^\\s*on\\s+['\"]?(\\w+)['\"]?\\s*=>");
    private static final Pattern PREREQ = Pattern.compile("['\"]?([A-Za-z][\\w:]*)['\"]?\\s*=>\\s*['\"]?([\\w.]+)['\"]?");

    /**
     * Filled by isApplicable, with at most one file per directory.
     */
    private final List<File> manifests = new ArrayList<>();

    public CpanBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        // Matches of any manifest name are reduced to their distinct parent directories. Each
        // directory then takes the first existing file in MANIFESTS order, so a directory with
        // both a cpanfile and a META.json is read from the cpanfile only.
        for (File dir : FileUtil.findFilesToDepth(environment.getDirectory(), "{cpanfile,META.json,Makefile.PL}", environment.getDepth())
                .stream().map(File::getParentFile).distinct().toArray(File[]::new)) {
            MANIFESTS.stream().map(name -> new File(dir, name)).filter(File::isFile).findFirst().ifPresent(manifest -> {
                manifests.add(manifest);
                addCharacteristicFile(manifest);
            });
        }
        return !manifests.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return !manifests.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File manifest : manifests) {
            DependencyNode root = new SBDProject(manifest.getAbsoluteFile().getParentFile().getName(), "", "");
            try {
                if (manifest.getName().equals("cpanfile")) {
                    readCpanfile(manifest, root);
                } else if (manifest.getName().equals("META.json")) {
                    readMetaJson(manifest, root);
                } else {
                    readMakefilePl(manifest, root);
                }
                // Reached only when the reader finished, so a failing manifest leaves no root.
                result.addToRootNodes(root);
            } catch (Exception e) {
                logger.warn("skipping {}: {}", manifest, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }

    /**
     * Tracks brace depth across lines so that a phase ends where its block closes. At depth 0, "on
     * 'test' => sub {" sets phase test with phaseDepth 0 and raises depth to 1. "requires
     * 'Test::More', '0.98';" then becomes Test::More 0.98 in scope test. "};" brings depth back to
     * 0, which resets the phase to runtime.
     */
    private static void readCpanfile(File cpanfile, DependencyNode root) {
        String phase = "runtime";
        int depth = 0;
        int phaseDepth = -1;
        for (String line : FileUtil.getFileContentAsStringArray(cpanfile)) {
            Matcher on = PHASE.matcher(line);
            if (on.find()) {
                phase = on.group(1);
                // The depth before this line's braces is the depth the block's closing brace
                // returns to.
                phaseDepth = depth;
            }
            Matcher requires = REQUIRES.matcher(line);
            if (requires.find()) {
                // A requires without a version passes a null group, which node() turns into an
                // empty version.
                root.addDependencyNode(node(requires.group(1), requires.group(2), phase));
            }
            depth += StringUtils.countMatches(line, '{') - StringUtils.countMatches(line, '}');
            if (phaseDepth >= 0 && depth <= phaseDepth) {
                phase = "runtime";
                phaseDepth = -1;
            }
        }
    }

    private static void readMetaJson(File metaJson, DependencyNode root) throws Exception {
        JsonObject meta = JsonParser.parseString(Files.readString(metaJson.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        // META.json's name, when present, replaces the directory name given to the root.
        root.setArtifactId(meta.has("name") ? meta.get("name").getAsString() : root.getArtifactId());
        root.setVersion(meta.has("version") ? meta.get("version").getAsString() : "");
        // Each phase key, such as test or runtime, becomes the scope, and phases without a
        // requires object are passed over. A file without prereqs throws, so its root is left out.
        for (Map.Entry<String, JsonElement> phase : meta.getAsJsonObject("prereqs").entrySet()) {
            JsonObject requires = phase.getValue().getAsJsonObject().getAsJsonObject("requires");
            if (requires != null) {
                for (Map.Entry<String, JsonElement> module : requires.entrySet()) {
                    root.addDependencyNode(node(module.getKey(), module.getValue().getAsString(), phase.getKey()));
                }
            }
        }
    }

    private static void readMakefilePl(File makefilePl, DependencyNode root) {
        String text = String.join("\n", FileUtil.getFileContentAsStringArray(makefilePl));
        // Only the text between the first brace after the first PREREQ_PM and the next closing
        // brace is scanned. If either is missing, substringBetween gives null, which defaultString
        // turns into an empty string with no matches.
        String prereqs = StringUtils.substringBetween(StringUtils.substringAfter(text, "PREREQ_PM"), "{", "}");
        Matcher module = PREREQ.matcher(StringUtils.defaultString(prereqs));
        while (module.find()) {
            // A pair such as "'Moose' => '2.0'" gives Moose 2.0, and every Makefile.PL module is
            // runtime.
            root.addDependencyNode(node(module.group(1), module.group(2), "runtime"));
        }
    }

    private static DependencyNode node(String module, String minimumVersion, String scope) {
        // Only the exact string "0" counts as no version; "0.0" is kept.
        String version = minimumVersion == null || minimumVersion.equals("0") ? "" : minimumVersion;
        DependencyNode node = new DependencyNode(module, "", version);
        node.setScope(scope);
        return node;
    }
}
