/*
 * Runs docker-type scans of images laid out as folders by image, turned into tar files by saveTar
 * through docker save, or scanned by name tag. Results are checked through scan_name, the first
 * project's artifact id and deps, and the sorted scan_filesOfInterest names. OS packages come from
 * APK, DPKG and RPM databases, and package order is compared as sets. The last two tests call
 * Buffer and RPMBDBParser directly.
 */
package com.dorrozo.ci.imageBomTools;

import static com.dorrozo.ci.Scans.deps;
import static com.dorrozo.ci.Scans.firstProject;
import static com.dorrozo.ci.Scans.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.RPMBDBParser;
import com.dorrozo.ci.imageBomTools.utils.Buffer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Docker image scans of images made here: the docker stand-in of stubs/, which the build puts on
 * the tests' PATH, saves the image folders made under $DORROZO_DOCKER_IMAGES.
 */
class DockerScanTest {
    /**
     * Read once when the class loads; if the variable is unset, new File(null) throws
     * NullPointerException and the class fails to initialise.
     */
    static final File IMAGES = new File(System.getenv("DORROZO_DOCKER_IMAGES"));
    /**
     * Loaded once, then used both as the centos image database and as the base for the copy in the
     * last test.
     */
    static final byte[] RPM_PACKAGES = readResource("/rpm/Packages");

    @TempDir
    Path dir;

    /**
     * Wraps any failure, including a missing resource whose null stream makes readAllBytes throw,
     * in IllegalStateException, so it can be called from static field initialisers.
     */
    static byte[] readResource(String name) {
        try {
            return DockerScanTest.class.getResourceAsStream(name).readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An image folder: each file given as "layerN/path", content.
     */
    static String image(String nameTag, Object... files) throws Exception {
        // The folder for the tag is deleted first so that no files from an earlier call remain.
        // Files are name/content pairs: byte[] content is written as it is, anything else as the
        // bytes of its toString in the default charset.
        File image = new File(IMAGES, nameTag);
        FileUtils.deleteDirectory(image);
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(image, (String) files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1] instanceof byte[] ? (byte[]) files[i + 1] : files[i + 1].toString().getBytes());
        }
        return nameTag;
    }

    Path saveTar(String nameTag, String tarName) throws Exception {
        Path tar = dir.resolve(tarName);
        // inheritIO sends docker's output to the test log, and the exit code must be 0 before the
        // tar is used.
        assertEquals(0, new ProcessBuilder("docker", "save", nameTag, "-o", tar.toString()).inheritIO().start().waitFor());
        return tar;
    }

    static List<String> files(JsonObject tree) {
        List<String> files = new ArrayList<>();
        for (JsonElement file : tree.getAsJsonArray("scan_filesOfInterest")) {
            files.add(file.getAsJsonObject().get("filename").getAsString());
        }
        // Sorting makes the comparison independent of the order in which the scan lists files.
        files.sort(null);
        return files;
    }

    @Test
    void osPackagesOfAlpineDebianAndRpmImages() throws Exception {
        // Entries are separated by a blank line; P gives the name and V the version.
        image("alpine:3", "layer1/lib/apk/db/installed", "C:Q1a=\nP:musl\nV:1.2.4-r2\nA:x86_64\nS:383152\n\nC:Q1b=\nP:busybox\nV:1.36.1-r5\nA:x86_64\nS:509012\n");
        image("debian:12", "layer1/var/lib/dpkg/status", "Package: bash\nStatus: install ok installed\nVersion: 5.2.15-2\n\n"
                + "Package: zlib1g\nStatus: install ok installed\nVersion: 1:1.2.13\n\n");
        // The second layer holds a file unrelated to packages, so only the first layer's database
        // should add packages.
        image("centos:9", "layer1/var/lib/rpm/Packages", RPM_PACKAGES, "layer2/etc/motd", "hi");
        String[][] expected = {{"alpine:3", "APK", "musl@1.2.4-r2 busybox@1.36.1-r5"}, {"debian:12", "DPKG", "bash@5.2.15-2 zlib1g@1:1.2.13"},
                {"centos:9", "RPM", "bash@5.1.8-6.el9 openssl@1:3.0.7-24.el9 tzdata@2023c-1.el9"}};
        for (String[] image : expected) {
            // The tar file is named after the database type, for example apk-image.tar; scan_name
            // is expected to be that name without ".tar", and the artifact id to be the type
            // itself.
            String tarName = image[1].toLowerCase() + "-image.tar";
            JsonObject tree = scan(dir, "-scanType", "docker", "-dockerImageTarPath", saveTar(image[0], tarName).toString());
            assertEquals(image[1].toLowerCase() + "-image", tree.get("scan_name").getAsString());
            JsonObject project = firstProject(tree);
            assertEquals(image[1], project.get("artifact_id").getAsString());
            // Compared as sets, because the order of packages in the result is not fixed.
            assertEquals(new TreeSet<>(List.of(image[2].split(" "))), new TreeSet<>(List.of(deps(project).split(" "))));
        }
    }

