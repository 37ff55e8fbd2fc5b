package com.dorrozo.ci.bomtools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrozo.ci.bomtools.gradle.BuildGradleAirgapParser;
import com.dorrozo.ci.bomtools.gradle.GradleResultParser;
import com.dorrozo.ci.bomtools.npm.NPMOutputParser;
import com.dorrozo.ci.bomtools.pip.PipParser;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParsersTest {
    @TempDir
    Path dir;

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
        return new ExecutableOutput(text.replace("\n", System.lineSeparator()), "");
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

    @Test
    void npmLockVersion1ResolvesNestedPackagesAndStopsAtCycles() {
        String lock = "{\"name\": \"shop\", \"version\": \"1.0.0\", \"lockfileVersion\": 1, \"dependencies\": {"
                + "\"a\": {\"version\": \"1.0.0\", \"requires\": {\"b\": \"^2.0.0\"}},"
                + "\"b\": {\"version\": \"2.0.0\", \"requires\": {\"a\": \"^1.0.0\", \"c\": \"*\"},"
                + " \"dependencies\": {\"c\": {\"version\": \"3.1.0\"}}},"
                + "\"c\": {\"version\": \"3.0.0\"}, \"unused\": {\"version\": \"9.0.0\"}}}";
        DependencyGraph graph = new NPMOutputParser().parseLockFile(lock, Map.of("a", "^1.0.0"), Map.of("c", "3"));
        assertEquals("shop", graph.getRootNodes().get(0).getArtifactId());
        assertEquals("a@1.0.0(b@2.0.0(c@3.1.0)) c@3.0.0", root(graph));
        assertEquals("dev", graph.getRootNodes().get(0).getDependencies().get(1).getScope());
    }

    @Test
    void pipRequirementLinesOptionsAndIncludeCycles() throws Exception {
        Files.writeString(dir.resolve("requirements.txt"), "--index-url https://pypi.example/simple\n-e git+https://example.com/x.git#egg=x\n"
                + "https://example.com/pkg.tar.gz\nPyYAML===6.0\nzope.interface==5.4 # pinned\n--requirement=more.txt\n");
        Files.writeString(dir.resolve("more.txt"), "typing_extensions\n-r requirements.txt\n");
        PipParser parser = new PipParser();
        List<File> files = List.of(dir.resolve("requirements.txt").toFile());
        assertEquals(Set.of("pyyaml", "zope-interface", "typing-extensions"), parser.getRootDependencyNameSet(files));
        DependencyNode root = new DependencyNode("project");
        assertEquals("pyyaml@6.0 zope-interface@5.4 typing-extensions@", root(parser.parseRequirementFile(files, root)));
        assertEquals(2, parser.getVisitedReqFilePaths().size());
    }

    @Test
    void buildGradleScopesAndBlocks() throws Exception {
        File buildGradle = dir.resolve("build.gradle").toFile();
        Files.writeString(buildGradle.toPath(), "buildscript {\n    dependencies {\n        classpath 'com.android.tools:gradle:8.0.0'\n    }\n}\n"
                + "dependencies {\n    // implementation 'commented:out:1.0'\n    implementation(\"org.jetbrains:annotations:24.0.1\")\n"
                + "    compileOnly 'org.projectlombok:lombok'\n    implementation files('libs/local.jar')\n}\n"
                + "task hello { doLast { println 'implementation' } }\n");
        BuildGradleAirgapParser parser = new BuildGradleAirgapParser();
        assertEquals(new TreeSet<>(Set.of("classpath", "implementation", "compileOnly")), new TreeSet<>(parser.getValidScopes(buildGradle)));
        assertEquals("annotations@24.0.1 lombok@", root(parser.parse(buildGradle, List.of("compileClasspath"))));
        assertEquals("gradle@8.0.0", root(parser.parse(buildGradle, List.of("classpath"))));
    }
}
