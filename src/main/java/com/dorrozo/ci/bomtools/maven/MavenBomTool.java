/*
 * Chooses between running Maven and reading the pom files directly, and isApplicable must run
 * first to fill pomFiles. extract tries runDependencyTree, which has mvn write its tree to a
 * temporary file that parseDependencyTree turns into a graph. If that yields null or too small a
 * graph, extract falls back to parsePom for every pom. parsePom reads the XML with DOM, walking
 * only direct children, and resolves ${...} values from that pom's own properties. No other pom
 * file is opened.
 */
package com.dorrozo.ci.bomtools.maven;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.utils.FileUtil;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maven projects: the tree "mvn dependency:tree" prints for the shallowest pom.xml, or, in airgap
 * mode, without mvn, or when mvn fails or gives nothing, the dependencies each pom.xml declares.
 */
public class MavenBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Maven";
    private static final String language = "Java";
    public static final String POM_FILE_NAME = "pom.xml";
    public static final String MVN_EXE_NAME = "mvn";
    /**
     * Matches a ${name} reference and captures the name.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Replaced by isApplicable with the files it finds.
     */
    private List<File> pomFiles = new ArrayList<>();

    public MavenBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        pomFiles = FileUtil.findFilesToDepth(environment.getDirectory(), POM_FILE_NAME, environment.getDepth());
        pomFiles.forEach(this::addCharacteristicFile);
        return !pomFiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        // Checks only whether mvn can be found; pomFiles is not consulted.
        return ExecutableUtil.isExecutableExist(MVN_EXE_NAME);
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = null;
        if (!environment.isAirgap() && isExtractable()) {
            // Only the first pom found is run, in its own directory. With appendOutput, the trees
            // of all modules in that build go into one file.
            result = runDependencyTree(pomFiles.get(0).getParentFile());
        }
        // The fallback also replaces a graph from a successful mvn run whose dependency count is
        // below two. Each pom then becomes its own root, and a pom that fails to parse is logged
        // and left out.
        if (result == null || result.getDependenciesCount() < 2) {
            logger.info("Failed to get dependencies, try airgap mode now...");
            setRunning_mode("airgap");
            result = new DependencyGraph();
            for (File pom : pomFiles) {
                try {
                    result.addToRootNodes(parsePom(pom));
                } catch (Exception e) {
                    logger.warn("skipping {}: {}", pom, ExceptionUtils.getRootCauseMessage(e));
                }
            }
        }
        return result;
    }

    private DependencyGraph runDependencyTree(File projectDir) {
        File treeFile = null;
        try {
            // The tree goes to a temporary file rather than to standard output, which -q keeps
            // quiet. The finally block deletes the file on every path.
            treeFile = File.createTempFile("dependency-tree", ".txt");
            List<String> cmds = List.of(ExecutableUtil.getExecutablePath(MVN_EXE_NAME, true, null), "-B", "-q", "dependency:tree",
                    "-DoutputFile=" + treeFile.getAbsolutePath(), "-DappendOutput=true");
            ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, projectDir);
            if (!output.getErrorOutput().isEmpty()) {
                logger.debug("mvn error output: {}", output.getErrorOutput());
            }
            // Error output alone is not a failure. Only a non-zero exit code returns null, which
            // sends extract to the fallback.
            if (output.getExitCode() != 0) {
                logger.warn("mvn dependency:tree failed: {}", output.getStandardOutput());
                return null;
            }
            return parseDependencyTree(Files.readAllLines(treeFile.toPath()));
        } catch (IOException e) {
            logger.warn("mvn dependency:tree failed: {}", e.getMessage());
            return null;
        } finally {
            if (treeFile != null) {
                treeFile.delete();
            }
        }
    }

    /**
     * Reads the text tree of dependency:tree: a module line "group:artifact:packaging:version",
     * then "+- group:artifact:type[:classifier]:version:scope" lines, three characters a level.
     */
    private static DependencyGraph parseDependencyTree(List<String> lines) {
        DependencyGraph graph = new DependencyGraph();
        Stack<DependencyNode> parents = new Stack<>();
        int previousLevel = 0;
        for (String line : lines) {
            // The tree prefix is made of spaces, pipes, plus, minus and backslash, and lines with
            // nothing else are skipped.
            int start = StringUtils.indexOfAnyBut(line, " |+-\\");
            if (start < 0) {
                continue;
            }
            String[] parts = line.substring(start).trim().split(":");
            // Lines with fewer than four colon parts are not read as coordinates.
            if (parts.length < 4) {
                continue;
            }
            // Each level is indented three characters. "+- junit:junit:jar:4.13:test" starts at 3,
            // so it is level 1 with version 4.13 and scope test. "|  \- a:b:jar:tests:1.0:compile"
            // starts at 6, so it is level 2. Its six parts mark a classifier, so the version is
            // part 4, which is 1.0.
            int level = start / 3;
            DependencyNode node;
            if (level == 0) {
                // A level-0 line is a module, read as group, artifact, packaging and version.
                node = new SBDProject(new LibraryVersion(parts[1], parts[3], parts[0]));
            } else {
                boolean hasClassifier = parts.length > 5;
                node = new DependencyNode(new LibraryVersion(parts[1], parts[hasClassifier ? 4 : 3], parts[0]),
                        parts.length > 4 ? parts[parts.length - 1].replaceAll("\\s.*", "") : "");
            }
            // parents and previousLevel carry state from line to line. processDependecy receives
            // this line's level and the previous one's to place the node in the graph.
            DependencyGraph.processDependecy(level, previousLevel, 0, node, graph, parents);
            previousLevel = level;
        }
        return graph;
    }

    /**
     * The project of one pom.xml with the dependencies it declares, outside dependencyManagement
     * and plugins. ${...} properties of the pom are filled in; a version the pom leaves out is
     * taken from its own dependencyManagement, else left empty. The scope defaults to "compile".
     */
    private static DependencyNode parsePom(File pom) throws Exception {
        Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom).getDocumentElement();
        Element parent = child(project, "parent");
        Map<String, String> properties = new HashMap<>();
        // The groupId and version fall back to the parent element's values when the pom leaves
        // them out.
        properties.put("project.groupId", firstNonEmpty(text(project, "groupId"), text(parent, "groupId")));
        properties.put("project.version", firstNonEmpty(text(project, "version"), text(parent, "version")));
        Element propertiesElement = child(project, "properties");
        // Each child of properties is stored under its tag name. With no properties element,
        // children returns an empty list.
        for (Element property : children(propertiesElement, null)) {
            properties.put(property.getTagName(), property.getTextContent().trim());
        }
        Map<String, String> managedVersions = new HashMap<>();
        // Keys use the raw groupId and artifactId text, as does the lookup below, so a ${...}
        // coordinate matches only when it is written the same way in both places.
        for (Element dependency : children(child(child(project, "dependencyManagement"), "dependencies"), "dependency")) {
            managedVersions.put(text(dependency, "groupId") + ":" + text(dependency, "artifactId"), text(dependency, "version"));
        }
        // The artifactId is used as written, while the version and group are filled from
        // properties.
        DependencyNode root = new SBDProject(new LibraryVersion(text(project, "artifactId"),
                fill(properties.get("project.version"), properties), fill(properties.get("project.groupId"), properties)));
        // Only direct children of project are walked, so dependencies inside dependencyManagement,
        // build plugins or profiles are not taken.
        for (Element dependency : children(child(project, "dependencies"), "dependency")) {
            String group = fill(text(dependency, "groupId"), properties);
            String artifact = fill(text(dependency, "artifactId"), properties);
            // Whichever version is chosen is filled from properties only when the node is built.
            String version = firstNonEmpty(text(dependency, "version"), managedVersions.get(text(dependency, "groupId") + ":" + text(dependency, "artifactId")));
            String scope = firstNonEmpty(text(dependency, "scope"), "compile");
            root.addDependencyNode(new DependencyNode(new LibraryVersion(artifact, fill(version, properties), group), scope));
        }
        return root;
    }

    /**
     * Replaces each ${name} with its property in one pass. An unknown name stays as written, and a
     * value holding another ${...} is not expanded again. quoteReplacement keeps $ and backslash
     * in values literal. With junit.version set to 4.13, "${junit.version}" gives 4.13, and a null
     * value gives an empty string.
     */
    private static String fill(String value, Map<String, String> properties) {
        Matcher matcher = PROPERTY.matcher(StringUtils.defaultString(value));
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(properties.getOrDefault(matcher.group(1), matcher.group())));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String firstNonEmpty(String value, String fallback) {
        // An empty or null value gives the fallback, and a null fallback gives an empty string.
        return StringUtils.isNotEmpty(value) ? value : StringUtils.defaultString(fallback);
    }

    /**
     * Walks only direct children, not descendants. A null parent gives an empty list, which lets
     * child and text chain over missing elements, and a null tag takes every element child.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                    children.add((Element) node);
                }
            }
        }
        return children;
    }

    /**
     * Returns the first matching direct child, or null when there is none.
     */
    private static Element child(Element parent, String tag) {
        List<Element> children = children(parent, tag);
        return children.isEmpty() ? null : children.get(0);
    }

    private static String text(Element parent, String tag) {
        Element child = child(parent, tag);
        // An absent element gives an empty string, never null.
        return child == null ? "" : child.getTextContent().trim();
    }
}
