package com.dorrozo.ci;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Dorrozo server stand-in of stubs/, started on a free local port for one test.
 */
public class StandInServer implements AutoCloseable {
    public static final String TOKEN = "test-token";
    public final String url;
    private final Process process;
    private final Path log;

    public StandInServer(Path dir, String advisories) throws Exception {
        Path advisoriesFile = Files.writeString(dir.resolve("advisories.json"), advisories);
        log = dir.resolve("stand-in.log");
        process = new ProcessBuilder("python3", new File("stubs/dorrozo-server.py").getAbsolutePath(), "--port", "0",
                "--token", TOKEN, "--advisories", advisoriesFile.toString()).redirectError(log.toFile()).start();
        String firstLine = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        url = firstLine.replace("listening on ", "");
    }

    /**
     * GET of a path of the server, with the token, as JSON.
     */
    public JSONObject get(String path) throws Exception {
        // The token goes as the whole Authorization value, with no scheme.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).header("Authorization", TOKEN).build();
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * What the stand-in logged: one line a request it answered.
     */
    public String log() throws Exception {
        return Files.readString(log);
    }

    /**
     * Runs the program in its own JVM, with dir as its working folder and home, and gives its exit
     * status; what it printed is in dir/program-output.log.
     */
    public static int runProgram(Path dir, Map<String, String> environment, String... args) throws Exception {
        // Same java and classpath as the tests; user.home points into dir.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), Application.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder program = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("program-output.log").toFile());
        program.environment().putAll(environment);
        return program.start().waitFor();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
