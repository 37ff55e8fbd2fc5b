/*
 * Holds every command-line option as a JCommander-bound field with its default, and turns the
 * argument array into those values. The parseCommandLine method registers this object and parses
 * case-insensitively. It then prints usage, a version label or the running jar's SHA-256 when
 * those flags are set, and Application skips its run in those cases. Any exception in parsing or
 * in those printouts is reported with its stack trace and ends the process with status 2. Fields
 * are package-private and are read directly by the caller.
 */
package com.dorrozo.ci;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class CommandParameters {
  /**
   * Text options default to an empty string rather than null, so an option left out reads as ""
   * wherever it is checked.
   */
  @Parameter(names = {"-t", "-token", "--dorrozo_token"}, description = "Dorrozo token used for authentication. This will override Environment variable SCANTISTTOKEN", order = 0)
  String token = "";

  @Parameter(names = "-serverUrl", description = "Dorrozo API service URL. https://api.dorrozo.io/ for production. This will override Environment variable DORROZO_IMPORT_URL", order = 1)
  String serverUrl = "";

  /**
   * Application compares this value with "binary" exactly and stops there; other values, including
   * the empty default, pass on to the property manager.
   */
  @Parameter(names = "-scanType", description = "specify dorrozo scan type at server side. choices are `binary`, `source_code` , `system` and `docker`. Default value is `source_code`", order = 2)
  String scanType = "";

  @Parameter(names = {"-airgap", "-offline"}, description = "To run in offline mode, assume no internet access is available and project is not built in the running environment, results will be limited.", order = 3)
  boolean isAirgap;

  /**
   * The default is the JVM's current directory, read when this object is constructed, before
   * parsing; Application also copies the value into the system property used for the log folder.
   */
  @Parameter(names = {"-f", "-working_dir", "-binary_file", "-workingDir", "-binaryFile"}, description = "Project root directory for source code scan. Zip or binary file absolute path for binary scan. Default value will be current working directory", order = 4)
  String working_dir = System.getProperty("user.dir");

  @Parameter(names = "-depth", description = "For file detection depth relative to root directory.", order = 5)
  int depth = 2;

  @Parameter(names = {"-p", "-project_name", "-repo_name", "-projectName", "-repoName"}, description = "Referring to Dorrozo project name, scan result will appear under this project. If not found, a new project with this name will be created", order = 6)
  String repo_name = "";

  /**
   * Shares display order 7 with -recursiveDepth, so the two sit together in usage output.
   */
  @Parameter(names = "-monoMode", description = "To search for projects including sub directories. Default search depth is 5, you can override with option -recursiveDepth", order = 7)
  boolean isMonoMode = false;
  @Parameter(names = "-recursiveDepth", description = "Mono mode recursive search depth", order = 7)
  int recursiveDepth = 5;

  @Parameter(names = {"-project_version", "-projectVersion"}, description = "Binary project upload version number. Optional, value will be read after project name is specified", order = 8)
  String projectVersion = "";

  @Parameter(names = "-disableDorrozoScan", description = "Do not upload result to dorrozo portal when detector finishes successfully", order = 9)
  boolean triggerScan = true;

  @Parameter(names = "-npmPackageJsonFilePath", description = "Custom Npm Package json file absolute path", order = 11)
  String npmPackageJsonFile = "";

  @Parameter(names = "-goModGraphFile", description = "Output of `go mod graph`", order = 11)
  String goModGraphOutput = "";

  @Parameter(names = "-pipRequirementFile", description = "Custom requirement file path for python project", order = 12)
  String pipRequirementFile = "";

  @Parameter(names = "-gradleScope", description = "Custom gradle scopes. Support multi scope indicating, use comma to separate", order = 12)
  String gradleScope = "";

  /**
   * Ignored whenever --debug is given, since debug forces the DEBUG level.
   */
  @Parameter(names = "-logLevel", description = "Show all logger info", order = 13)
  String loglevel = "";

  @Parameter(names = "-depTreeFile", description = "looking for dependency-tree.json and upload directly", order = 14)
  String depTreeFile = "";

  /**
   * JCommander sets boolean flags like this one to true when they appear, with no value after
   * them; help, showVersion and showSha are acted on inside parseCommandLine.
   */
  @Parameter(names = {"-h", "-help", "--help"}, description = "Display Help message")
  boolean help = false;

  @Parameter(names = {"-v", "-version"}, description = "Display dorrozo bom detect version")
  boolean showVersion = false;

  @Parameter(names = "-checksum", description = "Display dorrozo bom detect sha256")
  boolean showSha = false;

  @Parameter(names = {"-scan_source", "-scanSource"}, description = "Current scan source, default CI.", hidden = true)
  String scanSource = "";

  @Parameter(names = {"-commit_sha", "-commitSha"}, description = "Current project commit id", hidden = true)
  String commit_sha = "";

  @Parameter(names = "-branch", description = "Current branch name", hidden = true)
  String branch = "";

  /**
   * Kept as text, so the default is the string "false" rather than a boolean.
   */
  @Parameter(names = {"-pull_request", "-pullRequest"}, description = "Pull Request", hidden = true)
  String pull_request = "false";

  @Parameter(names = {"-build_time", "-buildTime"}, description = "Build Time", hidden = true)
  String build_time = "";

  /**
   * Besides raising the log level, this keeps the report log file that Application otherwise
   * deletes after a run.
   */
  @Parameter(names = {"--debug"}, description = "Used to print debug info and save final json", hidden = true)
  boolean debugMode = false;

  /**
   * In Application this flag only adds a notice to the log.
   */
  @Parameter(names = {"--demo"}, description = "Used for demo purpose, will use our production environment and demo account organization token", hidden = true)
  boolean isDemo = false;

  @Parameter(names = {"-dockerImageNameTag"}, description = "Docker image name and tag. Format: imageName:imageTag")
  String dockerImageNameTag = "";

  @Parameter(names = {"-dockerImageTarPath"}, description = "Docker image tar file path.")
  String dockerImageTarPath = "";

  @Parameter(names = {"-dockerFilePath"}, description = "DockerFile path. Default path is relative to current directory")
  String dockerFilePath = "";

  /**
   * JCommander splits a comma-separated value into separate entries, so ".so,.jar" gives two
   * items; repeating the option appends more.
   */
  @Parameter(names = "-dockerExtsOfInterest", description = "file extensions to search in docker image, separated by comma")
  List<String> dockerExtsOfInterest = new ArrayList<>();

  @Parameter(names = "-fileOfInterestDepth", description = "For files of interest detection depth relative to root directory.")
  int fileOfInterestDepth = 10;

  @Parameter(names = "-jarInJavaBinaryDepth", description = "For jars in JavaBinary files detection depth relative to root directory.")
  int jarInJavaBinaryDepth = 10;

  @Parameter(names = "-checkCompliance", description = "Check whether there are violations in compliance. ")
  boolean checkCompliance = false;

  @Parameter(names = "-ignoreLockFile", description = "lock file is used by package managers to reproduce the same dependency structure described in the file. Common lock files: Podfile.lock, package-lock.json, yarn.lock .etc")
  boolean ignoreLock = false;

  @Parameter(names = "-jsScope", description = "choose the scope of javascript. Could be 'dev', 'prod' and 'all'. Default will be 'all'")
  String jsScope = "all";

  @Parameter(names = "-scope", description = "specify the required scopes. Separate scopes by comma without space.")
  String scope = "";

  /**
   * Checked first in Application: when set, the run authenticates and returns before logout, CLI
   * scan or any project scan.
   */
  @Parameter(names = "--auth", description = "Enable setting Authentication for CLI tools")
  boolean authenticate = false;

  @Parameter(names = {"--create_user", "--createUser"}, description = "Create a new user")
  boolean create_user = false;

  @Parameter(names = "-email", description = "Account eamil address")
  String email = "";

  @Parameter(names = "-password", description = "Account password in plain text")
  String password = "";

  /**
   * A boxed Boolean; its false default keeps the unboxing check in Application from meeting null.
   */
  @Parameter(names = "--logout", description = "Clean up property file")
  Boolean logout = false;

  @Parameter(names = "-webhook", description = "Setting callback webhook for sending scan result")
  String callbackWebhook = "";

  @Parameter(names = {"-api_key", "-apiKey"}, description = "Dorrozo API Key")
  String api_key = "";

  @Parameter(names = "-username", description = "Account username")
  String username = "";

  /**
   * Takes effect only when neither --auth nor --logout is given; the run then hands over to the
   * CLI scan path and returns.
   */
  @Parameter(names = "--cliScan", description = "Enable setting Authentication for CLI tools")
  boolean cliScan = false;

  @Parameter(names = "-file", description = "CLI scan target file directory. Folder directory, zip file or binary file.")
  String file_dir = "";

  @Parameter(names = {"--list_projects", "--listProjects"}, description = "List projects in user's default organization.")
  boolean list_projects = false;

  @Parameter(names = {"-report_format", "-reportFormat", "-report"}, description = "Generating Report after scan and specify the report format.")
  String reportFormat = "";

  @Parameter(names = {"-report_path", "-reportPath"}, description = "The directory to generate Report.")
  String reportPath = "";

  @Parameter(names = {"-project_id", "-projectId"}, description = "Project Id.")
  String project_id = "";

  @Parameter(names = {"-org_name", "-orgName"}, description = "Organization of the scanning project. Default will use user's default org")
  String org_name = "";

  @Parameter(names = {"-team_name", "-teamName"}, description = "Team of the scanning project. Default will use org's default team")
  String team_name = "";

  @Parameter(names = {"--bom_detect", "--bomDetect"}, description = "Using local bom detect scan instead of uploading to server.")
  Boolean bom_detect = false;

  @Parameter(names = {"-postTimeout"}, description = "The timeout for uploading dependency-tree.json. Default is 60 seconds", hidden = true)
  int postTimeout = 120;

  @Parameter(names = {"--binaryDiscovery", "-binaryDiscovery"}, description = "Only applicable to docker scan. Will find all binary files imported by the user on the top of base image. ")
  boolean binaryDiscovery = false;

  @Parameter(names = {"-docker_bin_path", "-dockerBinPath"}, description = "Specify the binary scan root path in image")
  String binaryRoot = "";

  /**
   * Stored as one comma-separated string, unlike the list option above; splitting is left to
   * whoever reads it.
   */
  @Parameter(names = {"-docker_bin_pattern", "-dockerBinPattern"}, description = "Specify the docker binary scan pattern, default to '*.jar,*.so'")
  String binaryPattern = "*.jar,*.so";

  @Parameter(names = {"-compliancePolicy"}, description = "specify the policy name")
  String compliancePolicy = "";

  public void parseCommandLine(String[] args) {
    try {
      JCommander jCommander = new JCommander();
      // Options then match regardless of case, so "-WorkingDir" and "-workingdir" both reach
      // working_dir.
      jCommander.setCaseSensitiveOptions(false);
      jCommander.addObject(this);
      jCommander.parse(args);
      // Set after parse but before usage, so the help text printed just below carries this name.
      jCommander.setProgramName("sbd");

      // Help, version and checksum are independent: giving more than one prints each output, in
      // this order.
      if (help) {
        jCommander.usage();
      }

      if (showVersion) {
        printAppVersion();
      }
      if(showSha){
        getAppCheckSum();
      }

    } catch (Exception e) {
      // Parse errors, such as an unknown option or "-depth two", and checksum I/O failures all end
      // here; status 2 stops the JVM before Application can run.
      System.out.println("Error parsing command parameters.\nPlease use `-help` for available commands\n\n" + ExceptionUtils.getStackTrace(e));
      System.exit(2);
    }
  }

  /**
   * Prints a fixed label written into the code rather than one read from the build or the jar.
   */
  private void printAppVersion() {
    System.out.printf("SBD version: %s%n", "2023/05/08");
  }

  private void getAppCheckSum() throws URISyntaxException, IOException {
    // The code source location is the jar or folder this class was loaded from; converting through
    // a URI turns escapes such as %20 back into plain characters.
    String path = new File(CommandParameters.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String checksumSHA256;
    // The whole file is streamed into the digest; when classes run from a folder rather than a
    // jar, opening the directory throws and parseCommandLine exits with status 2.
    try (FileInputStream jar = new FileInputStream(path)) {
      checksumSHA256 = DigestUtils.sha256Hex(jar);
    }

    // Prints the hex digest, a space, then the path.
    System.out.printf("%s %s\n", checksumSHA256, path);
  }


}
