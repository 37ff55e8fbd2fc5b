/*
 * isApplicable collects Gemfiles and records each one along with the Gemfile.lock path beside it,
 * whether or not that lock exists. It must run before isExtractable and extract. extract makes one
 * root per Gemfile, named after its folder. readLock works in two passes: it first collects spec
 * versions, each spec's requirements and the direct gem names, and then addGem builds the tree
 * from the direct gems down.
 */
package com.dorrozo.ci.bomtools.rubygem;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RubyGems projects, read from Gemfile.lock: its DEPENDENCIES are the project's direct gems, each
 * with the gems its spec depends on, at the versions of the specs sections. Without a lock file
 * the gems the Gemfile declares are taken, with no version.
 */
public class GemBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "RubyGems";
    private static final String language = "Ruby";
    public static final String GEMFILE = "Gemfile";
    public static final String GEMFILE_LOCK = "Gemfile.lock";
    /**
     * A spec line "    name (version)" or one of its dependencies "      name (constraint)".
     */
    private static final Pattern SPEC_LINE = Pattern.compile("^( {4}| {6})([^ (]+)(?: \\(([^)]*)\\))?$");
    /**
     * Only lines that start with optional spaces and then gem 'name' or gem "name" match, so a
     * commented-out "# gem 'x'" line is ignored.
     */
    private static final Pattern GEM_LINE = Pattern.compile("^\\s*gem\\s+['\"]([^'\"]+)['\"]");

    private List<File> gemfiles;

    public GemBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        gemfiles = FileUtil.findFilesToDepth(environment.getDirectory(), GEMFILE, environment.getDepth());
        for (File gemfile : gemfiles) {
            addCharacteristicFile(gemfile);
            addCharacteristicFile(new File(gemfile.getParentFile(), GEMFILE_LOCK));
        }
        return !gemfiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return gemfiles != null && !gemfiles.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File gemfile : gemfiles) {
            DependencyNode root = new SBDProject(gemfile.getAbsoluteFile().getParentFile().getName(), "", "");
            File lock = new File(gemfile.getParentFile(), GEMFILE_LOCK);
            if (lock.isFile()) {
                // A lock without a DEPENDENCIES section adds no project at all, not even one built
                // from the Gemfile.
                if (!readLock(FileUtil.getFileContentAsStringArray(lock), root)) {
                    logger.warn("skipping {}: it has no DEPENDENCIES section", lock);
                    continue;
                }
            } else {
                for (String line : FileUtil.getFileContentAsStringArray(gemfile)) {
                    Matcher gem = GEM_LINE.matcher(line);
                    if (gem.find()) {
                        // Gemfile entries give no version, because version constraints are not
                        // read.
                        root.addDependencyNode(new DependencyNode(gem.group(1), "", ""));
                    }
                }
            }
            result.addToRootNodes(root);
        }
        return result;
    }

    /**
     * Adds the lock file's tree under root; false when the file has no DEPENDENCIES section.
     */
    private static boolean readLock(List<String> lines, DependencyNode root) {
        // Spec name to the version in its parentheses, from the specs of every section that has
        // them.
        Map<String, String> versions = new HashMap<>();
        // Spec name to the names on its six-space lines, in file order; their constraints are
        // dropped.
        Map<String, List<String>> requires = new HashMap<>();
        List<String> direct = new ArrayList<>();
        String section = "";
        // The spec that the six-space lines below it belong to.
        String spec = null;
        boolean inSpecs = false;
        for (String line : lines) {
            // A non-empty line with no leading space is a section header such as GEM or
            // DEPENDENCIES. It ends spec reading so that entries of the next section are not taken
            // for specs.
            if (!line.isEmpty() && !line.startsWith(" ")) {
                section = line.trim();
                inSpecs = false;
            } else if (line.trim().equals("specs:")) {
                inSpecs = true;
            } else if (section.equals("DEPENDENCIES") && !line.isBlank()) {
                // An entry such as "  rails (~> 7.0)" or "  mygem!" is cut at the first space or
                // "!", giving "rails" or "mygem".
                direct.add(line.trim().split("[ !]")[0]);
            } else if (inSpecs) {
                Matcher matcher = SPEC_LINE.matcher(line);
                if (!matcher.find()) {
                    continue;
                }
                // The four-space line "    rack (2.2.8)" records rack at 2.2.8, and a following "
                // rack-test (>= 1.0)" adds rack-test to rack's requirements.
                if (matcher.group(1).length() == 4) {
                    spec = matcher.group(2);
                    versions.put(spec, matcher.group(3));
                    requires.put(spec, new ArrayList<>());
                } else if (spec != null) {
                    requires.get(spec).add(matcher.group(2));
                }
            }
        }
        for (String gem : direct) {
            addGem(gem, versions, requires, root);
        }
        // True only when some line is exactly "DEPENDENCIES", with no surrounding spaces.
        return lines.contains("DEPENDENCIES");
    }

    private static void addGem(String gem, Map<String, String> versions, Map<String, List<String>> requires, DependencyNode parent) {
        // A gem with no spec line, for example one named only under DEPENDENCIES, gets version "".
        DependencyNode node = new DependencyNode(gem, "", versions.getOrDefault(gem, ""));
        // Requirements are walked only when the node was added, so a false return stops the
        // descent there.
        if (parent.addDependencyNode(node)) {
            for (String required : requires.getOrDefault(gem, List.of())) {
                addGem(required, versions, requires, node);
            }
        }
    }
}
