/*
 * Runs the program in a child JVM through StandInServer.runProgram, against a local server process
 * started for each test, and checks exit statuses, the printed output, files under the test folder
 * and what the server returns for its query paths. The test folder is both the working folder and
 * the home of each run, so the tokens that --auth saves there are read by the later runs of the
 * same test. Scan ids are counted from 1 in upload order for each server. The last test calls the
 * Utils request helpers in this JVM against a JDK HttpServer that replies with whatever status the
 * request path names.
 */
package com.dorrozo.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrozo.ci.CLI.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The --auth, --logout and --cliScan modes against the server stand-in, each run as its own
 * program with the test folder as its home.
 */
class CliJobsTest {
    /**
     * A new folder per test means no config.properties, reports or output log carries over from
     * another test.
     */
    @TempDir
    Path dir;

    /**
     * -serverUrl is always appended after the caller's arguments, and no extra environment
     * variables are passed.
     */
    int cli(StandInServer server, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("-serverUrl", server.url));
        return StandInServer.runProgram(dir, Map.of(), all.toArray(new String[0]));
    }

    /**
     * runProgram redirects output to this file, which replaces its contents, so this holds only
     * what the latest run printed.
     */
    String output() throws Exception {
        return Files.readString(dir.resolve("program-output.log"));
    }

    Path binaries() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("binaries/lib"));
        Files.writeString(folder.resolve("commons-io-2.11.0.jar"), "jar");
        Files.writeString(folder.resolve("libfoo-1.2.so"), "so");
        return folder.getParent();
    }

    JSONObject results(StandInServer server, int scanId) throws Exception {
        return server.get("ci-scan-results/?scan_id=" + scanId).getJSONObject("results");
    }

    @Test
    void apiKeyThenScansOfAFolderAZipAndAFile() throws Exception {
        try (StandInServer server = new StandInServer(dir, "{}")) {
            assertEquals(0, cli(server, "--auth", "-api_key", StandInServer.TOKEN));
            assertEquals(0, cli(server, "--cliScan", "-file", binaries().toString(), "-project_name", "firmware"));
            // The output is passed as the assertion message so a failure shows what the program
            // printed.
            assertTrue(output().contains("\"libraryCount\": 2"), output());
            assertEquals("commons-io", results(server, 1).getJSONArray("components").getJSONObject(0).getString("name"));
            // A single file is scanned here instead of a folder, as scan 2.
            assertEquals(0, cli(server, "--cliScan", "-file", dir.resolve("binaries/lib/libfoo-1.2.so").toString(), "-project_name", "firmware"));
            assertEquals("libfoo@1.2", results(server, 2).getJSONArray("components").getJSONObject(0).getString("name") + "@"
                    + results(server, 2).getJSONArray("components").getJSONObject(0).getString("version"));
            // Both uploads used the same -project_name, so they land in one project.
            assertEquals(1, server.get("v1/projects/").getJSONArray("results").length());
        }
    }

    @Test
    void reportsOfACliScanAreSaved() throws Exception {
        try (StandInServer server = new StandInServer(dir, "{}")) {
            cli(server, "--auth", "-api_key", StandInServer.TOKEN);
            assertEquals(0, cli(server, "--cliScan", "-file", binaries().toString(), "-project_name", "firmware",
                    "-report_format", "csv", "-report_path", dir.resolve("reports").toString()));
            // The rows come in the order the binaries were scanned, with an empty group for both.
            assertEquals("name,group,version\ncommons-io,,2.11.0\nlibfoo,,1.2\n", Files.readString(dir.resolve("reports/scan-1-component.csv")));
        }
    }

    @Test
    void webhookReceivesTheScanDetails() throws Exception {
        CompletableFuture<String> delivered = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which is read back when the webhook URL is
        // built.
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/hook", exchange -> {
            delivered.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        listener.start();
        try (StandInServer server = new StandInServer(dir, "{}")) {
            cli(server, "--auth", "-api_key", StandInServer.TOKEN);
            assertEquals(0, cli(server, "--cliScan", "-file", binaries().toString(), "-project_name", "firmware",
                    "-webhook", "http://127.0.0.1:" + listener.getAddress().getPort() + "/hook"));
            // getNow does not wait, so the program must deliver the webhook before it exits;
            // otherwise the empty object makes getString throw and the test fails.
            JSONObject callback = new JSONObject(delivered.getNow("{}"));
            assertEquals("1", callback.getString("scan_id"));
            assertEquals("firmware", callback.getJSONObject("scan").getString("project_name"));
            // A count of 2 matches the two binaries uploaded.
            assertEquals(2, callback.getJSONObject("summary").getInt("lib_ver_count"));
        } finally {
            listener.stop(0);
        }
    }

    @Test
    void newAccountScansAProjectByIdAndListsProjects() throws Exception {
        try (StandInServer server = new StandInServer(dir, "{}")) {
            cli(server, "--auth", "-api_key", StandInServer.TOKEN);
            cli(server, "--cliScan", "-file", binaries().toString(), "-project_name", "firmware");
            assertEquals(0, cli(server, "--auth", "--create_user", "-email", "ann@example.com", "-password", "pw", "-username", "ann"));
            // Only the presence of the key is checked, not its value.
            assertTrue(Files.readString(dir.resolve(".dorrozo/config.properties")).contains("userToken="));
            // Project id 1 is the project made by the first scan; the two uploads become scans 2
            // and 3, and a single jar gives a count of 1.
            assertEquals(0, cli(server, "--cliScan", "-file", dir.resolve("binaries/lib/commons-io-2.11.0.jar").toString(), "-project_id", "1",
                    "-project_version", "v2"));
            assertEquals(1, results(server, 2).getInt("lib_ver_count"));
            assertEquals(0, cli(server, "--cliScan", "-file", dir.resolve("binaries/lib/libfoo-1.2.so").toString(), "-project_id", "1",
                    "-project_version", "v2"));
            assertEquals("libfoo", results(server, 3).getJSONArray("components").getJSONObject(0).getString("name"));
            assertEquals(0, cli(server, "--cliScan", "--list_projects"));
            // Each listed project is printed as id, a tab and the name.
            assertTrue(output().contains("1\tfirmware"), output());
        }
    }

    @Test
    void bomDetectRunsTheLocalScanAndUploadsItsTree() throws Exception {
        Path project = Files.createDirectories(dir.resolve("web"));
        Files.writeString(project.resolve("package.json"), "{\"name\": \"web\", \"dependencies\": {\"ms\": \"2.1.3\"}}");
        try (StandInServer server = new StandInServer(dir, "{}")) {
            cli(server, "--auth", "-api_key", StandInServer.TOKEN);
            assertEquals(0, cli(server, "--cliScan", "--bom_detect", "-file", project.toString()));
            JSONArray components = results(server, 1).getJSONArray("components");
            assertEquals("ms@2.1.3", components.getJSONObject(0).getString("name") + "@" + components.getJSONObject(0).getString("version"));
            assertEquals(1, server.get("project/?project_name=web&repo_url=").getJSONObject("last_scan").getInt("id"));
        }
    }

    @Test
    void logoutRemovesTheTokensSoTheServerRefusesLaterScans() throws Exception {
        try (StandInServer server = new StandInServer(dir, "{}")) {
            cli(server, "--auth", "-api_key", StandInServer.TOKEN);
            assertEquals(0, cli(server, "--logout"));
            assertFalse(Files.exists(dir.resolve(".dorrozo/config.properties")));
            // With the tokens gone, the scan exits with 2 and the server's 401 is printed.
            assertEquals(2, cli(server, "--cliScan", "-file", binaries().toString(), "-project_name", "firmware"));
            assertTrue(output().contains("Response status: 401"), output());
            assertEquals(2, cli(server, "--cliScan", "--bom_detect", "-file", binaries().toString()));
            // The bom_detect path also exits with 2, and it reports its failure without printing a
            // stack trace.
            assertTrue(output().contains("Bom detect scan failed.") && !output().contains("Exception"), output());
        }
    }

    @Test
    void dockerBinaryDiscoveryUploadsTheFoundBinaries() throws Exception {
        // The folder named by DORROZO_DOCKER_IMAGES is outside the test folder, so the image
        // folder is deleted first to drop files left by an earlier run; the child JVM inherits the
        // variable.
        File image = new File(System.getenv("DORROZO_DOCKER_IMAGES"), "shop:2");
        FileUtils.deleteDirectory(image);
        Files.createDirectories(image.toPath().resolve("usr/lib"));
        Files.writeString(image.toPath().resolve("usr/lib/libssl-3.0.so"), "so");
        try (StandInServer server = new StandInServer(dir, "{}")) {
            cli(server, "--auth", "-api_key", StandInServer.TOKEN);
            // DORROZO_IMPORT_URL sends the discovered binaries to the server's ci-scan/ path even
            // though -disableDorrozoScan is given; the project is named after the image tag with
            // "-binaryDiscovery" added.
            assertEquals(0, StandInServer.runProgram(dir, Map.of("DORROZO_IMPORT_URL", server.url + "ci-scan/"),
                    "-scanType", "docker", "-dockerImageNameTag", "shop:2", "-binaryDiscovery", "-disableDorrozoScan"));
            assertEquals("shop:2-binaryDiscovery", server.get("v1/projects/").getJSONArray("results").getJSONObject(0).getString("name"));
            assertEquals("libssl", results(server, 1).getJSONArray("components").getJSONObject(0).getString("name"));
        }
    }

    @Test
    void requestHelpersUseTheStoredTokensAndTellStatusesApart() throws Exception {
        // Utils reads its config from user.home in this JVM, so the original value is restored in
        // finally for other tests.
        String home = System.getProperty("user.home");
        List<String> tokens = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The reply status is the number in the path, e.g. "/404" answers 404, always with the
        // body {"ok": true}; the Authorization header of each request is recorded, or null when
        // absent.
        server.createContext("/", exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("Authorization"));
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            byte[] body = "{\"ok\": true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            System.setProperty("user.home", dir.toString());
            // A fresh home has no stored token yet.
            assertNull(Utils.getConfig(Utils.ORGANIZATION_TOKEN));
            Utils.setConfig(Utils.ORGANIZATION_TOKEN, "org");
            // With only the organization token stored, it is the one sent; a 200 returns the
            // parsed body.
            assertTrue(Utils.getRequest(url + "200", "get", true, new int[] {}, null).getBoolean("ok"));
            Utils.setConfig(Utils.USER_TOKEN, "user");
            // Once a user token is stored it is sent instead; a status in the given list returns
            // an object holding statusCode in place of the body.
            assertEquals(404, Utils.getRequest(url + "404", "get", true, new int[] {404}, null).getInt("statusCode"));
            // A 500 that is not listed gives null, and the explicit token "given" is sent in place
            // of the stored one.
            assertNull(Utils.getRequest(url + "500", "get", true, new int[] {404}, "given"));
            // A 201 that is not listed still returns the body.
            assertTrue(Utils.postRequest(url + "201", "post", "{}", true, new int[] {}, null).getBoolean("ok"));
            // A listed status wins even for 200, giving the statusCode object.
            assertEquals(200, Utils.postRequest(url + "200", "post", null, true, new int[] {200}, null).getInt("statusCode"));
            // With false, the result is null even on 200, and, as the last assert shows, no
            // Authorization header is sent.
            assertNull(Utils.postRequest(url + "200", "post", null, false, new int[] {}, null));
            // Per request: org alone, user after it is stored, the explicit token, then user for
            // both posts.
            assertEquals(List.of("org", "user", "given", "user", "user"), tokens.subList(0, 5));
            assertNull(tokens.get(5));
        } finally {
            System.setProperty("user.home", home);
            server.stop(0);
        }
    }
}
