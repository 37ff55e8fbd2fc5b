package com.dorrozo.ci.bomtools.pip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.FileUtil;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads pipdeptree's JSON tree and requirement files. Package names are compared the way pip
 * compares them: in lower case, with runs of "-", "_" and "." as one "-".
 */
public class PipParser {
    /**
     * A requirement line: its name (not the scheme of a URL), then, ignoring extras and spaces, an
     * optional "==" pin.
     */
    private static final Pattern REQUIREMENT = Pattern.compile("^([A-Za-z0-9][A-Za-z0-9._-]*+)(?![+:/])\\s*(\\[[^]]*])?\\s*(===?\\s*([^\\s;,#]+))?");

    /**
     * Every requirement file read by this parser, by absolute path. This class only adds to it, so
     * it grows across calls.
     */
    private final HashSet<String> visitedReqFilePaths = new HashSet<>();

    /**
     * The normalized names of the packages the requirement files name, with includes followed. The
     * files read also go into visitedReqFilePaths.
     */
    public HashSet<String> getRootDependencyNameSet(List<File> requirementFiles) {
        HashSet<String> names = new HashSet<>();
        DependencyNode collector = new DependencyNode();
        parseRequirementFile(requirementFiles, collector);
        for (DependencyNode dependency : collector.getDependencies()) {
            names.add(dependency.getArtifactId());
        }
        return names;
    }

    /**
     * Adds pipdeptree's top-level packages, each with the packages it requires, under rootNode.
     */
    public DependencyGraph parseDepGraphJson(ExecutableOutput pipdeptreeJsonTreeOutput, DependencyNode rootNode) {
        // The output must be a JSON array of top-level packages, or getAsJsonArray throws.
        for (JsonElement pkg : JsonParser.parseString(pipdeptreeJsonTreeOutput.getStandardOutput()).getAsJsonArray()) {
            addTreeNode(pkg.getAsJsonObject(), rootNode);
        }
        DependencyGraph graph = new DependencyGraph();
        graph.addToRootNodes(rootNode);
        return graph;
    }

    private void addTreeNode(JsonObject pkg, DependencyNode parent) {
        // The name is normalized so it matches requirement-file names: "Flask_SQLAlchemy" gives
        // "flask-sqlalchemy".
        DependencyNode node = new DependencyNode(normalize(pkg.get("package_name").getAsString()), "", pkg.get("installed_version").getAsString());
        // The subtree is walked only when addDependencyNode returns true.
        if (parent.addDependencyNode(node)) {
            // Each package object must carry a "dependencies" array, empty for a leaf.
            JsonArray dependencies = pkg.getAsJsonArray("dependencies");
            for (JsonElement dependency : dependencies) {
                addTreeNode(dependency.getAsJsonObject(), node);
            }
        }
    }

    /**
     * Adds the packages the requirement files name under rootNode, following "-r" and
     * "--requirement" includes relative to the including file. A package pinned with "==" gets
     * that version, any other gets none.
     */
    public DependencyGraph parseRequirementFile(List<File> requirementFiles, DependencyNode rootNode) {
        // Kept per call, so a file included twice, or an include cycle, is read only once.
        HashSet<String> read = new HashSet<>();
        for (File requirementFile : requirementFiles) {
            readRequirementFile(requirementFile, rootNode, read);
        }
        DependencyGraph graph = new DependencyGraph();
        graph.addToRootNodes(rootNode);
        return graph;
    }

    private void readRequirementFile(File requirementFile, DependencyNode rootNode, HashSet<String> read) {
        if (!read.add(requirementFile.getAbsolutePath())) {
            return;
        }
        visitedReqFilePaths.add(requirementFile.getAbsolutePath());
        for (String line : FileUtil.getFileContentAsStringArray(requirementFile)) {
            line = line.trim();
            // At most two parts, split on spaces or "=". Both "-r base.txt" and
            // "--requirement=base.txt" give the option and "base.txt".
            String[] option = line.split("[\\s=]+", 2);
            if ((option[0].equals("-r") || option[0].equals("--requirement")) && option.length == 2) {
                File included = new File(option[1]);
                // A relative include is resolved from the including file's folder, not the working
                // directory.
                readRequirementFile(included.isAbsolute() ? included : new File(requirementFile.getParentFile(), option[1]), rootNode, read);
                continue;
            }
            Matcher matcher = REQUIREMENT.matcher(line);
            if (matcher.find()) {
                String version = matcher.group(4) == null ? "" : matcher.group(4);
                rootNode.addDependencyNode(new DependencyNode(normalize(matcher.group(1)), "", version));
            }
        }
    }

    public HashSet<String> getVisitedReqFilePaths() {
        return visitedReqFilePaths;
    }

    private static String normalize(String name) {
        // "Foo__Bar.baz" gives "foo-bar-baz".
        return name.toLowerCase().replaceAll("[-_.]+", "-");
    }
}
