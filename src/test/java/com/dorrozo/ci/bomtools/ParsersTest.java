/*
 * Calls the Gradle and Yarn parsers directly on captured or written text, with no full scan. tree
 * renders the resulting graph in the same format as the deps text used by the scan tests, and root
 * applies it to the first root node. captured loads Gradle output from the /gradle/ test resources
 * and converts its line endings to the platform separator, as output from a real process would
 * have them.
 */
package com.dorrozo.ci.bomtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrozo.ci.bomtools.gradle.GradleResultParser;
import com.dorrozo.ci.bomtools.gradle.GradleRootProject;
import com.dorrozo.ci.bomtools.yarn.YarnParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParsersTest {
    /**
     * Renders each child as artifactId@version, adds a parenthesised part only when that child has
     * children of its own, and separates siblings with spaces; trim removes the last space, so a
     * node without children gives "".
     */
    static String tree(DependencyNode node) {
        StringBuilder out = new StringBuilder();
        for (DependencyNode child : node.getDependencies()) {
            out.append(child.getArtifactId()).append('@').append(child.getVersion());
            String nested = tree(child);
            out.append(nested.isEmpty() ? "" : "(" + nested + ")").append(' ');
        }
        return out.toString().trim();
    }

    static String root(DependencyGraph graph) {
        return tree(graph.getRootNodes().get(0));
    }

    ExecutableOutput captured(String name) throws Exception {
        String text = IOUtils.toString(getClass().getResourceAsStream("/gradle/" + name), StandardCharsets.UTF_8);
        // The resource text is stored with "\n", so it is converted to System.lineSeparator to
        // match what the parser would see on the running platform.
        return new ExecutableOutput(text.replace("\n", System.lineSeparator()), "", 0);
    }

    @Test
    void gradleOutputGivesTheConfigurationsTree() throws Exception {
        GradleResultParser parser = new GradleResultParser();
        DependencyGraph graph = parser.parseGradleDependencyOutput(new SBDProject("runtimeClasspath", "runtimeClasspath", "N.A."),
                captured("runtimeClasspath.txt"), "runtimeClasspath");
        // ":libs:core@" is a project dependency with an empty version, listed between the two
        // external modules.
        assertEquals("httpclient@4.5.14(httpcore@4.4.16 commons-logging@1.2 commons-codec@1.11) :libs:core@ gson@2.11.0(error_prone_annotations@2.27.0)", root(graph));
        // Each dependency's scope is expected to be the configuration name passed to the parser.
        assertEquals("runtimeClasspath", graph.getRootNodes().get(0).getDependencies().get(0).getScope());
    }

    @Test
    void gradlePropertiesNameTheSubprojects() {
        // The root name is the quoted name after "root project", and subproject names keep their
        // leading colon paths.
        GradleRootProject root = new GradleResultParser().parseGradleProperties(new ExecutableOutput(
                "rootProject: root project 'demo'\nsubprojects: [project ':my-project', project ':libs:core']\nversion: 1.0\n", "", 0), "dir");
        assertEquals("demo", root.getRootProject().getName());
        assertEquals(List.of(":my-project", ":libs:core"), root.getSubProjects().stream().map(SBDProject::getName).toList());
    }

    @Test
    void yarnListOutputNestsScopedPackagesAndLastEntries(@TempDir Path dir) throws Exception {
        Path lock = Files.writeString(dir.resolve("yarn.lock"), "# yarn lockfile v1\n");
        // Lines use yarn list's tree-drawing prefixes, and deeper indentation means nesting; the
        // header line and the closing "Done in" line are not packages, and the scoped name
        // @babel/core must keep its leading @.
        String output = String.join(System.lineSeparator(), "yarn list v1.22.19", "\u251c\u2500 chalk@2.4.2",
                "\u2502  \u2514\u2500 ansi-styles@3.2.1", "\u2514\u2500 @babel/core@7.9.0", "   \u2514\u2500 debug@4.1.1", "Done in 0.05s.");
        DependencyGraph graph = new YarnParser().parseYarnProject(lock.toFile(), output, new DependencyNode(new LibraryVersion("web", "1.0")));
        assertEquals("chalk@2.4.2(ansi-styles@3.2.1) @babel/core@7.9.0(debug@4.1.1)", root(graph));
    }

    @Test
    void gradleConfigurationWithNoDependenciesIsEmpty() throws Exception {
        DependencyGraph graph = new GradleResultParser().parseGradleDependencyOutput(new SBDProject("emptyConf", "emptyConf", "N.A."),
                captured("emptyConf.txt"), "emptyConf");
        // A configuration without dependencies renders as an empty string rather than failing.
        assertEquals("", root(graph));
    }
}
