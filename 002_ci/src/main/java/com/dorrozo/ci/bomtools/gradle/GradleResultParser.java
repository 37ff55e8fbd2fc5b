/*
 * Turns the text output of Gradle's dependencies and properties tasks into model objects.
 * parseGradleDependencyOutput walks one configuration's tree line by line:
 * calculateCurrentLevelAndCleanLine strips the tree drawing and stores the depth in the level
 * field, convertTextToDependencyNode turns the remaining text into a node, and
 * DependencyGraph.processDependecy attaches it using the current depth, the previous depth and a
 * stack of parents. parseGradleProperties reads the root project name, version and subproject
 * names. level and currentGraph are instance state that each dependency parse resets.
 */
package com.dorrozo.ci.bomtools.gradle;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GradleResultParser {
    private final Logger logger = LogManager.getLogger(this.getClass());
    /**
     * Every marker is five characters wide, the same as the replacement block, so each tree column
     * counts as one block.
     */
    public static final List<String> GRADLE_INDENTATION_STRINGS = Arrays.asList("|    ", "\\--- ", "+--- ", "     ");
    /**
     * Trailing markers stripped before coordinates are read; each is removed at most once, checked
     * in this order.
     */
    public static final List<String> GRADLE_SUFFIXES = Arrays.asList("(*)", "(c)", "(n)");
    private int level;
    private DependencyGraph currentGraph;

    /**
     * Returns a graph whose only root is the passed node, holding the tree found under the scope's
     * header line; every line before that header is ignored.
     */
    public DependencyGraph parseGradleDependencyOutput(SBDProject project, ExecutableOutput output, String scope) {
        currentGraph = new DependencyGraph();
        DependencyNode currentNode = project;
        Stack<DependencyNode> dependencyParentStack = new Stack<>();

        dependencyParentStack.push(currentNode);
        currentGraph.addToRootNodes(currentNode);
        boolean parsingProjectSection = false;
        level = 0;
        String stdout = output.getStandardOutput();
        for (String line : stdout.split(System.lineSeparator())) {

            logger.debug("Current line: {}", line);
            if (StringUtils.isBlank(line)) {
                continue;
            } else if (line.startsWith(scope)) {
                parsingProjectSection = true;
            } else if (parsingProjectSection) {
                if (line.contains("checking for updates") || line.contains("Download")) {
                    continue;
                }
                // Any of these footer texts ends the parse; nothing after them is read.
                if (StringUtils.containsAny(line, "BUILD SUCCESSFUL",
                        "No Dependencies",
                        "(*) - dependencies omitted (listed previously)",
                        "A web-based, searchable dependency report is available by adding the --scan option."
                )) {
                    logger.info("{}: finish processing: {}", project.getName(), line);
                    break;
                }
                // A line starting with '(' closes the section; tree lines are read again only
                // after another header line for the scope, and the parent stack starts empty.
                if (StringUtils.startsWith(line, "(")) {
                    dependencyParentStack.clear();
                    parsingProjectSection = false;
                    level = 0;
                    continue;
                }

                // level still holds the previous line's depth here; the next call overwrites it.
                int previousLevel = level;
                String cleanedLine = calculateCurrentLevelAndCleanLine(line);
                DependencyNode dependency = convertTextToDependencyNode(cleanedLine, scope);
                if (null == dependency) {
                    logger.debug("failed to convert to dependency node: {}, continue...", cleanedLine);
                    continue;
                }
                logger.debug("dependency: " + dependency.toString() + ", current level: " + level);
                DependencyGraph.processDependecy(level, previousLevel, -1, dependency, currentGraph, dependencyParentStack);
            }
        }

        return currentGraph;
    }

    /**
     * Reads "key: value" lines with java.util.Properties. Any failure, including a missing
     * rootProject, subprojects or version key, lands in the catch and yields a root named
     * defaultName with no subprojects.
     */
    public GradleRootProject parseGradleProperties(ExecutableOutput output, String defaultName){
        String stdout = output.getStandardOutput();
        try {
            Properties p = new Properties();
            p.load(new StringReader(stdout));
            logger.info("subprojects: {}", p.getProperty("subprojects"));
            logger.info("rootProject: {}", p.getProperty("rootProject"));
            logger.info("version: {}", p.getProperty("version"));
            // Example: "root project 'demo'" loses "root project", then whitespace, plus signs and
            // quotes, leaving "demo".
            String rootProjectString = p.getProperty("rootProject").replace("root project", "").replaceAll("[\\s+']", "").trim();
            String version = p.getProperty("version").trim();
            SBDProject rootProject = new SBDProject(rootProjectString, "", version);
            // For example, "[project ':a', project ':b:c']" becomes ["a", "b:c"]. An empty list "[]"
            // yields one empty string, which is then skipped.
            String[] subProjectsString = p.getProperty("subprojects").replace("project ':", "").replaceAll("[\\s+\\[\\]']", "").split(",");
            ArrayList<SBDProject> subProjects = new ArrayList<>();
            for (String subProject : subProjectsString) {
                if (null == subProject || subProject.isEmpty()) {
                    continue;
                }
                // Subprojects take the root project's version.
                subProjects.add(new SBDProject(subProject, "", version));
            }
            return new GradleRootProject(rootProject, subProjects);
        } catch (Exception e) {
            logger.info("Warning, failed to extract gradle property for root project, use default name");
            logger.debug(ExceptionUtils.getStackTrace(e));
            
            SBDProject rootProject = new SBDProject(defaultName, "N.A.","N.A.");
            ArrayList<SBDProject> subProjects = new ArrayList<>();
            
            return new GradleRootProject(rootProject, subProjects);
        }
    }

    /**
     * Returns the key set of prop itself, a view backed by the Properties object.
     */
    public Set<Object> getAllKeys(Properties prop){
        Set<Object> keys = prop.keySet();
        return keys;
    }

    public String getPropertyValue(String key, Properties prop){
        return prop.getProperty(key);
    }



    /**
     * Three colon-separated parts become group, artifact and version. Example: "org.a:b:1.0 ->
     * 1.2" splits into org.a, b and "1.0 -> 1.2", and the version after the last arrow, 1.2, is
     * kept. Project lines keep the text after "project " as the artifact with empty version and
     * group; any other shape, such as "org.a:b -> 1.2", becomes a node built from the raw text.
     */
    private DependencyNode convertTextToDependencyNode(String text, String scope) {
        String[] gradleParts = text.split(":");
        // if it is 'project' instead of 'group:library:version'
        if (gradleParts.length != 3 || text.startsWith("project ")) {
            if(StringUtils.contains(text.toLowerCase(),"project ")){
                // sub-projects are printed as 'project <name>'
                String artifact = StringUtils.remove(text,"project ");
                LibraryVersion libraryVersion = new LibraryVersion(artifact, "", "");
                return new DependencyNode(libraryVersion, scope);
            }

            DependencyNode dirtyDep = new DependencyNode(text);
            dirtyDep.setScope(scope);
            return dirtyDep;
        } else {
            String group = gradleParts[0];
            String artifact = gradleParts[1];
            String[] rawVersion = gradleParts[2].replace("(*)", "").trim().split(" -> ");
            String version = rawVersion[rawVersion.length - 1];

            // A " failed" marker in any letter case is removed from the version.
            version = StringUtils.removeIgnoreCase(version, " failed").trim();
            LibraryVersion libraryVersion = new LibraryVersion(artifact, version, group);
            return new DependencyNode(libraryVersion, scope);
        }
    }

    /**
     * Sets level as a side effect and returns the dependency text without tree marks. Example: "|
     * +--- org.a:b:1.0 (*)" loses "(*)", both tree marks become blocks, the ten leading spaces
     * hold two blocks, so level is 3 and the result is "org.a:b:1.0".
     */
    private String calculateCurrentLevelAndCleanLine(String line) {
        level = 0;

        String cleanedLine = line;

        for (String suffix : GRADLE_SUFFIXES) {
            if (StringUtils.endsWith(cleanedLine, suffix)) {
                cleanedLine = StringUtils.removeEnd(cleanedLine, suffix);
            }
        }

        for (String pattern : GRADLE_INDENTATION_STRINGS) {
            cleanedLine = cleanedLine.replace(pattern, "     ");
        }
        // the level is the number of indentation blocks plus one
        level = StringUtils.countMatches(cleanedLine, "     ") + 1;
        logger.debug("\tcleanedLine: {}", cleanedLine);
        logger.debug("\tlevel: {}", level);
        return cleanedLine.trim();
    }

}
