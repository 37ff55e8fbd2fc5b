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
    public static final List<String> YARN_INDENTATION_STRINGS = Arrays.asList(new String[]{"└─ ", "├─ ", "│  ", "   "});
    public static String COMMENT_PREFIX = "#";
    public static String VERSION_PREFIX = "version \"";
    public static String VERSION_SUFFIX = "\"";
    private int level;

    /**
     * Counts one level per indentation glyph removed, checking the glyphs in list order, and
     * stores the count in the level field. The caller reads that field afterwards, so this call
     * must come after the caller has saved the previous level.
     */
    private String calculateCurrentLevelAndCleanLine(String inputLine) {
        level = 0;
        String line = inputLine;

        for (String indentationString : YARN_INDENTATION_STRINGS) {
            // Each occurrence anywhere in the line is removed and counted, not only a leading one.
            // A line such as "│  │  └─ a@1", or "   │  └─ a@1" under a last entry, gives level 3.
            while (line.contains(indentationString)) {
                level += 1;
                line = line.replaceFirst(Pattern.quote(indentationString), "");
            }
        }

        logger.debug("Line: " + inputLine);
        logger.debug("level: " + level);

        return line;
    }

    /**
     * The level is the number of leading two-space pairs. Three spaces give level 1, and a tab
     * gives level 0.
     */
    private static int getLockFileLineLevel(String line) {
        int level = 0;

        String tmpLine = line;
        while (tmpLine.startsWith("  ")) { //2 spaces
            tmpLine = tmpLine.replaceFirst("  ", "");
            level++;
        }

        return level;
    }

    /**
     * Maps every specifier on an entry's header line to the version on that entry's indented
     * version line. Specifiers pile up until a version line is reached, so a header with no
     * version line passes its specifiers on to the next entry's version.
     */
    public static Map<String, String> getYarnLockResolvedVersionMap(List<String> yarnLockFileAsList) {
        Map<String, String> yarnLockResolvedVersions = new HashMap<>();
        List<String> nameVersions = new ArrayList<>();

        for (String line : yarnLockFileAsList) {
            if (StringUtils.isBlank(line) || line.trim().startsWith(COMMENT_PREFIX)) {
                continue; //skip comment and empty lines
            }

            String trimmedLine = line.trim();
            int level = getLockFileLineLevel(line);
            //This line level contains all the name@versions for that block
            if (level == 0) {
                // A header such as "a@^1.0.0", "a@~1.2":" becomes the two keys a@^1.0.0 and
                // a@~1.2, with quotes and colons removed.
                nameVersions.addAll(getNameVersionsFromLine(line));

            } else if (level == 1 && trimmedLine.startsWith(VERSION_PREFIX)) {
                //the version line of a block holds the resolved version
                String resolvedVersion = trimmedLine.substring(VERSION_PREFIX.length(), trimmedLine.lastIndexOf(VERSION_SUFFIX));

                nameVersions.stream().forEach(fuzzyId -> {
                    // A specifier seen again later overwrites its earlier resolved version.
                    String _tmp_nothing = yarnLockResolvedVersions.put(fuzzyId, resolvedVersion);
                });
                nameVersions.clear(); //reset
            }
        }

        return yarnLockResolvedVersions;
    }

    /**
     * Maps each yarn.lock entry key to its resolved library and version.
     * Keys are the raw header line of an entry and, for every specifier in it,
     * the form: name "range" (the name is quoted when it contains '@').
     */
    public static Map<String, LibraryVersion> getYarnLockResolvedVersionKeyValuePair(List<String> yarnLockFileAsList) {
        Map<String, LibraryVersion> yarnLockResolvedVersions = new HashMap<>();
        boolean inLibrarySecion = false;
        Map<String, String> keylibMappings = new HashMap<String, String>();

        for (String line : yarnLockFileAsList) {

            // The version line is handled before the section checks below, so it applies to the
            // keys collected from the header just above it.
            if (inLibrarySecion && line.trim().startsWith(VERSION_PREFIX)) {
                String libraryVersion = line.replace("version", "").replace("\"", "").trim();
                for (Map.Entry<String, String> rawlibKey : keylibMappings.entrySet()) {
                    String key = rawlibKey.getKey();
                    String cleanLibName = rawlibKey.getValue();
                    LibraryVersion libraryWithVersion = new LibraryVersion(cleanLibName, libraryVersion);
                    yarnLockResolvedVersions.put(key, libraryWithVersion);
                }

            }
            if (line.trim().startsWith(COMMENT_PREFIX)) {
                inLibrarySecion = false;
                continue; //skip comment lines
            } else if (StringUtils.isBlank(line)) {
                //empty line indicates start a new library
                inLibrarySecion = false;
                // The key mappings are cleared only on blank lines. A comment line ends the
                // section but keeps the keys of the previous entry.
                keylibMappings.clear();
                continue;
            } else if (!inLibrarySecion && line.contains("@")){
                //newly segment of library
                String[] rawlibKeys = line.split(",");
                String cleanLibName = "";
                for (String rawlibKey : rawlibKeys) {
                    String cleanedLibKey = rawlibKey.trim().replace("\"", "").replace(":", "");
                    // The last '@' splits the name from the range, which keeps scoped names whole.
                    // For example, @babel/core@^7.0.0 gives the name @babel/core and the condition
                    // "^7.0.0".
                    int versionIndex = cleanedLibKey.lastIndexOf("@");
                    String processedLibName = cleanedLibKey.substring(0, versionIndex);
                    cleanLibName = processedLibName;
                    String libCondition = "\"" + cleanedLibKey.substring(versionIndex + 1) + "\"";
                    if (processedLibName.contains("@")) {
                        // Names that contain '@' are quoted, so the key takes the form
                        // "@babel/core" "^7.0.0". Indented dependency lines in yarn.lock use this
                        // same form, which is how the lock-file walk finds them.
                        processedLibName = "\"" + processedLibName + "\"";
                    }
                    String processedLibkey = processedLibName + " " + libCondition;
                    keylibMappings.put(processedLibkey, cleanLibName);
                }
                // The untrimmed header line is also stored as a key, so a header line can be
                // looked up exactly as read.
                keylibMappings.put(line, cleanLibName);
                inLibrarySecion = true;
            }
        }

        return yarnLockResolvedVersions;
    }

    private static List<String> getNameVersionsFromLine(String s) {
        String[] lines = s.split(",");

        return Arrays
                .stream(lines)
                .map(line -> line.trim().replaceAll("\"", "").replaceAll(":", ""))
                .collect(Collectors.toList());
    }

    /**
     * The input must be name@range. A leading '@' is dropped only for splitting, and put back on a
     * scoped name. A line with no '@' after that throws an
     * ArrayIndexOutOfBoundsException on nameVersionArray[1].
     */
    public static DependencyNode parseDependencyFromLine (String cleanedLine, Map<String, String> yarnLockVersionMap) {
        String fuzzyNameVersionString = cleanedLine.trim();
        String cleanedFuzzyNameVersionString = fuzzyNameVersionString;
        String scopePrefix = "";

        if (fuzzyNameVersionString.startsWith("@")) {
            cleanedFuzzyNameVersionString = fuzzyNameVersionString.substring(1);
            scopePrefix = "@";
        }
        String[] nameVersionArray = cleanedFuzzyNameVersionString.split("@");

        LibraryVersion nameVersion = new LibraryVersion(scopePrefix + nameVersionArray[0], nameVersionArray[1]);

        //try to get resolved version for this name version
        String resolvedVersion = yarnLockVersionMap.get(fuzzyNameVersionString);
        if (resolvedVersion != null) {
            nameVersion.setVersion(resolvedVersion);
        }

        //if we cannot use yarn.lock to resolved version
        // this verson could be a range

        return new DependencyNode(nameVersion);
    }

    /**
     * Builds the tree from the yarn list output, using indentation depth to nest each entry under
     * its parent. Any exception is logged and the method returns null.
     */
    public DependencyGraph parseYarnProject(File yarnLockFile, String output, DependencyNode rootNode) {
        try {
            List<String> yarnLockText = Files.readAllLines(yarnLockFile.toPath(), StandardCharsets.UTF_8);
            List<String> yarnListAsList = Arrays.asList(output.split(System.lineSeparator()));

            DependencyGraph currentGraph = new DependencyGraph();
            Stack<DependencyNode> dependencyParentStack = new Stack<>();

            //preprocess yarn.lock file into a map
            Map<String, String> yarnLockVersionMap = getYarnLockResolvedVersionMap(yarnLockText);

            for (String line : yarnListAsList) {
                String lowerCaseLine = line.toLowerCase().trim();
                // Header, footer and warning lines, and any line without an '@', are skipped
                // before the level is computed, so they never change the stored level.
                if (!lowerCaseLine.contains("@") || lowerCaseLine.startsWith("yarn list")
                        || lowerCaseLine.startsWith("done in") || lowerCaseLine.startsWith("warning")) {
                    continue;
                }

                // Must be read before calculateCurrentLevelAndCleanLine, which overwrites the
                // level field.
                int previousLevel = level;
                String cleanedLine = calculateCurrentLevelAndCleanLine(line);

                DependencyNode dependency = parseDependencyFromLine(cleanedLine, yarnLockVersionMap);
                if (null == dependency) {
                    continue;
                }

                // Passes 1 as the last level argument. The parent stack links this node according
                // to how the depth changed from the previous entry.
                DependencyGraph.processDependecy(level, previousLevel, 1, dependency, currentGraph, dependencyParentStack);
            }

            DependencyGraph finalGraph = new DependencyGraph();
            finalGraph.addToRootNodes(rootNode);
            // Parsed nodes hang under the given root, and only that root is placed in the returned
            // graph.
            rootNode.addGraphToNode(currentGraph);

            return finalGraph;

        } catch (Exception e) {
            logger.error("error parseYarnProject: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    //This is best-effort result will be shallow and may misses dependencies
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
                // The last line is checked before it is processed. A file that does not end with a
                // blank line still adds its final entry, but dependencies on that last line are
                // added after the node is already attached. A blank last line adds it below.
                if (i++ == yarnLockText.size()-1 && parentDependencyNode != null && !StringUtils.isBlank(line)) {
                    rootNode.addDependencyNode(parentDependencyNode);
                }
                if (line.trim().startsWith(COMMENT_PREFIX)) {
                    inLibrarySecion = false;
                    inDependencySection = false;
                    continue; //skip comment lines
                } else if (StringUtils.isBlank(line)) {
                    //empty line indicates start a new library
                    if (inLibrarySecion) {
                        rootNode.addDependencyNode(parentDependencyNode);
                    }
                    inLibrarySecion = false;
                    inDependencySection = false;
                    parentDependencyNode = null;
                    continue;
                } else if (inLibrarySecion && !inDependencySection && line.trim().startsWith("dependencies")) {
                    inDependencySection = true;
                    continue;
                } else if (inLibrarySecion && line.trim().startsWith("optionalDependencies")) {
                    // Starts the dependency section, or continues it after "dependencies".
                    inDependencySection = true;
                    continue;
                } else if (!inLibrarySecion && line.contains("@")){
                    //newly segment of library
                    LibraryVersion libraryVersion = yarnLockVersionMap.get(line);
                    logger.debug("parseYarnProjectByLockFile|parentDependencyNode: " + libraryVersion.toString());

                    parentDependencyNode = new DependencyNode(libraryVersion);
                    inLibrarySecion = true;
                }
                if (inLibrarySecion && inDependencySection && parentDependencyNode!= null) {
                    // The key is the trimmed dependency line, for example "@babel/core" "^7.0.0".
                    LibraryVersion libraryVersion = yarnLockVersionMap.get(line.trim());
                    if (libraryVersion == null) {
                        logger.info("parseYarnProjectByLockFile|parentDependencyNode|cannot find dependency for: " + line.trim());
                        continue;
                    } else {
                        logger.debug("parseYarnProjectByLockFile|parentDependencyNode: " + libraryVersion.toString());
                        parentDependencyNode.addDependencyNode(new DependencyNode(libraryVersion));
                    }
                }
            }
        }  catch (IOException e) {
            logger.error("error parseYarnProjectByLockFile IOException: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        }  catch (NullPointerException e) {
            logger.error("error parseYarnProjectByLockFile NullPointerException: \n{}", ExceptionUtils.getStackTrace(e));
            return null;
        }
        logger.info("parseYarnProjectByLockFile finished");
        DependencyGraph finalGraph = new DependencyGraph();
        finalGraph.addToRootNodes(rootNode);
        // currentGraph is never filled here. Nodes reach the root directly through
        // addDependencyNode.
        rootNode.addGraphToNode(currentGraph);

        return finalGraph;
    }
}
