/*
 * Builds small trees of files in a JUnit temporary folder and checks FileUtil's searches. It
 * covers how depth limits count levels, that globs match file names only and follow symbolic
 * links, and that a missing root gives an empty list. It also checks that the subfolder test
 * compares paths and that found jar files carry a SHA-1 of their bytes.
 */
package com.dorrozo.ci.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    @TempDir
    Path dir;

    List<String> names(List<File> files) {
        return files.stream().map(f -> dir.relativize(f.toPath()).toString()).collect(Collectors.toList());
    }

    /**
     * Writes the relative path itself as the file's content, which is why the SHA-1 check below
     * hashes the path string.
     */
    void touch(String path) throws Exception {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), path);
    }

    @Test
    void depthCountsTheFoldersOwnEntriesAsOne() throws Exception {
        touch("build.gradle");
        touch("app/build.gradle");
        touch("app/lib/build.gradle");
        // Depth 1 covers only the folder's own entries, so app/build.gradle first appears at depth
        // 2 and app/lib/build.gradle appears at neither. findFiles is expected to give the same
        // result as depth 1 here.
        assertEquals(List.of("build.gradle"), names(FileUtil.findFilesToDepth(dir.toFile(), "build.gradle", 1)));
        assertEquals(List.of("build.gradle", "app/build.gradle"), names(FileUtil.findFilesToDepth(dir.toFile(), "build.gradle", 2)));
        assertEquals(List.of("build.gradle"), names(FileUtil.findFiles(dir.toFile(), "build.gradle")));
    }

    @Test
    void globMatchesFileNamesOnlyAndFollowsLinks() throws Exception {
        touch("requirements.txt");
        touch("docs/dev-requirements.pip");
        touch("requirement.d/base.txt");
        touch("etc/usr-os-release");
        Files.createSymbolicLink(dir.resolve("etc/os-release"), dir.resolve("etc/usr-os-release"));
        // The folder requirement.d matches the pattern by name but is not returned. Its base.txt
        // is not returned either, because that name does not match.
        assertEquals(List.of("requirements.txt", "docs/dev-requirements.pip"), names(FileUtil.findFilesToDepth(dir.toFile(), "*requirement*", 3)));
        assertEquals(List.of("etc/os-release", "etc/usr-os-release"), names(FileUtil.findFiles(dir.resolve("etc").toFile(), "*release")));
        assertTrue(FileUtil.findFilesToDepth(dir.resolve("absent").toFile(), "*", 3).isEmpty());
    }

    @Test
    void findFileLooksOnlyInTheFolderItself() throws Exception {
        touch("sub/go.mod");
        assertNull(FileUtil.findFile(dir.toFile(), "go.mod"));
        // A directory entry is expected to be returned when its name matches.
        assertEquals(dir.resolve("sub").toFile(), FileUtil.findFile(dir.toFile(), "sub"));
    }

    @Test
    void subDirectoryIsJudgedByPathNotByName() {
        File parent = dir.resolve("app").toFile();
        assertTrue(FileUtil.isSubDirectory(parent, dir.resolve("app/web").toFile()));
        // app-web shares the text prefix app but sits beside that folder, not under it.
        assertFalse(FileUtil.isSubDirectory(parent, dir.resolve("app-web").toFile()));
    }

    @Test
    void filesOfInterestCarryTheirSha1() throws Exception {
        touch("lib/a.jar");
        var found = FileUtil.getFilesOfInterest(FileUtil.findJarFiles(dir.toString(), 3, 3));
        assertEquals(1, found.size());
        assertEquals("a.jar", found.get(0).getFilename());
        assertEquals(org.apache.commons.codec.digest.DigestUtils.sha1Hex("lib/a.jar"), found.get(0).getSha1());
    }
}
