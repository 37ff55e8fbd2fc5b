/*
 * Parses the text output of Gradle's "properties" and "dependencies" tasks.
 * parseGradleDependencyOutput waits for the header line of the chosen configuration. It strips
 * each tree line's markers, computes its depth, converts it to a DependencyNode, and passes the
 * current and previous depth with a parent stack to DependencyGraph.processDependecy.
 * parseGradleProperties reads the "properties" output as java.util.Properties to get the root
 * name, version and subproject names. level and currentGraph are instance fields overwritten on
 * every call, so calls on one instance must not overlap.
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

	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * After every one of these is replaced by four spaces, depth is the number of four-space runs:
	 * "|    +--- a:b:1.0" becomes eight spaces plus text, which is level 2.
	 */
	public static final List<String> GRADLE_INDENTATION_STRINGS = Arrays.asList("|    ", "\\--- ", "+--- ", "    ");
	/**
	 * Trailing Gradle markers removed before the depth and coordinates are read.
	 */
	public static final List<String> GRADLE_SUFFIXES = Arrays.asList("(*)", "(c)", "(n)");
	
	/**
	 * Depth of the line just cleaned; it is set by calculateCurrentLevelAndCleanLine and compared
	 * with the previous line's depth.
	 */
	private int level;
	private DependencyGraph currentGraph;

	public DependencyGraph parseGradleDependencyOutput(SBDProject project, ExecutableOutput output, String scope) {
		currentGraph = new DependencyGraph();

		DependencyNode currentNode = project;
		
		Stack<DependencyNode> dependencyParentStack = new Stack<>();
		// The project sits at the bottom of the parent stack, so level-1 lines become its direct
		// children.
		dependencyParentStack.push(currentNode);

		currentGraph.addToRootNodes(currentNode);

		boolean parsingProjectSection = false;
		level = 0;
		String stdout = output.getStandardOutput();
		for (String line : stdout.split(System.lineSeparator())) {
			logger.debug("Current line: {}", line);
			if (StringUtils.isBlank(line)) {
				continue;
			}

			// A header such as "default - ..." starts the tree; lines before it are ignored.
			if (line.startsWith(scope + " - ")) {
				parsingProjectSection = true;
			} else if (parsingProjectSection && !line.contains("checking for updates")) {
				// Any of these lines ends parsing of the whole output, not just the section.
				if (StringUtils.containsAny(line, "BUILD SUCCESSFUL", "No dependencies",
						"A web-based, searchable dependency report is available by adding the --scan option.")) {
					logger.info("{}: finish processing: {}", project.getName(), line);
					break;
				}

				// A line opening with "(" ends the tree, and the stack and level are reset until
				// another header line appears.
				if (StringUtils.startsWith(line, "(")) {
					dependencyParentStack.clear();
					parsingProjectSection = false;
					level = 0;
					continue;
				}

				// Captured before the call below overwrites level with the new line's depth.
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

	public GradleRootProject parseGradleProperties(ExecutableOutput output, String defaultName) {
		String stdout = output.getStandardOutput();
		try {
			Properties p = new Properties();
			p.load(new StringReader(stdout));
			logger.info("subprojects: {}", p.getProperty("subprojects"));
			logger.info("rootProject: {}", p.getProperty("rootProject"));
			logger.info("version: {}", p.getProperty("version"));
			// "root project 'demo'" becomes "demo", since the character class strips whitespace,
			// plus signs and quotes.
			String rootProjectString = p.getProperty("rootProject").replace("root project", "").replaceAll("[\\s+']", "").trim();
			// A missing rootProject, version or subprojects key makes getProperty return null; the
			// call on it then throws, and the catch branch runs.
			String version = p.getProperty("version").trim();
			SBDProject rootProject = new SBDProject(rootProjectString, "", version);
			// "[project ':a', project ':b:c']" becomes ["a","b:c"]; an empty "[]" gives one empty
			// string, which is skipped.
			String[] subProjectsString = p.getProperty("subprojects").replace("project ':", "").replaceAll("[\\s+\\[\\]']", "").split(",");
			ArrayList<SBDProject> subProjects = new ArrayList<SBDProject>();
			for (String subProject : subProjectsString) {
				if (null == subProject || subProject.isEmpty()) {
					continue;
				}
				// Every subproject is given the root project's version.
				subProjects.add(new SBDProject(subProject,"", version));
			}
			return new GradleRootProject(rootProject, subProjects);
		} catch (Exception e) {
			logger.info("Warning, failed to extract gradle property for root project, use default name");
			logger.debug(ExceptionUtils.getStackTrace(e));
			// The fallback root carries "N.A." for its version and has no subprojects.
			SBDProject rootProject = new SBDProject(defaultName, "N.A.", "N.A.");
			ArrayList<SBDProject> subProjects = new ArrayList<SBDProject>();
			return new GradleRootProject(rootProject, subProjects);
		}
		
	}

	public Set<Object> getAllKeys(Properties prop) {
		Set<Object> keys = prop.keySet();
		return keys;
	}

	public String getPropertyValue(String key, Properties prop) {
		return prop.getProperty(key);
	}

	/**
	 * Exactly three colon-separated parts are read as group, artifact and version. A line with a
	 * different count, or one starting with "project ", becomes a project node or a raw-text node.
	 */
	private DependencyNode convertTextToDependencyNode(String text, String scope) {
		String[] gradleParts = text.split(":");

		if (gradleParts.length != 3 || text.startsWith("project ")) {
			if (StringUtils.contains(text.toLowerCase(),"project ")) {
				// "project :lib" splits into two parts and becomes an artifact named ":lib" with
				// empty version and group.
				String artifact = StringUtils.remove(text, "project ");
				LibraryVersion libraryVersion = new LibraryVersion(artifact, "", "");
				return new DependencyNode(libraryVersion, scope);
			}

			DependencyNode dirtyDep = new DependencyNode(text);
			dirtyDep.setScope(scope);
			return dirtyDep;
		}

		String group = gradleParts[0];
		String artifact = gradleParts[1];
		// "1.0 -> 1.2" splits into ["1.0", "1.2"], and the last entry, the resolved version, is
		// kept.
		String[] rawVersion = gradleParts[2].replace("(*)","").trim().split(" -> ");
		String version = rawVersion[rawVersion.length - 1];

		LibraryVersion libraryVersion = new LibraryVersion(artifact, version, group);
		return new DependencyNode(libraryVersion, scope);
	}

	private String calculateCurrentLevelAndCleanLine(String line) {
		String cleanedLine = line;
		this.level = 0;
		for (String suffix : GRADLE_SUFFIXES) {
			if (StringUtils.endsWith(cleanedLine, suffix)) {
				cleanedLine = StringUtils.removeEnd(cleanedLine, suffix);
			}
		}
		// Removing the suffix from "a:b:1.0 (*)" leaves a trailing space, which is stripped here
		// so that trim and the split below see clean text.
		cleanedLine = StringUtils.stripEnd(cleanedLine, null);

		for (String pattern : GRADLE_INDENTATION_STRINGS) {
			cleanedLine = cleanedLine.replace(pattern, "    ");
		}


		// The trimmed text is returned, and this count is stored as the line's depth.
		this.level = StringUtils.countMatches(cleanedLine, "    ");
		logger.debug("\tcleanedLine: {}", cleanedLine);
		logger.debug("\tlevel: {}", level);
		return cleanedLine.trim();
	}



}
