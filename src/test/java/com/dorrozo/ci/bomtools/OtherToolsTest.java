/*
 * Builds CocoaPods, Swift, SBT, CPAN and Ant projects in a temporary folder and checks the scanned
 * package manager label, names, deps text and scopes. Here write returns the folder holding the
 * file, so a test can scan exactly that subfolder, such as the locked and declared Podfile
 * folders. scopes joins the scope of each dependency in list order so that it lines up with deps.
 * The last test pairs malformed files for five tools with one valid build.sbt.
 */
package com.dorrozo.ci.bomtools;

import static com.dorrozo.ci.Scans.deps;
import static com.dorrozo.ci.Scans.firstProject;
import static com.dorrozo.ci.Scans.packageManager;
import static com.dorrozo.ci.Scans.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CocoaPods, Swift, SBT, CPAN and Ant tools on projects made here.
 */
class OtherToolsTest {
    @TempDir
    Path dir;

    /**
     * Returns the folder of the written file, taken from the path Files.writeString returns; for
     * "locked/Podfile.lock" that is dir/locked.
     */
    Path write(String path, String text) throws Exception {
        Files.createDirectories(dir.resolve(path).getParent());
        return Files.writeString(dir.resolve(path), text).getParent();
    }

    /**
     * Reads only top-level dependencies, each of which must have a scope string; an empty list
     * gives "".
     */
    static String scopes(JsonObject project) {
        StringBuilder out = new StringBuilder();
        project.getAsJsonArray("dependencies").forEach(d -> out.append(d.getAsJsonObject().get("scope").getAsString()).append(' '));
        return out.toString().trim();
    }

    @Test
    void podsComeFromTheLockFileElseThePodfile() throws Exception {
        write("locked/Podfile", "target 'App' do\n  pod 'Firebase/Core'\nend\n");
        // Unused is under PODS but not under DEPENDENCIES and must not appear; FirebaseCore's "(=
        // 10.0.0)" is a constraint, and its version comes from its own PODS entry.
        Path locked = write("locked/Podfile.lock", "PODS:\n  - Firebase/Core (10.0.0):\n    - FirebaseCore (= 10.0.0)\n  - FirebaseCore (10.0.0)\n"
                + "  - Unused (1.0)\n\nDEPENDENCIES:\n  - Firebase/Core (~> 10.0)\n\nCOCOAPODS: 1.11.3\n");
        Path declared = write("declared/Podfile", "platform :ios, '13.0'\ntarget 'App' do\n  pod \"Alamofire\", '~> 5.6'\nend\n");
        JsonObject project = firstProject(scan(locked));
        assertEquals("CocoaPods/airgap", packageManager(project));
        assertEquals("Firebase/Core@10.0.0(FirebaseCore@10.0.0)", deps(project));
        // From the Podfile alone, the "~> 5.6" range yields no version.
        assertEquals("Alamofire@", deps(firstProject(scan(declared))));
    }

    @Test
    void swiftPinsOfBothPackageResolvedLayouts() throws Exception {
        String manifest = "// swift-tools-version:5.5\nlet package = Package(\n    name: \"Networking\",\n    dependencies: []\n)\n";
        write("v1/Package.swift", manifest);
        // Layout 1 nests the pins under "object" and names each with "package"; layout 2 keeps the
        // pins at top level and names each with "identity".
        Path v1 = write("v1/Package.resolved", "{\"object\": {\"pins\": [{\"package\": \"Alamofire\", \"state\": {\"branch\": null, \"revision\": \"abc\","
                + " \"version\": \"5.6.2\"}}]}, \"version\": 1}");
        write("v2/Package.swift", manifest);
        Path v2 = write("v2/Package.resolved", "{\"pins\": [{\"identity\": \"swift-log\", \"state\": {\"revision\": \"def\", \"version\": \"1.5.3\"}},"
                + " {\"identity\": \"swift-nio\", \"state\": {\"branch\": \"main\", \"revision\": \"0123abc\"}}], \"version\": 2}");
        JsonObject project = firstProject(scan(v1));
        // The project name comes from the name argument in Package.swift.
        assertEquals("Networking", project.get("artifact_id").getAsString());
        assertEquals("Swift Package Manager/airgap", packageManager(project));
        assertEquals("Alamofire@5.6.2", deps(project));
        // swift-nio has a branch and a revision but no version, so its revision is expected in the
        // version place.
        assertEquals("swift-log@1.5.3 swift-nio@0123abc", deps(firstProject(scan(v2))));
    }

    @Test
    void sbtModulesWithScalaSuffixAndScope() throws Exception {
        // "%%" appends the Scala binary version, taking _2.13 from 2.13.10, while a single "%"
        // leaves the name as it is. The commented line is skipped, and a trailing "% Test" sets
        // the test scope.
        Path project = write("build.sbt", "name := \"shop-api\"\nversion := \"0.3.0\"\nThisBuild / scalaVersion := \"2.13.10\"\n"
                + "libraryDependencies += \"org.typelevel\" %% \"cats-core\" % \"2.9.0\"\n// libraryDependencies += \"x\" % \"y\" % \"1\"\n"
                + "libraryDependencies ++= Seq(\n  \"com.typesafe\" % \"config\" % \"1.4.2\",\n  \"org.scalatest\" %% \"scalatest\" % \"3.2.15\" % Test\n)\n");
        JsonObject sbt = firstProject(scan(project));
        assertEquals("shop-api", sbt.get("artifact_id").getAsString());
        assertEquals("SBT/airgap", packageManager(sbt));
        assertEquals("cats-core_2.13@2.9.0 config@1.4.2 scalatest_2.13@3.2.15", deps(sbt));
        // cats-core and config have no scope in the file and are expected as compile.
        assertEquals("compile compile test", scopes(sbt));
    }

