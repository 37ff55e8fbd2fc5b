/*
 * Runs the program in the same JVM through Scans against small inputs built in a fresh folder: a
 * Go module, a Yarn lock file, a git checkout, a Subversion working copy and the host's dpkg
 * database. Most tests read back the dependency-tree.json the local scan writes; the refused and
 * stopped runs are checked only by that file being absent. Two tests change global state,
 * System.out and the root log level, and each puts it back in a finally block.
 */
package com.dorrozo.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dorrozo.ci.Scans.deps;
import static com.dorrozo.ci.Scans.firstProject;
import static com.dorrozo.ci.Scans.run;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The program's jobs, run as its main method runs them.
 */
class ApplicationTest {
    /**
     * JUnit makes a new empty folder for each test, so input files and a dependency-tree.json left
     * by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * The smallest Go project several tests scan; the git and Subversion tests add it to their
     * checkouts.
     */
    void goModule() throws IOException {
        Files.writeString(dir.resolve("go.mod"), "module example.com/hello\n\ngo 1.20\n\nrequire (\n\tgithub.com/pkg/errors v0.9.1\n)\n");
        // The same dependency appears on two lines, for the module and for its go.mod, yet
        // goModuleWithoutGoIsReadFromGoSum expects a single entry, so both lines yield one
        // dependency.
        Files.writeString(dir.resolve("go.sum"), "github.com/pkg/errors v0.9.1 h1:FEBL=\ngithub.com/pkg/errors v0.9.1/go.mod h1:bwaw=\n");
    }

