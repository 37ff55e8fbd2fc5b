package com.dorrozo.ci.bomtools.yarn;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YarnParser {

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Order matters: each pattern is removed fully before the next one is tried.
     */
    public static final List<String> YARN_INDENTATION_STRINGS = Arrays.asList("\u2514\u2500 ", "\u251c\u2500 ", "\u2502  ", "   ");
    public static String COMMENT_PREFIX = "#";
    public static String VERSION_PREFIX = "version \"";
    public static String VERSION_SUFFIX = "\"";

    private int level;

    // Strips the tree-drawing characters from a yarn list output line,
    // counting each removed one as a level
    private String calculateCurrentLevelAndCleanLine(String line) {
        // Each tree-drawing string removed adds one level, so a line prefixed by one vertical bar
        // (or, under a last entry, three spaces) and one branch gives level 2.
        level = 0;
        String cleanedLine = line;
        for (String pattern : YARN_INDENTATION_STRINGS) {
            while (cleanedLine.contains(pattern)) {
                level++;
                cleanedLine = cleanedLine.replaceFirst(Pattern.quote(pattern), "");
            }
        }

        logger.debug("Line: " + line);
        logger.debug("level: " + level);

        return cleanedLine;
    }

    /**
     * Counts leading pairs of spaces: four spaces give level 2.
     */
    private static int getLockFileLineLevel(String line) {
        int level = 0;
        String tmpLine = line;
        while (tmpLine.startsWith("  ")) {
            tmpLine = tmpLine.replaceFirst("  ", "");
            level += 1;
        }
        return level;
    }

    /**
     * Maps each name@range from a level-0 headline to the version on the next level-1 version
     * line, e.g. "noms@~0.3.21" and "noms@~0.3.40" both to "0.3.40".
     */
    public static Map<String, String> getYarnLockResolvedVersionMap(List<String> yarnLockFileAsList) {
        Map<String, String> yarnLockResolvedVersions = new HashMap<>();

        List<String> nameVersions = new ArrayList<>();

        for (String line : yarnLockFileAsList) {
            if (StringUtils.isBlank(line) || line.trim().startsWith(COMMENT_PREFIX))
                continue;
            String trimmedLine = line.trim();
            int level = getLockFileLineLevel(line);

            //@babel/core@7.9.0, \"@babel/core@^7.0.0\", \"@babel/core@^7.1.0\", \"@babel/core@^7.6.0\", \"@babel/core@^7.9.6\":
            if (level == 0) nameVersions.addAll(getNameVersionsFromLine(line));
            // "  version "7.14.3""
            else if (level == 1 && trimmedLine.startsWith(VERSION_PREFIX)) {
                String resolvedVersion = trimmedLine.substring(VERSION_PREFIX.length(), trimmedLine.lastIndexOf(VERSION_SUFFIX));
                nameVersions.stream().forEach((String fuzzyId) -> {
                    yarnLockResolvedVersions.put(fuzzyId, resolvedVersion);
                });
                nameVersions.clear();
            }
        }

        return yarnLockResolvedVersions;
    }

    public static Map<String, LibraryVersion> getYarnLockResolvedVersionKeyValuePair(List<String> yarnLockFileAsList) {
        Map<String, LibraryVersion> yarnLockResolvedVersions = new HashMap<>();
        boolean inLibrarySecion = false;
        Map<String, String> keylibMappings = new HashMap<>();

        for (String line : yarnLockFileAsList) {
            // Runs before the comment and blank checks, so a version line maps every key gathered
            // for the current headline, including the raw headline line.
            if (inLibrarySecion && line.trim().startsWith(VERSION_PREFIX)) {
                String libraryVersion = line.trim()
                        .replace("version ", "")
                        .replace("\"", "");
                // found, put to the map
                for (Map.Entry<String, String> rawlibKey : keylibMappings.entrySet()) {
                    String key = rawlibKey.getKey();
                    String cleanLibName = rawlibKey.getValue();
                    LibraryVersion libraryWithVersion = new LibraryVersion(cleanLibName, libraryVersion);
                    yarnLockResolvedVersions.put(key, libraryWithVersion);
                }
            }

            if (line.trim().startsWith(COMMENT_PREFIX)) {
                inLibrarySecion = false;
                continue;
            }
            if (StringUtils.isBlank(line)) {
                // Only a blank line drops the gathered keys; a comment line just ends the section.
                inLibrarySecion = false;
                keylibMappings.clear();
                continue;
            }

            // library is identified by a unique key, this can be composed of one or many library-conditions
            // escape those first/last "-symbols to get clean library name and version
            // ie: "niceties@^1.0.0":  -> niceties "^1.0.0"
            // "noms@~0.3.21", "noms@~0.3.40":
            if (!inLibrarySecion && line.contains("@")){
                // a key may list several conditions separated by commas
                String[] rawlibKeys = line.split(",");
                String cleanLibName = "";
                for (String rawlibKey : rawlibKeys) {
                    String cleanedLibKey = rawlibKey
                            .trim()
                            .replace("\"", "")
                            .replace(":", "");
                    // last index of @ is the beginning of splitting
                    int versionIndex = cleanedLibKey.lastIndexOf("@");
                    // Splitting at the last "@" keeps a scope prefix in the name:
                    // "@babel/core@^7.9.0" gives name "@babel/core" and condition "^7.9.0".
                    String processedLibName = cleanedLibKey.substring(0, versionIndex);
                    cleanLibName = processedLibName;
                    String libCondition = "\"" + cleanedLibKey.substring(versionIndex+1) + "\"";

                    // Scoped names stay quoted so the key matches the lock file's dependency
                    // lines, e.g. "@babel/core" "^7.9.0".
                    if (processedLibName.contains("@")){
                        processedLibName = "\"" + processedLibName + "\"";
                    }

                    String processedLibkey = processedLibName + " " + libCondition;
                    keylibMappings.put(processedLibkey, cleanLibName);
                }
                // The whole untrimmed headline is also a key so parseYarnProjectByLockFile can
                // look it up directly.
                keylibMappings.put(line, cleanLibName);
                // start searching
                inLibrarySecion = true;
            }
        }

        return yarnLockResolvedVersions;
    }

    // value is in format: "@portertech/aws-assume-role@^0.2.0":
    private static List<String> getNameVersionsFromLine(String nameVersionsLine) {
        String[] lines = nameVersionsLine.split(",");

        return Arrays.stream(lines).map(line -> line
                .trim()
                .replaceAll("\"", "")
                .replaceAll(":", "")).collect(Collectors.toList());
    }

    public static DependencyNode parseDependencyFromLine(String cleanedLine, Map<String, String> yarnLockVersionMap) {
        // TODO: some names have  @ prefix & version prefix, some only name, sometimes both
        // @address-cell@1.0.6 or value-search@1.2.3 etc.
        // the scheme is not very clear, re-check/test details
        // "idb" found as "^3.0.1" in the lock file :)
        // ╎     ⎷ idb@3.0.1
        // ⎷ @idb@3.0.1
        String fuzzyNameVersionString = cleanedLine.trim();
        String cleanedFuzzyNameVersionString = fuzzyNameVersionString;
        String scopePrefix = "";

        // A leading "@" is dropped before splitting so the scope marker is not taken as the
        // separator, and put back on the name; the lookup below uses the untrimmed form.
        if (fuzzyNameVersionString.startsWith("@")) {
            cleanedFuzzyNameVersionString = fuzzyNameVersionString.substring(1);
            scopePrefix = "@";
        }

        String[] nameVersionArray = cleanedFuzzyNameVersionString.split("@");
        // Throws ArrayIndexOutOfBoundsException when the line has no "@" after the optional
        // leading one is dropped; parseYarnProject catches it and returns null.
        LibraryVersion nameVersion = new LibraryVersion(scopePrefix + nameVersionArray[0],
                nameVersionArray[1]);
        // Check if value present in yarnLockVersionMap, then replace the version with the resolved one
        String resolvedVersion = yarnLockVersionMap.get(fuzzyNameVersionString);
        if (resolvedVersion != null) {
            nameVersion.setVersion(resolvedVersion);
        }
        return new DependencyNode(nameVersion);
    }

    public DependencyGraph parseYarnProject(File yarnLockFile, String output, DependencyNode rootNode) {
        try {
            List<String> yarnLockText = Files.readAllLines(yarnLockFile.toPath(), StandardCharsets.UTF_8);
            List<String> yarnListAsList = Arrays.asList(output.split(System.lineSeparator()));

            DependencyGraph currentGraph = new DependencyGraph();

            Stack<DependencyNode> dependencyParentStack = new Stack<>();

            Map<String, String> yarnLockVersionMap = getYarnLockResolvedVersionMap(yarnLockText);

            for (String line : yarnListAsList) {
                String lowerCaseLine = line.toLowerCase().trim();

                // Ignore lines not containing dependency strings
                if (!lowerCaseLine.contains("@") || lowerCaseLine.startsWith("yarn list")
                        || lowerCaseLine.startsWith("done in") || lowerCaseLine.startsWith("warning")) {
                    continue;
                }
                // Keeps the level of the previous line before the call below overwrites the shared
                // level field; processDependecy needs both to find the parent.
                int previousLevel = level;
                String cleanedLine = calculateCurrentLevelAndCleanLine(line);
                DependencyNode dependency = parseDependencyFromLine(cleanedLine, yarnLockVersionMap);
                // skip lines that yield no dependency
                if (null == dependency) {
                    continue;
                }
                DependencyGraph.processDependecy(level, previousLevel, 1,
                    dependency, currentGraph, dependencyParentStack);
            }
            // Associates the new dependency graph's children to the rootNode
            DependencyGraph finalGraph = new DependencyGraph();
            finalGraph.addToRootNodes(rootNode);
            rootNode.addGraphToNode(currentGraph);
            return finalGraph;
        } catch (Exception e) {
            logger.error("error parseYarnProject: \n{}", ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    public DependencyGraph parseYarnProjectByLockFile(File yarnLockFile, DependencyNode rootNode) {
        DependencyGraph currentGraph = new DependencyGraph();
        List<String> yarnLockText = null;

        try {
            yarnLockText = Files.readAllLines(yarnLockFile.toPath(), StandardCharsets.UTF_8);

            Map<String, LibraryVersion> yarnLockVersionMap = getYarnLockResolvedVersionKeyValuePair(yarnLockText);

            DependencyNode parentDependencyNode = null;
            boolean inLibrarySecion = false;
            boolean inDependencySection = false;
            int i = 0;
            for (String line : yarnLockText) {
                // The counter runs ahead of the loop, so this matches only the final line, which
                // flushes the pending node when the file ends without a trailing blank line.
                if (i++ == yarnLockText.size() -1 && !StringUtils.isBlank(line)) {
                    // last line, append the last dependency to the root node
                    if (parentDependencyNode != null){
                        rootNode.addDependencyNode(parentDependencyNode);
                    }
                }

                if (line.trim().startsWith(COMMENT_PREFIX)) {
                    inLibrarySecion = false;
                    inDependencySection = false;
                    continue;
                }

                // a new block started
                if (StringUtils.isBlank(line)) {
                    // A blank line closes a block; the node is added only when a headline started
                    // one, so repeated blank lines add nothing.
                    if (inLibrarySecion){
                        // a complete lib-section found, store the result
                        rootNode.addDependencyNode(parentDependencyNode);
                    }

                    inLibrarySecion = false;
                    inDependencySection = false;
                    parentDependencyNode = null;
                    continue;
                }

                // start dependency-section inside a lib-section
                if (inLibrarySecion && !inDependencySection && line.trim().startsWith("dependencies")){
                    inDependencySection = true;
                    continue;
                }

                // optionalDependencies start or continue the dependency-section
                if (inLibrarySecion && line.trim().startsWith("optionalDependencies")){
                    inDependencySection = true;
                    continue;
                }

                // found library
                // plugin-transform-object-rest-spread@^7.2.0 --> headline
                if (!inLibrarySecion && line.contains("@")){
                    // all library is already in the lock file keys
                    LibraryVersion libraryVersion = yarnLockVersionMap.get(line);
                    logger.debug("parseYarnProjectByLockFile|parentDependencyNode: " + libraryVersion.toString());
                    parentDependencyNode = new DependencyNode(libraryVersion);

                    inLibrarySecion = true;
                }

                // only if we have a parentNode
                if (inLibrarySecion && inDependencySection && parentDependencyNode != null){
                    // Dependency lines such as   noms "~0.3.21" are looked up trimmed, matching
                    // the keys built from headline conditions with scoped names quoted.
                    LibraryVersion libraryVersion = yarnLockVersionMap.get(line.trim());
                    if (libraryVersion == null) {
                        logger.info("parseYarnProjectByLockFile|parentDependencyNode|cannot find dependency for: " + line.trim());
                        continue;
                    }

                    logger.debug("parseYarnProjectByLockFile|parentDependencyNode: " + libraryVersion.toString());
                    parentDependencyNode.addDependencyNode(new DependencyNode(libraryVersion));
                }
            }
        } catch (IOException e) {
            logger.error("error parseYarnProjectByLockFile IOException: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        }catch (NullPointerException e) {
            logger.error("error parseYarnProjectByLockFile NullPointerException: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        }

        logger.info("parseYarnProjectByLockFile finished");
        // Associates the new dependency graph's children to the rootNode
        DependencyGraph finalGraph = new DependencyGraph();
        finalGraph.addToRootNodes(rootNode);
        rootNode.addGraphToNode(currentGraph);

        return finalGraph;
    }
}
