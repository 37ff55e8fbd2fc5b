package com.dorrozo.ci.bomtools.gradle;

import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the dependencies a build.gradle declares, without running Gradle. Only the lines inside a
 * "dependencies { }" block count. A dependency is given as 'group:name:version', or with group,
 * name and version keys (group: 'g'); project and file dependencies are passed over.
 */
public class BuildGradleAirgapParser {
    /**
     * Splits "implementation 'g:a:1'" or "api('g:a:1')" into the configuration and the rest of the
     * line. Any leading identifier counts, including "exclude" inside a nested closure.
     */
    private static final Pattern DECLARATION = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*[(\\s]\\s*(.*)$");
    private static final Pattern STRING_NOTATION = Pattern.compile("^[\"']([^\"'$:]+):([^\"':]+)(?::([^\"':@]*))?[^\"']*[\"']");
    private static final Pattern MAP_ENTRY = Pattern.compile("\\b(group|name|version)\\s*:\\s*[\"']([^\"']*)[\"']");

    /**
     * The declared configurations that each resolved configuration of the Java plugin is made of.
     */
    private static final Map<String, List<String>> RESOLVED_FROM = Map.of(
            "compileClasspath", List.of("compileOnly", "implementation", "api", "compile"),
            "runtimeClasspath", List.of("runtimeOnly", "implementation", "api", "compile", "runtime"),
            "default", List.of("runtimeOnly", "implementation", "api", "compile", "runtime"),
            "testCompileClasspath", List.of("testCompileOnly", "testImplementation", "testCompile", "compileOnly", "implementation", "api", "compile"),
            "testRuntimeClasspath", List.of("testRuntimeOnly", "testImplementation", "testCompile", "testRuntime", "runtimeOnly", "implementation", "api", "compile", "runtime"));

    /**
     * The configurations the file declares dependencies in, such as "implementation".
     */
    public Set<String> getValidScopes(File buildGradle) {
        Set<String> scopes = new LinkedHashSet<>();
        for (String[] declaration : declarations(buildGradle)) {
            scopes.add(declaration[0]);
        }
        return scopes;
    }

    /**
     * The project (named after the build file's folder) with the dependencies declared in the given
     * scopes, each with the first scope it was found for. A resolved configuration such as
     * runtimeClasspath takes the declarations that make it up.
     */
    public DependencyGraph parse(File buildGradle, List<String> scopes) {
        SBDProject project = new SBDProject(buildGradle.getAbsoluteFile().getParentFile().getName(), "", "");
        List<String[]> declarations = declarations(buildGradle);
        for (String scope : scopes) {
            // A scope missing from RESOLVED_FROM matches only declarations made under its own
            // name.
            List<String> configurations = new ArrayList<>(RESOLVED_FROM.getOrDefault(scope, List.of()));
            configurations.add(scope);
            for (String[] declaration : declarations) {
                // A declaration taken by several requested scopes gets one node for each of them.
                LibraryVersion library = configurations.contains(declaration[0]) ? toLibrary(declaration[1]) : null;
                if (library != null) {
                    project.addDependencyNode(new DependencyNode(library, scope));
                }
            }
        }
        DependencyGraph graph = new DependencyGraph();
        graph.addToRootNodes(project);
        return graph;
    }

    private static LibraryVersion toLibrary(String notation) {
        Matcher string = STRING_NOTATION.matcher(notation);
        if (string.find()) {
            return new LibraryVersion(string.group(2), StringUtils.defaultString(string.group(3)), string.group(1));
        }
        String group = null;
        String name = null;
        String version = "";
        Matcher entry = MAP_ENTRY.matcher(notation);
        while (entry.find()) {
            if (entry.group(1).equals("group")) {
                group = entry.group(2);
            } else if (entry.group(1).equals("name")) {
                name = entry.group(2);
            } else {
                version = entry.group(2);
            }
        }
        // Map notation needs a name key, so project(...) and files(...) lines give null and are
        // skipped.
        return name == null ? null : new LibraryVersion(name, version, StringUtils.defaultString(group));
    }

    /**
     * Each line inside a dependencies block as its configuration and the rest of the line.
     */
    private static List<String[]> declarations(File buildGradle) {
        List<String[]> declarations = new ArrayList<>();
        int depth = 0;
        int blockDepth = -1;
        for (String line : FileUtil.getFileContentAsStringArray(buildGradle)) {
            String code = line.replaceAll("//.*$", "");
            // Any dependencies block counts, including one nested in buildscript or subprojects.
            // The text on the opening line itself is never read as a declaration.
            if (blockDepth < 0 && code.matches("^\\s*dependencies\\s*\\{.*")) {
                blockDepth = depth;
            } else if (blockDepth >= 0) {
                Matcher declaration = DECLARATION.matcher(code);
                if (declaration.find()) {
                    declarations.add(new String[] {declaration.group(1), declaration.group(2).trim()});
                }
            }
            // Depth is updated after the line is read, so the block ends on the line whose braces
            // bring depth back to where it opened. For example, a block opened at depth 0 ends on
            // the "}" that returns depth to 0.
            depth += StringUtils.countMatches(code, '{') - StringUtils.countMatches(code, '}');
            if (blockDepth >= 0 && depth <= blockDepth) {
                blockDepth = -1;
            }
        }
        return declarations;
    }
}
