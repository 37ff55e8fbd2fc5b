/*
 * Holds each command-line option as a JCommander-annotated field with its default value, and
 * parseCommandLine fills these fields in place. Option names match without regard to case. Once
 * parsing is done, the help and version flags print their output at once, and callers then read
 * those same flags to decide whether to go on. Any parse failure prints the stack trace and exits
 * the process with status 2.
 */
package com.dorrozo.ci;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommandParameters {
    @Parameter(names = {"-t", "-token", "--dorrozo_token"}, description = "Dorrozo token used for authentication. This will override Environment variable SCANTISTTOKEN", order = 0)
    String token = StringUtils.EMPTY;

    @Parameter(names = "-serverUrl", description = "Dorrozo API service URL. https://api.vendor.example/ for production. This will override Environment variable DORROZO_IMPORT_URL", order = 1)
    String serverUrl = StringUtils.EMPTY;

    @Parameter(names = "-scanType", description = "specify dorrozo scan type at server side. choices are `binary` and `source_code`. Default value is `source_code`", order = 2)
    String scanType =  "source_code";

    @Parameter(names = { "-airgap", "-offline"}, description = "To run in offline mode, assume no internet access is available and project is not built in the running environment, results will be limited.", order = 3)
    boolean isAirgap;

    /**
     * Defaults to the JVM's working directory, read when the object is created.
     */
    @Parameter(names = { "-f", "-working_dir", "-binary_file" }, description = "Project root directory for source code scan. Zip or binary file absolute path for binary scan. Default value will be current working directory", order = 4)
    String  working_dir = System.getProperty("user.dir");

    /**
     * File detection depth below the working directory; the default is 2.
     */
    @Parameter(names = "-depth", description = "For file detection depth relative to root directory.", order = 5)
    int     depth = 2;

    @Parameter(names = {"-p", "-project_name", "-repo_name"}, description = "Referring to Dorrozo project name, scan result will appear under this project. If not found, a new project with this name will be created", order = 6)
    String  repo_name = StringUtils.EMPTY;

    @Parameter(names = "-monoMode", description = "To search for projects including sub directories. Default search depth is 5, you can override with option -recursiveDepth", order = 7)
    boolean isMonoMode = false;

    /**
     * Read together with monoMode; both use order 7, so the usage listing places them side by
     * side.
     */
    @Parameter(names = "-recursiveDepth", description = "Mono mode recursive search depth", order = 7)
    int     recursiveDepth = 5;

    @Parameter(names = "-project_version", description = "Binary project upload version number. Optional, value will be read after project name is specified", order = 8)
    String  projectVersion = StringUtils.EMPTY;

    @Parameter(names = "-disableDorrozoScan", description = "Do not upload result to dorrozo portal when detector finishes successfully", order = 9)
    boolean triggerScan = true;

    @Parameter(names = "-download_report", description = "When detector finished, wait dorrozo portal to generate scan report and save to local disk", order = 10)
    boolean doDownloadReport;

    @Parameter(names = "-npmPackageJsonFilePath", description = "Custom Npm Package json file absolute path", order = 11)
    String  npmPackageJsonFile = "";

    @Parameter(names = "-goModGraphFile", description = "Output of `go mod graph`", order = 11)
    String  goModGraphOutput = "";

    @Parameter(names = "-pipRequirementFile", description = "Custom requirement file path for python project", order = 12)
    String  pipRequirementFile = "";

    @Parameter(names = "-gradleScope", description = "Custom gradle scope", order = 12)
    String  gradleScope = "default";

    /**
     * Empty by default. Application passes this value to Level.toLevel, where "" falls back to
     * INFO.
     */
    @Parameter(names = "-logLevel", description = "Show all logger info", order = 13)
    String  loglevel = "";

    @Parameter(names = { "-h", "-help", "--help" }, description = "Display Help message", hidden = true)
    boolean help = false;

    @Parameter(names = { "-v", "-version" }, description = "Display dorrozo bom detect version", hidden = true)
    boolean showVersion = false;

    @Parameter(names = "-commit_sha", description = "current project commit id", hidden = true)
    String  commit_sha = StringUtils.EMPTY;

    @Parameter(names = "-branch", description = "current branch name", hidden = true)
    String  branch = StringUtils.EMPTY;

    /**
     * Kept as a string whose default is "false", not as a boolean.
     */
    @Parameter(names = "-pull_request", description = "Pull Request", hidden = true)
    String  pull_request = "false";

    @Parameter(names = "-build_time", description = "Build Time", hidden = true)
    String  build_time = StringUtils.EMPTY;

    /**
     * In Application this also forces the DEBUG level and keeps the report appender and its log
     * file.
     */
    @Parameter(names = "--debug", description = "Used to print debug info and save final json", hidden = true)
    boolean debugMode = false;

    @Parameter(names = "--demo", description = "Used for demo purpose, will use our production environment and demo account organization token", hidden = true)
    boolean isDemo = false;


    public void parseCommandLine(String[] args) {
        try {
            JCommander jCommander = new JCommander();
            // With case-insensitive matching, "-LOGLEVEL" is the same option as "-logLevel".
            jCommander.setCaseSensitiveOptions(false);
            // Registering this instance makes parse write the values straight into its annotated
            // fields.
            jCommander.addObject(this);
            jCommander.parse(args);

            // Both messages print, one after the other, if both flags are given.
            if (help) {
                printHelp();
            }

            if (showVersion) {
                printAppVersion();
            }
        } catch (Exception e) {
            System.out.println("Error parsing command parameters.\nPlease use `-help` for available commands\n\n" + ExceptionUtils.getStackTrace(e));
            System.exit(2);
        }
    }


    private void printHelp() {
        // The leading slash makes the lookup absolute from the classpath root rather than relative
        // to this class's package.
        try (InputStream helpFileStream = getClass().getResourceAsStream(String.format("/%s", "help.txt"))) {
            String helpContent = IOUtils.toString(helpFileStream, StandardCharsets.UTF_8);
            System.out.println(helpContent);
        } catch (IOException e) {
            // A read failure is reported without exiting, and main still skips the scan because
            // help is set.
            System.out.println("error getting help content: " + ExceptionUtils.getStackTrace(e));
        }
    }

    private void printAppVersion() {
        // The version text comes from a fixed literal, not from build metadata.
        System.out.println(String.format("SBD version: %s", "2020/03/17"));
    }
}
