/*
 * Builds Maven, Pipenv, Conda, RubyGems and Composer projects in a temporary folder and scans
 * them. Each test checks the package manager label, project coordinates and deps text from the
 * Scans helpers. Most tools are tried twice, once with a lock file and once with only the declared
 * manifest, usually as locked and declared subfolders scanned separately. The last test mixes
 * broken files for several tools with one valid requirements.txt, to check that a file that fails
 * to parse drops only its own tool's project.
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
 * The Maven, Pipenv, Conda, RubyGems and Composer tools on projects made here.
 */
class ManifestToolsTest {
    @TempDir
    Path dir;

    /**
     * Writes text under dir, first creating any missing parent folders, and overwrites an earlier
     * file at the same path.
     */
    void write(String path, String text) throws Exception {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }

    /**
     * The project has no groupId or version of its own, so both must come from parent. gson's
     * version is a property reference, junit's version appears only in dependencyManagement, and
     * the plugin's dependency must not be listed.
     */
    static final String POM = "<project><modelVersion>4.0.0</modelVersion><parent><groupId>com.acme</groupId><artifactId>parent</artifactId>"
            + "<version>2.0</version></parent><artifactId>app</artifactId><properties><gson.version>2.11.0</gson.version></properties>"
            + "<dependencyManagement><dependencies><dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13.2</version>"
            + "</dependency></dependencies></dependencyManagement><dependencies>"
            + "<dependency><groupId>com.google.code.gson</groupId><artifactId>gson</artifactId><version>${gson.version}</version></dependency>"
            + "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><scope>test</scope></dependency></dependencies>"
            + "<build><plugins><plugin><artifactId>maven-jar-plugin</artifactId><dependencies><dependency><groupId>x</groupId>"
            + "<artifactId>plugin-only</artifactId><version>1</version></dependency></dependencies></plugin></plugins></build></project>";

