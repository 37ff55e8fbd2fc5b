/*
 * Runs uploads against a local server process loaded with ADVISORIES, either in this JVM through
 * Scans.run or in a child JVM through exitOf when the exit status or two runs at once are needed.
 * The tests then check the uploaded results, the reports written and the server's log. The last
 * test uses a JDK HttpServer that gives every request the same failing reply, to check that a
 * failed upload leads to no results request.
 */
package com.dorrozo.ci;

import static com.dorrozo.ci.Scans.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upload, report, compliance, policy and log jobs against the server stand-in.
 */
class ServerJobsTest {
    /**
     * One high vulnerability for ms 2.1.3 fixed in 2.1.4, an MIT license for ms and a policy named
     * strict that lists ms; project() pins ms at 2.1.3, so every scan of it hits all three.
     */
    static final String ADVISORIES = "{\"vulnerabilities\": [{\"id\": \"CVE-2020-0001\", \"library\": \"ms\", \"versions\": [\"2.1.3\"],"
            + " \"severity\": \"high\", \"fixed_version\": \"2.1.4\"}], \"licenses\": {\"ms\": \"MIT\"}, \"policies\": {\"strict\": [\"ms\"]}}";

    @TempDir
    Path dir;

    /**
     * The project is named after the folder, and its two dependencies give the lib_ver_count of 2
     * expected below.
     */
    Path project(String name) throws Exception {
        Path project = Files.createDirectories(dir.resolve(name));
        Files.writeString(project.resolve("package.json"), "{\"name\": \"" + name + "\", \"dependencies\": {\"ms\": \"2.1.3\", \"debug\": \"^4.3.4\"}}");
        return project;
    }

    @Test
    void sourceScanIsUploaded() throws Exception {
        try (StandInServer server = new StandInServer(dir, ADVISORIES)) {
            // The query below is the UTF-8 percent-encoding of this same -repo_name, so the
            // project is named after that option rather than the package name.
            run("-working_dir", project("shop").toString(), "-token", StandInServer.TOKEN, "-serverUrl", server.url, "-repo_name", "商店");
            JSONObject results = server.get("ci-scan-results/?scan_id=1").getJSONObject("results");
            assertEquals(2, results.getInt("lib_ver_count"));
            assertEquals(1, results.getJSONObject("issue_breakdown").getInt("high"));
            assertEquals(1, server.get("project/?project_name=%E5%95%86%E5%BA%97&repo_url=").getJSONObject("last_scan").getInt("id"));
        }
    }

    @Test
    void depTreeFileIsUploadedAsItIs() throws Exception {
        // The tree is uploaded unread by the scanner; its scan_name "given" becomes the project
        // name.
        Path tree = Files.writeString(dir.resolve("tree.json"), "{\"scan_name\": \"given\", \"projects\": [{\"artifact_id\": \"p\", \"dependencies\":"
                + " [{\"artifact_id\": \"ms\", \"group_id\": \"ms\", \"version\": \"2.1.3\", \"dependencies\": []}]}]}");
        try (StandInServer server = new StandInServer(dir, ADVISORIES)) {
            run("-working_dir", dir.toString(), "-token", StandInServer.TOKEN, "-serverUrl", server.url, "-depTreeFile", tree.toString());
            JSONObject results = server.get("ci-scan-results/?scan_id=1").getJSONObject("results");
            assertEquals("ms", results.getJSONArray("components").getJSONObject(0).getString("name"));
            assertEquals(1, server.get("project/?project_name=given&repo_url=").getJSONObject("last_scan").getInt("id"));
        }
    }

