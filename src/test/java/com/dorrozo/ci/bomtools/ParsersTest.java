package com.dorrozo.ci.bomtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrozo.ci.bomtools.gradle.GradleResultParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class ParsersTest {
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
        return new ExecutableOutput(text.replace("\n", System.lineSeparator()), "", 0);
    }

    @Test
    void gradleOutputGivesTheConfigurationsTree() throws Exception {
        GradleResultParser parser = new GradleResultParser();
        DependencyGraph graph = parser.parseGradleDependencyOutput(new SBDProject("runtimeClasspath", "runtimeClasspath", "N.A."),
                captured("runtimeClasspath.txt"), "runtimeClasspath");
        assertEquals("httpclient@4.5.14(httpcore@4.4.16 commons-logging@1.2 commons-codec@1.11) gson@2.11.0(error_prone_annotations@2.27.0)", root(graph));
        assertEquals("runtimeClasspath", graph.getRootNodes().get(0).getDependencies().get(0).getScope());
    }

    @Test
    void gradleConfigurationWithNoDependenciesIsEmpty() throws Exception {
        DependencyGraph graph = new GradleResultParser().parseGradleDependencyOutput(new SBDProject("emptyConf", "emptyConf", "N.A."),
                captured("emptyConf.txt"), "emptyConf");
        assertEquals("", root(graph));
    }
}
