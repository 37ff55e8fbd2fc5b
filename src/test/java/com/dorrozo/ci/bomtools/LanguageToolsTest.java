/*
 * Builds small npm, pip, NuGet and Gradle projects in a JUnit temporary folder and runs the
 * scanner on them through the Scans helpers. Each test writes its files with write, scans the
 * folder, takes the first project and checks its package manager label and its deps text. That
 * text is a space-separated list in which a dependency's children follow it in parentheses. The
 * npm tests share the layout from npmProject. The NuGet test loops over six file kinds, each in
 * its own subfolder so that one kind's files cannot change another's result.
 */
package com.dorrozo.ci.bomtools;

import static com.dorrozo.ci.Scans.deps;
import static com.dorrozo.ci.Scans.firstProject;
import static com.dorrozo.ci.Scans.packageManager;
import static com.dorrozo.ci.Scans.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The npm, pip, NuGet and Gradle tools on projects made here, scanned as a user scans them.
 */
class LanguageToolsTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files written by one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Writes text to a path relative to dir, first creating any missing parent folders; a file
     * already at that path is overwritten.
     */
    void write(String path, String text) throws Exception {
        // The parent is never null, since the path is resolved under dir; a bare name such as
        // "package.json" gives dir itself, and createDirectories does nothing for a folder that
        // already exists.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }

    /**
     * The root declares ms as a caret range, debug exactly, and is-number as a dev dependency.
     * node_modules holds ms 2.1.3 at top level and a second ms 2.1.2 nested under debug, so the
     * expected tree can tell installed versions from declared ranges.
     */
    void npmProject() throws Exception {
        write("package.json", "{\"name\": \"shop\", \"version\": \"1.2.0\", \"dependencies\": {\"ms\": \"^2.1.0\", \"debug\": \"4.3.4\"},"
                + " \"devDependencies\": {\"is-number\": \"~7.0.0\"}}");
        write("node_modules/ms/package.json", "{\"name\": \"ms\", \"version\": \"2.1.3\"}");
        write("node_modules/is-number/package.json", "{\"name\": \"is-number\", \"version\": \"7.0.0\"}");
        write("node_modules/debug/package.json", "{\"name\": \"debug\", \"version\": \"4.3.4\", \"dependencies\": {\"ms\": \"2.1.2\"}}");
        write("node_modules/debug/node_modules/ms/package.json", "{\"name\": \"ms\", \"version\": \"2.1.2\"}");
    }

    @Test
    void npmTreeComesFromNpmLs() throws Exception {
        npmProject();
        JsonObject project = firstProject(scan(dir));
        assertEquals("NPM/normal", packageManager(project));
        // Order follows package.json, with the dependencies ms and debug first and the dev
        // dependency is-number last; debug's child is the ms 2.1.2 from the folder under debug,
        // not the top-level 2.1.3.
        assertEquals("ms@2.1.3 debug@4.3.4(ms@2.1.2) is-number@7.0.0", deps(project));
        // Index 2 is is-number, the third entry in the order asserted above, so this checks that
        // devDependencies carry the dev scope.
        assertEquals("dev", project.getAsJsonArray("dependencies").get(2).getAsJsonObject().get("scope").getAsString());
    }

    @Test
    void npmProdScopeLeavesDevDependenciesOut() throws Exception {
        npmProject();
        // The prod scope drops only is-number, the one dev dependency, and leaves debug's nested
        // ms in place.
        assertEquals("ms@2.1.3 debug@4.3.4(ms@2.1.2)", deps(firstProject(scan(dir, "-jsScope", "prod"))));
    }

    @Test
    void npmLockFileIsReadUnlessIgnored() throws Exception {
        // There is no node_modules here, so versions can come only from package-lock.json or from
        // the ranges in package.json.
        write("package.json", "{\"name\": \"shop\", \"version\": \"1.2.0\", \"dependencies\": {\"ms\": \"^2.1.0\", \"debug\": \"4.3.4\"}}");
        // The empty key holds the root package, and each node_modules path holds one installed
        // package; debug's own ms sits under debug's path.
        write("package-lock.json", "{\"name\": \"shop\", \"lockfileVersion\": 3, \"packages\": {\"\": {\"name\": \"shop\"},"
                + " \"node_modules/ms\": {\"version\": \"2.1.3\"},"
                + " \"node_modules/debug\": {\"version\": \"4.3.4\", \"dependencies\": {\"ms\": \"2.1.2\"}},"
                + " \"node_modules/debug/node_modules/ms\": {\"version\": \"2.1.2\"}}}");
        JsonObject locked = firstProject(scan(dir, "-airgap"));
        assertEquals("NPM/airgap", packageManager(locked));
        assertEquals("ms@2.1.3 debug@4.3.4(ms@2.1.2)", deps(locked));
        // With the lock ignored, versions come from the declared ranges with the range sign
        // dropped: "^2.1.0" gives 2.1.0, "4.3.4" stays as it is, and debug has no children.
        assertEquals("ms@2.1.0 debug@4.3.4", deps(firstProject(scan(dir, "-airgap", "-ignoreLockFile"))));
    }

    @Test
    void npmProjectWithOnlyPackageJsonGivesDeclaredVersions() throws Exception {
        write("package.json", "{\"name\": \"shop\", \"dependencies\": {\"ms\": \"^2.1.0\"}, \"devDependencies\": {\"is-number\": \"~7.0.0\"}}");
        JsonObject project = firstProject(scan(dir));
        // With only package.json present, the airgap label is expected even though no -airgap flag
        // is passed.
        assertEquals("NPM/airgap", packageManager(project));
        // "^2.1.0" and "~7.0.0" lose their range signs and give 2.1.0 and 7.0.0; the dev
        // dependency still comes after the normal one.
        assertEquals("ms@2.1.0 is-number@7.0.0", deps(project));
    }

    @Test
    void pipTreeComesFromPipdeptree() throws Exception {
        write("requirements.txt", "Flask\n");
        JsonObject project = firstProject(scan(dir));
        assertEquals("pip/normal", packageManager(project));
        // The resolved Flask version and its children are not fixed, so the pattern pins only the
        // lowercased name, a numeric version and click somewhere among the children; the actual
        // text is used as the failure message.
        assertTrue(deps(project).matches("flask@[0-9.]+\\(.*click@.*\\)"), deps(project));
        assertTrue(Files.notExists(dir.resolve("pipdeptree.py")), "the script copied in is removed");
    }

    @Test
    void pipAirgapReadsRequirementFilesAndTheirIncludes() throws Exception {
        // The environment marker after the semicolon is dropped, and "-r" pulls in a second file
        // resolved relative to this one. That file's comment line and the [socks] extras are
        // skipped, and requests, having only a ">=" bound, is expected with an empty version.
        write("requirements.txt", "Django==4.2.1 ; python_version > '3'\n-r base/common.txt\n");
        write("base/common.txt", "# shared\nrequests[socks] >= 2.0\n");
        JsonObject project = firstProject(scan(dir, "-airgap"));
        assertEquals("pip/airgap", packageManager(project));
        assertEquals("django@4.2.1 requests@", deps(project));
        // Both requirement files, the top one and its include, are recorded as characteristic
        // files.
        assertEquals(2, project.getAsJsonObject("package_manager").getAsJsonArray("characteristic_files").size());
    }

    @Test
    void nugetReadsEachKindOfFile() throws Exception {
        // Each entry maps a NuGet file name to the content to write and the deps text expected
        // from it; Map.of gives no fixed iteration order, so each case must stand on its own.
        Map<String, String[]> kinds = Map.of(
                "packages.lock.json", new String[] {"{\"dependencies\": {\"net6.0\": {\"Serilog.Sinks.Console\": {\"type\": \"Direct\","
                        + " \"resolved\": \"4.1.0\", \"dependencies\": {\"Serilog\": \"2.10.0\"}}, \"Serilog\": {\"type\": \"Transitive\", \"resolved\": \"2.10.0\"}}}}",
                        "Serilog.Sinks.Console@4.1.0(Serilog@2.10.0)"},
                "project.assets.json", new String[] {"{\"targets\": {\"net6.0\": {\"Serilog/2.10.0\": {}, \"Serilog.Sinks.Console/4.1.0\": "
                        + "{\"dependencies\": {\"Serilog\": \"2.10.0\"}}}}, \"projectFileDependencyGroups\": {\"net6.0\": [\"Serilog.Sinks.Console >= 4.1.0\"]}}",
                        "Serilog.Sinks.Console@4.1.0(Serilog@2.10.0)"},
                "App.csproj", new String[] {"<Project><ItemGroup><PackageReference Include=\"Newtonsoft.Json\" Version=\"13.0.1\" />"
                        + "<PackageReference Include=\"Dapper\"><Version>2.0.123</Version></PackageReference></ItemGroup></Project>",
                        "Newtonsoft.Json@13.0.1 Dapper@2.0.123"},
                "project.lock.json", new String[] {"{\"targets\": {\"netcoreapp1.0\": {\"NUnit/3.5.0\": {}}}, \"projectFileDependencyGroups\": {\"\": [\"NUnit >= 3.5.0\"]}}",
                        "NUnit@3.5.0"},
                "project.json", new String[] {"{\"dependencies\": {\"Moq\": {\"version\": \"4.5.0\"}}, \"frameworks\": {\"net451\": {\"dependencies\": {\"AutoMapper\": \"5.1.1\"}}}}",
                        "Moq@4.5.0 AutoMapper@5.1.1"},
                "packages.config", new String[] {"<packages><package id=\"jQuery\" version=\"3.1.1\" /></packages>", "jQuery@3.1.1"});
        for (Map.Entry<String, String[]> kind : kinds.entrySet()) {
            // The subfolder is named after the file with its dots turned into dashes, so
            // packages.lock.json gives packages-lock-json, and the root artifact id checked below
            // is that name plus "-rootnode".
            Path project = Files.createDirectory(dir.resolve(kind.getKey().replace('.', '-')));
            Files.writeString(project.resolve(kind.getKey()), kind.getValue()[0]);
            if (kind.getKey().equals("project.lock.json")) {
                Files.writeString(project.resolve("project.json"), "{\"dependencies\": {\"NUnit\": \"3.0.0\"}}");
            }
            JsonObject root = firstProject(scan(project));
            assertEquals(project.getFileName() + "-rootnode", root.get("artifact_id").getAsString());
            assertEquals(kind.getValue()[1], deps(root), kind.getKey());
        }
    }

    @Test
    void gradleAirgapMergesTheModulesIntoTheRootProject() throws Exception {
        // The classpath entry inside buildscript and the commented-out line must not be counted;
        // from this file only annotations, in its parenthesised string form, is expected.
        write("build.gradle", "buildscript {\n    dependencies {\n        classpath 'com.android.tools:gradle:8.0.0'\n    }\n}\n"
                + "dependencies {\n    // implementation 'commented:out:1.0'\n    implementation(\"org.jetbrains:annotations:24.0.1\")\n}\n");
        // Both the quoted coordinate form and the group/name/version form are expected to be read,
        // while testImplementation junit is left out of the expected list.
        write("app/build.gradle", "plugins { id 'java' }\ndependencies {\n    implementation 'com.google.code.gson:gson:2.11.0'\n"
                + "    runtimeOnly group: 'org.postgresql', name: 'postgresql', version: '42.7.3'\n    testImplementation 'junit:junit:4.13.2'\n}\n");
        // project(':app') names another module rather than a coordinate, so it adds nothing to the
        // list.
        write("lib/build.gradle", "dependencies {\n    api 'org.slf4j:slf4j-api:2.0.9'\n    implementation project(':app')\n}\n");
        JsonObject tree = scan(dir, "-airgap");
        // The root and both module folders give a single project, named after the temporary
        // folder, whose dependencies come from the root, app and lib build files in that order.
        assertEquals(1, tree.getAsJsonArray("projects").size());
        JsonObject project = firstProject(tree);
        assertEquals("Gradle/airgap", packageManager(project));
        assertEquals(dir.getFileName().toString(), project.get("artifact_id").getAsString());
        assertEquals("annotations@24.0.1 gson@2.11.0 postgresql@42.7.3 slf4j-api@2.0.9", deps(project));
    }

    @Test
    void gradleAirgapWarnsOfAKotlinOnlyBuild() throws Exception {
        // Only a build.gradle.kts is present, so the test checks for the warning written to
        // dorrozo_report.log in the scanned folder and does not look at the projects.
        write("build.gradle.kts", "dependencies {\n    implementation(\"org.slf4j:slf4j-api:2.0.9\")\n}\n");
        scan(dir, "-airgap");
        assertTrue(Files.readString(dir.resolve("dorrozo_report.log")).contains("kotlin airgap not supported!"));
    }
}