    @Test
    void csvAndRemediationReportsOfTheLastFinishedScan() throws Exception {
        try (StandInServer server = new StandInServer(dir, ADVISORIES)) {
            Path shop = project("shop");
            run("-working_dir", shop.toString(), "-token", StandInServer.TOKEN, "-serverUrl", server.url);
            // This second run uploads nothing and writes the reports of scan 1, the last finished
            // scan of the project.
            run("-working_dir", shop.toString(), "-token", StandInServer.TOKEN, "-serverUrl", server.url, "-disableDorrozoScan",
                    "-report", "csv-remediation", "-report_path", dir.toString());
            // Reports are written under report_path in dorrozo_report, in a folder named after the
            // project with "-report" added.
            File reports = dir.resolve("dorrozo_report/shop-report").toFile();
            assertEquals(List.of("scan-1-component.csv", "scan-1-licenses.csv", "scan-1-remediation-report.csv", "scan-1-vulnerability.csv"),
                    List.of(reports.list()).stream().sorted().toList());
            assertTrue(Files.readString(reports.toPath().resolve("scan-1-component.csv")).contains("ms,ms,2.1.3"));
            // The source version is 2.1.3, and the remediation and patch versions both come from
            // the advisory's fixed_version 2.1.4.
            assertEquals("scan_issue_id,source_version,remediation_version,patch_version\n2,2.1.3,2.1.4,2.1.4\n",
                    Files.readString(reports.toPath().resolve("scan-1-remediation-report.csv")));
        }
    }

    @Test
    void complianceFailsOnlyWhenThePolicyDeniesAComponent() throws Exception {
        try (StandInServer server = new StandInServer(dir, ADVISORIES)) {
            Path strict = project("strict-shop");
            Path open = project("open-shop");
            // Both child JVMs run at once against the same server; only the one naming the strict
            // policy, which lists ms, exits with 1.
            CompletableFuture<Integer> denied = CompletableFuture.supplyAsync(() -> exitOf(strict, server, "-checkCompliance", "-compliancePolicy", "strict"));
            CompletableFuture<Integer> allowed = CompletableFuture.supplyAsync(() -> exitOf(open, server, "-checkCompliance"));
            assertEquals(1, denied.get());
            assertEquals(0, allowed.get());
        }
    }

    /**
     * Wraps checked exceptions in IllegalStateException so it can run inside supplyAsync; the
     * token and server URL go before the caller's options.
     */
    static int exitOf(Path folder, StandInServer server, String... options) {
        List<String> args = new ArrayList<>(List.of("-token", StandInServer.TOKEN, "-serverUrl", server.url));
        args.addAll(List.of(options));
        try {
            return StandInServer.runProgram(folder, Map.of(), args.toArray(new String[0]));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void logFileReachesTheServerAfterATriggeredScan() throws Exception {
        try (StandInServer server = new StandInServer(dir, ADVISORIES)) {
            Path shop = project("shop");
            // The child JVM's working folder and home is dir, while the scanned folder is shop.
            assertEquals(0, exitOf(dir, server, "-working_dir", shop.toString()));
            assertTrue(server.log().contains("log of scan 1 received"), server.log());
            // The log file must be absent from both folders after the run, as the assertion
            // message states.
            assertTrue(Files.notExists(shop.resolve("dorrozo_report.log")) && Files.notExists(dir.resolve("dorrozo_report.log")),
                    "the log is removed without --debug");
        }
    }

    @Test
    void failedUploadsStartNoReport() throws Exception {
        // Two failures are tried: a 500 with a JSON body and a 200 whose body is not JSON. Each
        // gets its own server and project folder, shop500 or shop200.
        for (String[] reply : new String[][] {{"500", "{\"detail\": \"server error\"}"}, {"200", "<html>not json</html>"}}) {
            List<String> requests = new ArrayList<>();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                // -report csv would make the program request scan results after a good upload,
                // which is what the asserts below look for.
                run("-working_dir", project("shop" + reply[0]).toString(), "-token", "t", "-report", "csv",
                        "-serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            } finally {
                server.stop(0);
            }
            // The upload must be the first request, and no request after it may ask for scan
            // results.
            assertEquals("POST /ci-scan/", requests.get(0));
            assertTrue(requests.stream().noneMatch(r -> r.contains("ci-scan-results")), requests.toString());
        }
    }
}
