package com.dorrozo.ci;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the program as its main method does, and reads the dependency-tree.json it writes.
 */
public class Scans {
    /**
     * Parses and runs in this JVM, as the main method would, so no exit status comes back;
     * StandInServer.runProgram gives one.
     */
    public static void run(String... args) throws InterruptedException {
        CommandParameters commandParameters = new CommandParameters();
        commandParameters.parseCommandLine(args);
        new Application().run(commandParameters);
    }

    /**
     * A local scan of dir with --debug -disableDorrozoScan and the given options.
     */
    public static JsonObject scan(Path dir, String... options) throws Exception {
        // --debug keeps dorrozo_report.log in dir for tests that read it, and -disableDorrozoScan
        // keeps the scan local.
        List<String> args = new ArrayList<>(List.of("-working_dir", dir.toString(), "--debug", "-disableDorrozoScan"));
        args.addAll(Arrays.asList(options));
        run(args.toArray(new String[0]));
        return JsonParser.parseString(Files.readString(dir.resolve("dependency-tree.json"))).getAsJsonObject();
    }

    public static JsonObject firstProject(JsonObject tree) {
        // Fails with an index error when the tree has no projects.
        return tree.getAsJsonArray("projects").get(0).getAsJsonObject();
    }

    public static String packageManager(JsonObject project) {
        JsonObject pm = project.getAsJsonObject("package_manager");
        return pm.get("package_manager").getAsString() + "/" + pm.get("running_mode").getAsString();
    }

    /**
     * The node's dependencies as "name@version" with their own in brackets, such as
     * "a@1(b@2) c@3".
     */
    public static String deps(JsonObject node) {
        StringBuilder out = new StringBuilder();
        for (JsonElement child : node.getAsJsonArray("dependencies")) {
            JsonObject c = child.getAsJsonObject();
            out.append(c.get("artifact_id").getAsString()).append('@').append(c.get("version").getAsString());
            String nested = deps(c);
            // Leaves get no brackets; trim drops the last separator, and a node with no
            // dependencies gives "".
            out.append(nested.isEmpty() ? "" : "(" + nested + ")").append(' ');
        }
        return out.toString().trim();
    }
}
