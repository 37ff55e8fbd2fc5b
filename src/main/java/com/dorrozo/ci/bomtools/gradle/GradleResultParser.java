/*
 * Turns Gradle text output into model objects: `dependencies` reports into a DependencyGraph and
 * `properties` or `projects` reports into a GradleRootProject. Tree parsing keeps its state in the
 * fields level and currentGraph, which every call resets, so one instance must not parse two
 * outputs at once. Each tree line is stripped of suffix markers, its depth is derived from
 * indentation, it is converted to a node, and DependencyGraph.processDependecy places it under the
 * right parent using a stack of parents.
 */
package com.dorrozo.ci.bomtools.gradle;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Constants;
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

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Every token is five characters and is rewritten to five spaces, so depth equals the count of
     * five-space runs: "+--- g:a:1" gets level 2 and "|    \--- g:a:1" gets level 3.
     */
    public static final List<String> GRADLE_INDENTATION_STRINGS = Arrays.asList("|    ", "\\--- ", "+--- ", "     ");
    /**
     * Markers removed from line ends before the depth is counted.
     */
    public static final List<String> GRADLE_SUFFIXES = Arrays.asList("(*)", "(c)", "(n)");

    /**
     * Written by calculateCurrentLevelAndCleanLine as a side effect and read afterwards by
     * parseGradleDependencyOutput.
     */
    private int level;
    private DependencyGraph currentGraph;

    public DependencyGraph parseGradleDependencyOutput(SBDProject project, ExecutableOutput output, String scope) {
        currentGraph = new DependencyGraph();
        DependencyNode currentNode = project;
        Stack<DependencyNode> dependencyParentStack = new Stack<>();
        // The scope node is both the graph root and the bottom of the parent stack, so top-level
        // entries attach to it.
        dependencyParentStack.push(currentNode);
        currentGraph.addToRootNodes(currentNode);
        boolean parsingProjectSection = false;
        level = 0;
        String stdout = output.getStandardOutput();
        for (String line : stdout.split(System.lineSeparator())) {
            logger.debug("Current line: {}", line);
            if (StringUtils.isBlank(line))
                continue;

            // Lines before a header starting with the scope name, such as "runtimeClasspath -
            // ...", are ignored; another such header reopens parsing.
            if (line.startsWith(scope)) {
                parsingProjectSection = true;
            } else if (parsingProjectSection && !line.contains("checking for updates") && !line.contains("Download")) {
                if (StringUtils.containsAny(line, "BUILD SUCCESSFUL", "No dependencies",
                        "(*) - dependencies omitted (listed previously)",
                        "A web-based, searchable dependency report is available by adding the --scan option.")) {
                    // ignore everything after lines similar to the following:
                    // BUILD SUCCESSFUL in 39s
                    // No dependencies
                    // (*) - dependencies omitted (listed previously)
                    // A web-based, searchable dependency report is available by adding the --scan option.
                    logger.info("{}: finish processing: {}", project.getName(), line);
                    break;
                }

                // a line starting with "(" ends the dependency tree section
                if (StringUtils.startsWith(line, "(")) {
                    // A legend line starting with "(" closes the section: the stack is emptied and
                    // later lines are ignored until another header.
                    dependencyParentStack.clear();
                    parsingProjectSection = false;
                    level = 0;
                } else {
                    // Saved first because the next call overwrites level with the current line's
                    // depth.
                    int previousLevel = level;
                    String cleanedLine = calculateCurrentLevelAndCleanLine(line);
                    DependencyNode dependency = convertTextToDependencyNode(cleanedLine, scope);
                    if (null == dependency) {
                        logger.debug("failed to convert to dependency node: {}, continue...", cleanedLine);
                    } else {
                        logger.debug("dependency: " + dependency.toString() + ", current level: " + level);
                        // processDependecy receives both depths and the stack so it can decide
                        // where the node goes relative to the previous line.
                        DependencyGraph.processDependecy(level, previousLevel, -1, dependency, currentGraph, dependencyParentStack);
                    }
                }
            }
        }
        return currentGraph;
    }

    /**
     * Reads the output as Java properties; any missing key raises an exception and the method
     * returns null, which makes the caller try `gradle projects`.
     */
    public GradleRootProject parseGradleProperties(ExecutableOutput output, String defaultName) {
        String stdout = output.getStandardOutput();
        // trying to parse standard output to get subprojects, rootproject name and version.
        try {
            Properties p = new Properties();
            p.load(new StringReader(stdout));
            logger.info("parseGradleProperties|rootProject: {}", p.getProperty("rootProject"));
            logger.info("subprojects: {}", p.getProperty("subprojects"));
            logger.info("version: {}", p.getProperty("version"));
            // Removes the "root project" prefix and every whitespace, '+' and quote character, so
            // "root project 'demo'" becomes "demo".
            String rootProjectString = p.getProperty("rootProject").replace("root project", "").replaceAll("[\\s+']", "").trim();
            String version = p.getProperty("version").trim();

            SBDProject rootProject = new SBDProject(rootProjectString, "", version);
            // "[project ':app', project ':lib']" becomes ":app,:lib" and splits into two names,
            // each given the root's version.
            String[] subProjectsString = p.getProperty("subprojects").replace("project '", "").replaceAll("[\\s+\\[\\]']", "").split(",");

            ArrayList<SBDProject> subProjects = new ArrayList<>();
            for (String subProject : subProjectsString) {
                if (null != subProject && !subProject.isEmpty()) {
                    subProjects.add(new SBDProject(subProject, "", version));
                }
            }
            return new GradleRootProject(rootProject, subProjects);
        } catch (Exception e) {
            logger.info("Warning, failed to extract gradle property for root project");
            logger.debug(ExceptionUtils.getStackTrace(e));
        }

        return null;
    }

    // more accurate one, could not get version info from this command, only project name
    public GradleRootProject parseGradleProjects(ExecutableOutput output, String defaultName) {
        String stdout = output.getStandardOutput();
        ArrayList<String> subProjectsStrings = new ArrayList<>();
        logger.info("parseGradleProjects|defaultName: {}, start to process...", defaultName);
        // trying to parse standard output to get subprojects and rootproject name.
        try {
            String rootProjectString = "";
            for (String line : stdout.split(System.lineSeparator())) {
                logger.debug("Current line: {}", line);
                if (StringUtils.isBlank(line))
                    continue;
                if (line.startsWith("Root project '")) {
                    rootProjectString = StringUtils.substringBetween(line, "'", "'");
                    logger.info("parseGradleProjects|rootProject: {}", rootProjectString);
                } else if (line.contains("--- Project '")) {
                    String subProjectsString = StringUtils.substringBetween(line, "'", "'");
                    logger.info("subprojects: {}", subProjectsString);
                    subProjectsStrings.add(subProjectsString);
                } else if (StringUtils.isBlank(line)) {
                    break;
                }
            }

            // This output carries no versions, so root and subprojects get empty versions.
            SBDProject rootProject = new SBDProject(rootProjectString, "", "");
            ArrayList<SBDProject> subProjects = new ArrayList<>();
            for (String subProject : subProjectsStrings) {
                if (null != subProject && !subProject.isEmpty()) {
                    subProjects.add(new SBDProject(subProject, "", ""));
                }
            }
            return new GradleRootProject(rootProject, subProjects);
        } catch (Exception e) {
            logger.info("Warning, failed to extract gradle projects for root project, use default name");
            logger.debug(ExceptionUtils.getStackTrace(e));
            // use default name, dir name
            SBDProject rootProject = new SBDProject(defaultName, "N.A.", "N.A.");
            ArrayList<SBDProject> subProjects = new ArrayList<>();
            return new GradleRootProject(rootProject, subProjects);
        }
    }

    public Set<Object> getAllKeys(Properties prop) {
        return prop.keySet();
    }

    public String getPropertyValue(String key, Properties prop) {
        return prop.getProperty(key);
    }

    /**
     * A well-formed line "g:a:1.0 -> 1.2" splits into three parts and yields group "g", artifact
     * "a" and version "1.2".
     */
    private DependencyNode convertTextToDependencyNode(String text, String scope) {
        String[] gradleParts = text.split(":");

        // convert weird gradle dependency to be best fit for existing structure
        if (gradleParts.length != 3 || text.startsWith("project ")) {

            if (StringUtils.contains(text.toLowerCase(), "project ")) {
                String artifact = StringUtils.remove(text, "project ");
                LibraryVersion libraryVersion = new LibraryVersion(artifact, "", "");
                return new DependencyNode(libraryVersion, scope);
            } else {
                DependencyNode dirtyDep = new DependencyNode(text);
                dirtyDep.setScope(scope);
                return dirtyDep;
            }
        }

        String group = gradleParts[0];
        String artifact = gradleParts[1];
        // The resolved version after the last " -> " wins over the requested one.
        String[] rawVersion = gradleParts[2].replace("(*)", "").trim().split(" -> ");
        String version = rawVersion[rawVersion.length - 1];
        // Each entry of the ignore list is removed case-insensitively from the version.
        for (String ignore : Constants.JAVA_IGNORE_LIST) {
            version = StringUtils.removeIgnoreCase(version, ignore).trim();
        }

        LibraryVersion libraryVersion = new LibraryVersion(artifact, version, group);
        return new DependencyNode(libraryVersion, scope);
    }

    /**
     * Also sets the level field; the returned text is trimmed so conversion sees only the
     * coordinate.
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
            cleanedLine = cleanedLine.replace(pattern, "     "); // Replace any pattern with an indentation string of choice
        }

        // After the above pre-processing, the level is the number of indentation strings found + 1
        level = StringUtils.countMatches(cleanedLine, "     ") + 1;
        logger.debug("\tcleanedLine: {}", cleanedLine);
        logger.debug("\tlevel: {}", level);
        return cleanedLine.trim();
    }
}