    @Test
    void mavenTreeComesFromMvn() throws Exception {
        write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>com.acme</groupId><artifactId>app</artifactId><version>1.0</version>"
                + "<dependencies><dependency><groupId>com.google.code.gson</groupId><artifactId>gson</artifactId><version>2.11.0</version>"
                + "</dependency></dependencies></project>");
        JsonObject project = firstProject(scan(dir));
        assertEquals("Maven/normal", packageManager(project));
        assertEquals("app@1.0", project.get("artifact_id").getAsString() + "@" + project.get("version").getAsString());
        // The pom names gson alone, so error_prone_annotations 2.27.0 as its child can only come
        // from a resolved tree.
        assertEquals("gson@2.11.0(error_prone_annotations@2.27.0)", deps(project));
    }

    @Test
    void mavenAirgapReadsWhatThePomDeclares() throws Exception {
        write("pom.xml", POM);
        JsonObject project = firstProject(scan(dir, "-airgap"));
        assertEquals("Maven/airgap", packageManager(project));
        // group_id com.acme and version 2.0 are taken from the parent element, since the POM
        // declares neither for itself.
        assertEquals("com.acme", project.get("group_id").getAsString());
        assertEquals("2.0", project.get("version").getAsString());
        assertEquals("gson@2.11.0 junit@4.13.2", deps(project));
        JsonArray dependencies = project.getAsJsonArray("dependencies");
        // gson has no scope element and is expected as compile; junit keeps its declared test
        // scope.
        assertEquals("compile", dependencies.get(0).getAsJsonObject().get("scope").getAsString());
        assertEquals("test", dependencies.get(1).getAsJsonObject().get("scope").getAsString());
    }

    @Test
    void failingMvnRunFallsBackToEachPom() throws Exception {
        // A shared head for both modules, whose parent supplies groupId com.acme and version 1.0;
        // it is left unclosed so that each module can append its artifactId and close the project.
        String parent = "<project><modelVersion>4.0.0</modelVersion><parent><groupId>com.acme</groupId><artifactId>parent</artifactId>"
                + "<version>1.0</version></parent>";
        write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>com.acme</groupId><artifactId>parent</artifactId>"
                + "<version>1.0</version><packaging>pom</packaging><modules><module>mod-a</module><module>mod-b</module></modules></project>");
        write("mod-a/pom.xml", parent + "<artifactId>mod-a</artifactId></project>");
        write("mod-b/pom.xml", parent + "<artifactId>mod-b</artifactId><dependencies><dependency><groupId>com.acme</groupId>"
                + "<artifactId>mod-a</artifactId><version>1.0</version></dependency><dependency><groupId>com.google.code.gson</groupId>"
                + "<artifactId>gson</artifactId><version>2.11.0</version></dependency></dependencies></project>");
        // No -airgap flag is passed, yet the first project is expected to carry the airgap label.
        JsonArray projects = scan(dir).getAsJsonArray("projects");
        assertEquals("Maven/airgap", packageManager(projects.get(0).getAsJsonObject()));
        // Index 2 is expected to be mod-b, after the parent and mod-a; the sibling mod-a shows up
        // as an ordinary dependency at its declared 1.0.
        assertEquals("mod-a@1.0 gson@2.11.0", deps(projects.get(2).getAsJsonObject()));
    }

    @Test
    void pipenvReadsTheLockFileElseThePipfile() throws Exception {
        write("locked/Pipfile", "[packages]\nrequests = \"*\"\n");
        // The lock file's versions carry an "==" prefix that is stripped; idna is in the lock but
        // not in the Pipfile, so the default section is listed as it stands, followed by develop.
        write("locked/Pipfile.lock", "{\"default\": {\"requests\": {\"version\": \"==2.28.1\"}, \"idna\": {\"version\": \"==3.4\"}},"
                + " \"develop\": {\"pytest\": {\"version\": \"==7.4.0\"}}}");
        // Mixes an exact "==" pin, an inline table with a "*" version and extras, and a quoted key
        // under dev-packages.
        write("declared/Pipfile", "[packages]\nrequests = \"==2.28.1\"\nflask = {version = \"*\", extras = [\"async\"]}\n\n[dev-packages]\n\"pytest\" = \"*\"\n");
        JsonObject locked = firstProject(scan(dir.resolve("locked")));
        assertEquals("pipenv/airgap", packageManager(locked));
        assertEquals("requests@2.28.1 idna@3.4 pytest@7.4.0", deps(locked));
        // Index 2 is pytest, which comes from the lock's develop section, and it keeps that
        // section's name as its scope.
        assertEquals("develop", locked.getAsJsonArray("dependencies").get(2).getAsJsonObject().get("scope").getAsString());
        // Without a lock, only the "==" pin yields a version; flask and pytest, declared as "*",
        // are expected with empty versions.
        assertEquals("requests@2.28.1 flask@ pytest@", deps(firstProject(scan(dir.resolve("declared")))));
    }

    @Test
    void condaPackagesAndTheirPipListUnderPython() throws Exception {
        // Covers a channel prefix and a build string on numpy, a ">=" bound on scipy, and a nested
        // pip list.
        write("environment.yml", "name: science\ndependencies:\n  - python=3.9\n  - conda-forge::numpy=1.21.2=py39h1\n  - scipy>=1.7\n"
                + "  - pip:\n    - requests==2.26.0\n    - rich\n");
        // The pip list becomes a second project right after the conda one, so index 0 is conda and
        // index 1 is the pip list.
        JsonArray projects = scan(dir).getAsJsonArray("projects");
        JsonObject conda = projects.get(0).getAsJsonObject();
        JsonObject python = projects.get(1).getAsJsonObject();
        assertEquals("science", conda.get("artifact_id").getAsString());
        assertEquals("conda/airgap", packageManager(conda));
        // numpy keeps only 1.21.2, without the channel or the build string, and scipy's ">=" bound
        // gives no version.
        assertEquals("python@3.9 numpy@1.21.2 scipy@", deps(conda));
        assertEquals("pip/airgap", packageManager(python));
        // requests gets its version from "==", while the bare rich entry has none.
        assertEquals("requests@2.26.0 rich@", deps(python));
    }

    @Test
    void gemsComeFromTheLockFileElseTheGemfile() throws Exception {
        write("locked/Gemfile", "gem 'rails'\n");
        // Under specs, a four-space line is a gem with its version and a six-space line a
        // dependency of the gem above it. DEPENDENCIES names only rails, the single top-level
        // entry.
        write("locked/Gemfile.lock", "GEM\n  remote: https://rubygems.org/\n  specs:\n    nio4r (2.5.8)\n    puma (6.0.0)\n      nio4r (~> 2.0)\n"
                + "    rails (7.0.4)\n      puma\n\nPLATFORMS\n  ruby\n\nDEPENDENCIES\n  rails (~> 7.0)!\n\nBUNDLED WITH\n   2.3.7\n");
        // Quote style and indentation vary here; neither gem gets a version, since "~> 3.0" is a
        // range and puma has no version at all.
        write("declared/Gemfile", "source 'https://rubygems.org'\ngem \"sinatra\", '~> 3.0'\n  gem 'puma'\n");
        JsonObject locked = firstProject(scan(dir.resolve("locked")));
        assertEquals("RubyGems/airgap", packageManager(locked));
        // Only rails is at top level, with puma under it and nio4r under puma, each at the version
        // from its own spec line.
        assertEquals("rails@7.0.4(puma@6.0.0(nio4r@2.5.8))", deps(locked));
        assertEquals("sinatra@ puma@", deps(firstProject(scan(dir.resolve("declared")))));
    }

    @Test
    void composerLockVersionsElseDeclaredOnes() throws Exception {
        // php and ext-json are platform requirements and are not expected among the dependencies.
        write("locked/composer.json", "{\"name\": \"acme/site\", \"require\": {\"php\": \">=8.0\", \"ext-json\": \"*\", \"monolog/monolog\": \"^3.0\"}}");
        write("locked/composer.lock", "{\"packages\": [{\"name\": \"monolog/monolog\", \"version\": \"3.4.0\", \"require\": {\"php\": \">=8.1\","
                + " \"psr/log\": \"^2.0\"}}, {\"name\": \"psr/log\", \"version\": \"v3.0.0\"}]}");
        write("declared/composer.json", "{\"require-dev\": {\"phpunit/phpunit\": \"^10.0\"}}");
        JsonObject locked = firstProject(scan(dir.resolve("locked")));
        // artifact_id comes from the name in composer.json.
        assertEquals("acme/site", locked.get("artifact_id").getAsString());
        assertEquals("Composer/airgap", packageManager(locked));
        // psr/log appears under monolog with its leading "v" dropped, and the php requirement in
        // monolog's require is left out.
        assertEquals("monolog/monolog@3.4.0(psr/log@3.0.0)", deps(locked));
        JsonObject declared = firstProject(scan(dir.resolve("declared")));
        // Without a name in composer.json, the artifact id falls back to the folder name.
        assertEquals("declared", declared.get("artifact_id").getAsString());
        // With no lock file, "^10.0" loses its caret and gives 10.0, and require-dev entries are
        // listed.
        assertEquals("phpunit/phpunit@10.0", deps(declared));
    }

    @Test
    void malformedFilesAreSkippedAndOtherToolsStillReport() throws Exception {
        // Every file before requirements.txt is broken or incomplete, including a Gemfile.lock
        // with no DEPENDENCIES section.
        write("pom.xml", "<project><dependencies>");
        write("Pipfile.lock", "{ not json");
        write("environment.yml", "dependencies: [a\n");
        write("Gemfile", "gem 'rails'\n");
        write("Gemfile.lock", "GEM\n  specs:\n    rails (7.0.4)\n");
        write("composer.json", "{\"require\": {\"a/b\": \"1\"}}");
        write("composer.lock", "{\"packages\": [");
        write("requirements.txt", "requests==2.28.1\n");
        JsonArray projects = scan(dir, "-airgap").getAsJsonArray("projects");
        // Exactly one project is expected: the pip one from the valid requirements.txt.
        assertEquals(1, projects.size());
        assertEquals("pip/airgap", packageManager(projects.get(0).getAsJsonObject()));
    }
}