    @Test
    void helpAndVersionArePrinted() {
        // The real stream is kept so the finally block can restore it; without that, every later
        // test would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Both flags go in one call, and the asserts expect both the usage text and the
            // version line, so parsing prints both instead of stopping after the first.
            new CommandParameters().parseCommandLine(new String[] {"-help", "-version"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Usage: sbd [options]"));
        assertTrue(printed.toString().contains("-dockerImageTarPath"));
        assertTrue(printed.toString().contains("SBD version: 2023/05/08"));
    }

    @Test
    void binaryScanIsRefused() throws Exception {
        goModule();
        // A valid Go module is present, so the missing tree can only come from the binary scan
        // type being refused.
        run("-working_dir", dir.toString(), "--debug", "-disableDorrozoScan", "-scanType", "binary");
        assertFalse(Files.exists(dir.resolve("dependency-tree.json")));
    }

    @Test
    void goModuleWithoutGoIsReadFromGoSum() throws Exception {
        goModule();
        JsonObject project = firstProject(Scans.scan(dir));
        assertEquals("example.com/hello", project.get("artifact_id").getAsString());
        assertEquals("go mod", project.getAsJsonObject("package_manager").get("package_manager").getAsString());
        // No -airgap option is given here, yet the expected running mode is airgap.
        assertEquals("airgap", project.getAsJsonObject("package_manager").get("running_mode").getAsString());
        assertEquals("github.com/pkg/errors@v0.9.1", deps(project));
    }

    @Test
    void goModAloneOrAGraphFileAloneIsReadWithoutGo() throws Exception {
        // Each half of the test scans its own subfolder, so the two inputs and the two
        // dependency-tree.json files stay apart.
        Path mod = Files.createDirectory(dir.resolve("mod"));
        Files.writeString(mod.resolve("go.mod"), "module example.com/hello\n\ngo 1.20\n\nrequire github.com/pkg/errors v0.9.1\n\n"
                + "require (\n\tgolang.org/x/text v0.3.0\n)\n\nrequire (\n\tgolang.org/x/sys v0.1.0 // indirect\n)\n");
        JsonObject project = firstProject(Scans.scan(mod));
        assertEquals("example.com/hello", project.get("artifact_id").getAsString());
        assertEquals("go@1.20 github.com/pkg/errors@v0.9.1 golang.org/x/text@v0.3.0 golang.org/x/sys@v0.1.0", deps(project));

        // Each line has the form "parent child@version"; the file sits outside the scanned folder
        // and is passed by path.
        Path graph = Files.writeString(dir.resolve("graph.txt"), "example.com/hello github.com/pkg/errors@v0.9.1\n"
                + "example.com/hello golang.org/x/text@v0.3.0\n");
        // The scanned folder is empty, so the module name and the two dependencies can only come
        // from the graph file.
        project = firstProject(Scans.scan(Files.createDirectory(dir.resolve("graph")), "-airgap", "-goModGraphFile", graph.toString()));
        assertEquals("example.com/hello", project.get("artifact_id").getAsString());
        assertEquals("github.com/pkg/errors@v0.9.1 golang.org/x/text@v0.3.0", deps(project));
    }

    @Test
    void yarnProjectIsReadFromItsLockFile() throws Exception {
        Files.writeString(dir.resolve("package.json"), "{\"name\": \"web\", \"version\": \"2.0.0\", \"dependencies\": {\"chalk\": \"^2.4.2\"}}");
        Files.writeString(dir.resolve("yarn.lock"), "# yarn lockfile v1\n\n\nchalk@^2.4.2:\n  version \"2.4.2\"\n  dependencies:\n"
                + "    ansi-styles \"^3.2.1\"\n\nansi-styles@^3.2.1:\n  version \"3.2.1\"\n\nfsevents@^2.0.0:\n  version \"2.3.2\"\n\n"
                + "watcher@^1.0.0:\n  version \"1.0.0\"\n  optionalDependencies:\n    fsevents \"^2.0.0\"\n");
        JsonObject project = firstProject(Scans.scan(dir));
        assertEquals("web", project.get("artifact_id").getAsString());
        assertEquals("2.0.0", project.get("version").getAsString());
        assertEquals("Yarn", project.getAsJsonObject("package_manager").get("package_manager").getAsString());
        // Every lock entry is listed at top level in lock order, including fsevents and watcher,
        // which package.json does not declare. Each range resolves through the matching lock key,
        // e.g. "ansi-styles@^3.2.1" gives 3.2.1, and the optional dependency is nested under
        // watcher just as the plain one is under chalk.
        assertEquals("chalk@2.4.2(ansi-styles@3.2.1) ansi-styles@3.2.1 fsevents@2.3.2 watcher@1.0.0(fsevents@2.3.2)", deps(project));
    }

    @Test
    void systemScanListsTheHostsDpkgPackages() throws Exception {
        // This reads the machine running the tests, so dpkg must be installed there.
        JsonObject tree = Scans.scan(dir, "-scanType", "system");
        JsonObject project = tree.getAsJsonArray("projects").get(0).getAsJsonObject();
        assertEquals("dpkg", project.get("artifact_id").getAsString());
        assertTrue(tree.get("scan_name").getAsString().endsWith(" - dpkg"));
        assertTrue(deps(project).contains("dpkg@"), "the dpkg package itself is installed");
    }

    @Test
    void gitCheckoutFillsTheBuildInfo() throws Exception {
        goModule();
        // The branch is named at init, the commit is empty and gets its identity through -c, so no
        // git user config is needed, and origin gives the URL to read.
        for (String cmd : new String[] {"git init -q -b release", "git -c user.email=a@b -c user.name=n commit -q --allow-empty -m init",
                "git remote add origin https://example.com/acme/shop.git"}) {
            // Splitting on single spaces is enough because no argument holds a space; each command
            // must exit with 0 before the scan runs.
            assertEquals(0, new ProcessBuilder(cmd.split(" ")).directory(dir.toFile()).start().waitFor());
        }
        JsonObject info = Scans.scan(dir).getAsJsonObject("scan_buildCreationInfo");
        assertEquals("shop", info.get("repo_name").getAsString());
        assertEquals("release", info.get("branch").getAsString());
        assertEquals(40, info.get("commit_sha").getAsString().length());
        assertEquals("https://example.com/acme/shop.git", info.get("repo_url").getAsString());
    }

    @Test
    void svnWorkingCopyFillsTheBuildInfo(@TempDir File repo) throws Exception {
        FSRepositoryFactory.setup();
        SVNURL trunk = SVNRepositoryFactory.createLocalRepository(new File(repo, "billing"), true, false).appendPath("trunk", false);
        SVNClientManager svn = SVNClientManager.newInstance();
        // Creating trunk is the first commit, so the working copy is at revision 1, which is the
        // commit_sha expected below.
        svn.getCommitClient().doMkDir(new SVNURL[] {trunk}, "init");
        svn.getUpdateClient().doCheckout(trunk, dir.toFile(), SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        goModule();
        JsonObject info = Scans.scan(dir).getAsJsonObject("scan_buildCreationInfo");
        assertEquals("billing", info.get("repo_name").getAsString());
        assertEquals("trunk", info.get("branch").getAsString());
        assertEquals("1", info.get("commit_sha").getAsString());
        assertEquals(trunk.toString(), info.get("repo_url").getAsString());
    }

    @Test
    void logLevelOptionSetsTheRootLogger() throws Exception {
        // Setting INFO first keeps the first assert from depending on earlier tests; the finally
        // block keeps DEBUG from leaking into later ones.
        Configurator.setRootLevel(Level.INFO);
        try {
            run("-scanType", "binary");
            assertFalse(LogManager.getRootLogger().isDebugEnabled());
            // The binary scan type is refused, yet DEBUG is in effect afterwards, so the log level
            // is applied before the scan type is checked.
            run("-scanType", "binary", "-logLevel", "DEBUG");
            assertTrue(LogManager.getRootLogger().isDebugEnabled());
        } finally {
            Configurator.setRootLevel(Level.INFO);
        }
    }

    @Test
    void missingDepTreeFileStopsTheScan() throws Exception {
        goModule();
        // A valid Go module is present, so the missing tree shows that the run stopped at the
        // absent -depTreeFile rather than falling back to scanning the folder.
        run("-working_dir", dir.toString(), "--debug", "-depTreeFile", dir.resolve("missing.json").toString());
        assertFalse(Files.exists(dir.resolve("dependency-tree.json")));
    }
}