    @Test
    void cpanfileElseMetaJsonElseMakefilePl() throws Exception {
        // requires inside the on 'test' block get test scope and the others runtime; both "," and
        // "=>" separate name from version, and JSON has no version.
        Path cpanfile = write("a/cpanfile", "requires 'Plack', '1.0047';\nrequires \"JSON\";\non 'test' => sub {\n    requires 'Test::More', '0.98';\n};\n"
                + "requires 'Moo' => '2.004';\n");
        // This META.json sits beside the cpanfile; Ignored being absent from the result shows that
        // the cpanfile is used in its place.
        write("a/META.json", "{\"prereqs\": {\"runtime\": {\"requires\": {\"Ignored\": \"1\"}}}}");
        Path meta = write("b/META.json", "{\"name\": \"My-Dist\", \"version\": \"1.02\", \"prereqs\": {\"runtime\": {\"requires\": {\"LWP::UserAgent\": \"6.0\"}},"
                + " \"test\": {\"requires\": {\"Test::More\": \"0\"}}}}");
        Path makefile = write("c/Makefile.PL", "WriteMakefile(NAME => 'My::App', PREREQ_PM => { 'JSON' => '2.90', 'LWP::Simple' => 0, });\n");
        JsonObject fromCpanfile = firstProject(scan(cpanfile));
        assertEquals("CPAN/airgap", packageManager(fromCpanfile));
        assertEquals("Plack@1.0047 JSON@ Test::More@0.98 Moo@2.004", deps(fromCpanfile));
        assertEquals("runtime runtime test runtime", scopes(fromCpanfile));
        JsonObject fromMeta = firstProject(scan(meta));
        // Name and version of the project come from META.json.
        assertEquals("My-Dist@1.02", fromMeta.get("artifact_id").getAsString() + "@" + fromMeta.get("version").getAsString());
        // A required version of "0" is expected as an empty version, and the runtime requirement
        // comes before the test one.
        assertEquals("LWP::UserAgent@6.0 Test::More@", deps(fromMeta));
        // PREREQ_PM is read from Makefile.PL: the quoted '2.90' is kept, while the bare 0 gives an
        // empty version.
        assertEquals("JSON@2.90 LWP::Simple@", deps(firstProject(scan(makefile))));
    }

    @Test
    void antReadsIvyElseTheLibJars() throws Exception {
        write("ivy/build.xml", "<project name=\"billing\"/>");
        // The ivy dependency's org becomes group_id, its name the artifact id and its rev the
        // version.
        Path ivy = write("ivy/ivy.xml", "<ivy-module version=\"2.0\"><info organisation=\"com.acme\" module=\"billing\"/><dependencies>"
                + "<dependency org=\"commons-lang\" name=\"commons-lang\" rev=\"2.6\"/></dependencies></ivy-module>");
        Path lib = write("lib/build.xml", "<project name=\"legacy\"/>");
        // The jars in lib are empty files: guava-31.1-jre.jar is expected to split into guava and
        // 31.1-jre, while tools.jar has no version part.
        write("lib/lib/guava-31.1-jre.jar", "");
        write("lib/lib/tools.jar", "");
        JsonObject fromIvy = firstProject(scan(ivy));
        assertEquals("billing", fromIvy.get("artifact_id").getAsString());
        assertEquals("Ant/airgap", packageManager(fromIvy));
        assertEquals("commons-lang@2.6", deps(fromIvy));
        assertEquals("commons-lang", fromIvy.getAsJsonArray("dependencies").get(0).getAsJsonObject().get("group_id").getAsString());
        assertEquals("guava@31.1-jre tools@", deps(firstProject(scan(lib))));
    }

    @Test
    void malformedFilesAreSkippedAndOtherToolsStillReport() throws Exception {
        // Every file below except build.sbt is truncated or lacks what its tool needs, so only the
        // SBT project is expected.
        write("Podfile", "pod 'A'\n");
        write("Podfile.lock", "PODS: [unclosed\n");
        write("Package.swift", "let package = Package(name: \"X\")\n");
        write("Package.resolved", "{\"pins\": ");
        write("META.json", "{\"prereqs\": ");
        write("build.xml", "<project");
        write("build.sbt", "libraryDependencies += \"com.typesafe\" % \"config\" % \"1.4.2\"\n");
        JsonArray projects = scan(dir).getAsJsonArray("projects");
        assertEquals(1, projects.size());
        assertEquals("SBT/airgap", packageManager(projects.get(0).getAsJsonObject()));
    }
}