    @Test
    void binariesOfTheLayersAndTheirPatterns() throws Exception {
        // Only libc.so and app.jar are expected by default. "*.so" narrows the result to libc.so,
        // while "/opt/app" adds tool.jar; readme.txt is never expected.
        image("shop:1", "layer1/usr/lib/libc.so", "base", "layer2/usr/lib/x/app.jar", "jar", "layer2/opt/app/tool.jar", "tool",
                "layer2/opt/app/readme.txt", "text");
        String tar = saveTar("shop:1", "shop.tar").toString();
        JsonObject tree = scan(dir, "-scanType", "docker", "-dockerImageTarPath", tar);
        assertEquals(List.of("app.jar", "libc.so"), files(tree));
        JsonObject jar = tree.getAsJsonArray("scan_filesOfInterest").get(0).getAsJsonObject();
        // Whichever binary is listed first, its sha1 must equal the SHA-1 of the content written
        // for it: "jar" for app.jar, "base" for libc.so.
        assertEquals(DigestUtils.sha1Hex(jar.get("filename").getAsString().equals("app.jar") ? "jar" : "base"), jar.get("sha1").getAsString());
        assertEquals(List.of("libc.so"), files(scan(dir, "-scanType", "docker", "-dockerImageTarPath", tar, "-dockerBinPattern", "*.so")));
        assertEquals(List.of("app.jar", "libc.so", "tool.jar"), files(scan(dir, "-scanType", "docker", "-dockerImageTarPath", tar, "-dockerBinPath", "/opt/app")));
    }

    @Test
    void imageNameTagIsSavedThroughDocker() throws Exception {
        // These paths have no layer prefix, unlike the other images.
        image("debian:slim", "var/lib/dpkg/status", "Package: dash\nStatus: install ok installed\nVersion: 0.5.12-2\n\n", "usr/lib/a.so", "a");
        JsonObject tree = scan(dir, "-scanType", "docker", "-dockerImageNameTag", "debian:slim");
        // When scanned by name tag, scan_name is the tag itself.
        assertEquals("debian:slim", tree.get("scan_name").getAsString());
        assertEquals("dash@0.5.12-2", deps(firstProject(tree)));
        assertEquals(List.of("a.so"), files(tree));
    }

    @Test
    void bufferReadsByteOrderSignAndSlices() {
        // With bytes FE FF 01 00, reading from 0 gives 0xFFFE as unsigned 16-bit little-endian, -2
        // as signed, 0x0001FFFE as unsigned 32-bit little-endian and 0xFEFF0100 as big-endian. The
        // no-argument reads are expected to start at 0 as well.
        Buffer buffer = new Buffer(new byte[] {(byte) 0xFE, (byte) 0xFF, 0x01, 0x00, 'a', 'b', 0, 'c'});
        assertEquals(0xFFFE, buffer.readUInt16LE(0));
        assertEquals(-2, buffer.readInt16LE(0));
        assertEquals(0x0001FFFEL, buffer.readUInt32LE());
        assertEquals(0xFEFF0100L, buffer.readUInt32BE(0));
        assertEquals(0xFEFF0100, buffer.readInt32BE());
        // The end 100 is past the 8 bytes and is limited to 8, giving 4 bytes 'a','b',0,'c';
        // toString stops at the zero byte, and get(1) on the slice is 'b', so indexes count from
        // the slice's start.
        Buffer slice = buffer.slice(4, 100);
        assertEquals(4, slice.getLength());
        assertEquals("ab", slice.toString());
        assertEquals('b', slice.bb.get(1));
        assertEquals(0x01, buffer.slice(2, 3).readUInt8(0));
        // An end before the start gives an empty slice, as does slice(5, 2).
        assertTrue(buffer.slice(5, 2).isEmpty());
    }

    @Test
    void rpmDatabaseWithEmptyBucketPagesAndAFullLastPage() throws Exception {
        image("rocky:9", "var/lib/rpm/Packages", readResource("/rpm/Packages-grown"));
        TreeSet<String> expected = new TreeSet<>();
        // The expected set holds 50 packages, pkg2 to pkg100 in steps of two, each with version
        // 1.N-1.el9.
        for (int number = 2; number <= 100; number += 2) {
            expected.add("pkg" + number + "@1." + number + "-1.el9");
        }
        JsonObject tree = scan(dir, "-scanType", "docker", "-dockerImageNameTag", "rocky:9");
        assertEquals(expected, new TreeSet<>(List.of(deps(firstProject(tree)).split(" "))));
        // A copy is changed so that the shared array stays intact; with byte 12 set to 0, the
        // parser must return an empty result rather than throw.
        byte[] notBdb = RPM_PACKAGES.clone();
        notBdb[12] = 0;
        assertTrue(new RPMBDBParser().getRPMBDBParseResult(new Buffer(notBdb)).isEmpty());
    }
}
