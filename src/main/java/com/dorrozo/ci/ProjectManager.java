/*
 * Turns a working directory, Docker image, Linux system or ready-made dependency-tree file into a
 * scan document for the scan server. init reads the property map, fills the shared sbdScan with
 * scan metadata and detects bom tools or the Linux package manager; processScan reads what init
 * set, so init must run first. processScan adds projects and files of interest to sbdScan,
 * serializes it through getSBOM and the JSON helpers, then either uploads it via sendToClient or
 * fetches the latest existing report. After an upload, getScanResults and getComplianceResults
 * poll the server once a minute until the scan ends or an attempt limit is hit.
 */
package com.dorrozo.ci;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.imageBomTools.DockerParser;
import com.dorrozo.ci.imageBomTools.OSPMParser;
import com.dorrozo.ci.imageBomTools.models.processedResults.DockerParserResult;
import com.dorrozo.ci.imageBomTools.models.processedResults.OSPMResult;
import com.dorrozo.ci.imageBomTools.packageManagers.OSNamePkgMapping;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManager;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManagerFactory;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManagerType;
import com.dorrozo.ci.models.BuildCreationInfo;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.models.SBDScan;
import com.dorrozo.ci.models.scan.result.ScanResultResponse;
import com.dorrozo.ci.models.scan.result.UploadDepTreeResponse;
import com.dorrozo.ci.utils.BomToolDetector;
import com.dorrozo.ci.utils.Constants;
import com.dorrozo.ci.utils.FileUtil;
import com.dorrozo.ci.utils.ReportUtils;
import com.dorrozo.ci.utils.SBOMGenerator.SBOMGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
project 层级，一个repo对应上级project，下级project为能发现的其他项目文件，如package.json,pom.xml,setup.py

然后每个直接子依赖项就是根
*/
public class ProjectManager {
    private final Logger logger = LogManager.getLogger(this.getClass());
    /**
     * Set once in init from repo_name; in this class it is only read by toString.
     */
    private SBDProject project;
    /**
     * Filled only by detectPkgMgrs during a source_code init; for every other scan type it stays
     * null, which processScan checks before looping.
     */
    private ArrayList<BomTool> applicableBomTools;
    /**
     * Set only when init runs a system scan, and passed to OSPMParser in processScan.
     */
    private OSPkgManager applicableOSPM;
    private PropertyManager propertyManager;
    private File rootDir;
    /**
     * Copied from the airgap property and handed to BomToolEnvironment; nothing else in this class
     * reads it.
     */
    private boolean isAirgap = false;
    /**
     * When true, processScan uploads the generated SBOM; when false it can at most download the
     * latest existing report.
     */
    private boolean triggerScan = false;
    private final BomToolDetector bomToolDetector = new BomToolDetector();
    private Gson g = new Gson();
    /**
     * Shared accumulator: init sets its name, version, repo URL, timestamp and build info,
     * processScan adds projects and files of interest and may replace the name, and getSBOM
     * serializes it.
     */
    private SBDScan sbdScan = new SBDScan();

    /**
     * Must be called once before processScan. airgap, triggerScan, hasInternetAccess and depth are
     * read with plain get, so a missing flag throws NullPointerException and a missing or
     * non-numeric depth throws NumberFormatException; the later keys use getOrDefault and tolerate
     * absence.
     */
    public void init(PropertyManager propertyManager) {
        logger.info("init ProjectManager");

        // initiate ProjectManager
        HashMap<String, String> propertyHashMap = propertyManager.getPropertyHashMap();
        // Flags are on only for the exact string true; TRUE, yes or 1 all leave them off.
        this.isAirgap = propertyHashMap.get("airgap").equals("true");
        this.triggerScan = propertyHashMap.get("triggerScan").equals("true");

        String projectName = propertyHashMap.get("repo_name");
        String rootPath = propertyHashMap.get("working_dir");
        int depth = Integer.parseInt(propertyHashMap.get("depth"));
        this.rootDir = new File(rootPath);
        boolean hasInternetAccess = propertyHashMap.get("hasInternetAccess").equals("true");

        // prepare BomToolEnvironment
        BomToolEnvironment environment =
                new BomToolEnvironment(
                        propertyManager, rootDir, depth, this.isAirgap, hasInternetAccess);
        // Stored before detection runs because detectSystemPM writes OSRelease and OSPMType back
        // into this same property map.
        this.propertyManager = propertyManager;

        // create project
        this.project = new SBDProject(projectName);

        // init scan info
        String build_time = propertyManager.getPropertyHashMap().getOrDefault("build_time", "");
        String commit_sha = propertyManager.getPropertyHashMap().getOrDefault("commit_sha", "");
        String branch = propertyManager.getPropertyHashMap().getOrDefault("branch", "");
        String repoUrl = propertyManager.getPropertyHashMap().getOrDefault("repoUrl", "");
        String scanSource = propertyManager.getPropertyHashMap().getOrDefault("scanSource", "");
        // Only source_code, system and docker are recognised downstream; any other value skips
        // both detection branches below and ends up in processScan's source code path with
        // applicableBomTools still null, so only jar and js files are gathered.
        String scanType = propertyManager.getPropertyHashMap().getOrDefault("scanType", "source_code");
        BuildCreationInfo buildCreationInfo = new BuildCreationInfo(
                projectName,
                rootPath,
                build_time,
                commit_sha,
                branch,
                repoUrl,
                scanSource,
                scanType);

        logger.info("sbd version: {}", buildCreationInfo.getSBD_version());

        // Falls back to the working directory's last path element when repo_name is null or empty,
        // so working_dir /builds/shop gives the name shop.
        String sbdScanName = StringUtils.isEmpty(projectName) ? rootDir.getName() : projectName;
        sbdScanName = truncateScanNameLength(sbdScanName, Constants.MAX_SCAN_NAME_LENGTH);
        this.sbdScan.setName(sbdScanName);
        this.sbdScan.setRepoUrl(repoUrl);
        this.sbdScan.setVersion(propertyHashMap.get("projectVersion"));
        this.sbdScan.setBuildCreationInfo(buildCreationInfo);
        Date date = new Date();
        // Instant.toString yields ISO-8601 text in UTC, which getSBOM sends unchanged as
        // scan_timestamp.
        this.sbdScan.setTimestamp(date.toInstant().toString());

        // Docker scans do no detection here; DockerParser does that work in processScan.
        if (StringUtils.equals("source_code", scanType)) {
            detectPkgMgrs(propertyHashMap, environment);
        }

        if (StringUtils.equals("system", scanType)) {
            this.applicableOSPM = detectSystemPM();
        }
    }

    /**
     * Linux only: scans every /etc file whose name ends in release for PRETTY_NAME and ID lines,
     * stores OSRelease and OSPMType in the property map, and returns the factory's manager for the
     * last ID seen. On any other OS the process exits with status 0, and a read error exits with
     * status 1.
     */
    private OSPkgManager detectSystemPM() {
        logger.info("Detect system package manager");
        String os_type = System.getProperty("os.name");

        // os.name must equal Linux exactly; no other value reaches the release-file parsing.
        if (StringUtils.equals(os_type, "Linux")) {
            List<File> releaseInfoFiles = FileUtil.findFiles(new File("/etc"), "*release");
            assert releaseInfoFiles != null;

            String releaseId = "";
            // Starts as NULL, so if no release file holds an ID= line the factory is asked for the
            // NULL type.
            OSPkgManagerType ospmType = OSPkgManagerType.NULL;
            try {
                for (File releaseInfoFile : releaseInfoFiles) {
                    List<String> lines = Files.readAllLines(releaseInfoFile.toPath());
                    for (String line : lines) {
                        // Every line of every matching file is checked; if several files set these
                        // keys, the values from the file read last overwrite the earlier ones.
                        if (line.startsWith("PRETTY_NAME=")) {
                            // All double quotes are stripped, so PRETTY_NAME="Foo Linux" is stored
                            // as Foo Linux.
                            String prettyName = line.replace("PRETTY_NAME=", "").replace("\"", "").trim();
                            propertyManager.getPropertyHashMap().put("OSRelease", prettyName);
                        }
                        // The prefix test is literal, so VERSION_ID= and ID_LIKE= lines are not
                        // taken as the distribution id; ID="centos" yields centos.
                        if (line.startsWith("ID=")) {
                            releaseId = line.replace("ID=", "").replace("\"", "").trim();
                            ospmType = OSNamePkgMapping.getOSPkgManagerType(releaseId);
                            propertyManager.getPropertyHashMap().put("OSPMType", ospmType.getName());
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading, not just IOException, stops the whole run with
                // status 1 instead of continuing without a package manager.
                this.logger.error("Read Linux distribution file failed, check the file {}", releaseInfoFiles);
                System.exit(1);
            }

            return OSPkgManagerFactory.getOSPkgManager(ospmType);
        } else {
            // A non-Linux host ends the run here with status 0, so the run ends as a normal exit
            // rather than an error.
            logger.info("System scans are only supported on Linux systems currently. Will end the execution.");
            System.exit(0);
            logger.warn("Your System is not supported. Currently only Debian, Ubuntu, CentOS and Alpine are supported.");
            return null;
        }
    }

    /**
     * Fills applicableBomTools. isMonoMode is read with plain get and must be present; in mono
     * mode recursiveDepth must also be a parseable integer. The detector result is logged straight
     * away, so it is expected to be non-null.
     */
    private void detectPkgMgrs(HashMap<String, String> propertyHashMap, BomToolEnvironment environment) {
        logger.info("Detect package managers...");

        boolean isMonoMode = propertyHashMap.get("isMonoMode").equals("true");

        // prepare applicableBomTools
        if (isMonoMode) { // detect package manager file upper to depth
            int recursiveDepth = Integer.parseInt(propertyHashMap.get("recursiveDepth"));
            logger.info("Detect package managers...| Mono mode| recursive search depth: {}", recursiveDepth);
            applicableBomTools = this.bomToolDetector.detectBomToolToDepth(environment, recursiveDepth);
        } else {
            applicableBomTools = this.bomToolDetector.detectBomTool(environment);
        }

        logger.info("detectBomTool results: " + applicableBomTools.toString());
        logger.info("Detect package managers done.");
    }

    /**
     * Builds and dispatches the scan and returns its id: -1 when no upload or report lookup
     * happened or the given depTreeFile path is not a file, 0 when an upload was rejected or
     * failed, otherwise the id from the server or from the latest-scan lookup. The docker, system
     * and source code branches each fill sbdScan before the shared SBOM, policy and upload steps
     * run.
     */
    public int processScan() {
        // A supplied depTreeFile bypasses detection and SBOM generation entirely: its JSON is
        // uploaded as-is and its id returned.
        String depTreeFilePath = propertyManager.getPropertyHashMap().getOrDefault("depTreeFile", "");
        File depTreeFile = new File(depTreeFilePath);
        int scanId = -1;
        if (StringUtils.isNotEmpty(depTreeFilePath)) {
            logger.info("User provided depTreeFile path: {}", depTreeFilePath);
            if (!depTreeFile.isFile()) {
                logger.warn("invalid file path: {}\nExiting...", depTreeFilePath);
                return scanId;
            }
            logger.info("detected depTreeFile");
            try {
                JsonObject depTreeFileJson = FileUtil.parseRawJsonFromFile(depTreeFilePath);
                // sendToClient may end the process with status 1 when a requested compliance check
                // fails.
                scanId = sendToClient(depTreeFileJson);
                return scanId;
            } catch (FileNotFoundException e) {
                // Each parse failure is only logged, so control falls out of this block into the
                // normal scan below rather than returning.
                logger.warn("error parsing depTreeFile|FileNotFoundException: \n{}", ExceptionUtils.getStackTrace(e));
            } catch (JsonSyntaxException e) {
                logger.warn("error parsing depTreeFile|JsonSyntaxException: \n{}", ExceptionUtils.getStackTrace(e));
            } catch (JsonIOException e) {
                logger.warn("error parsing depTreeFile|JsonIOException: \n{}", ExceptionUtils.getStackTrace(e));
            }
        }

        // Read again with the same source_code default as init, so both agree on which branch
        // applies.
        String scanType = propertyManager.getPropertyHashMap().getOrDefault("scanType", "source_code");
        logger.info("Scan type: {}", scanType);
        if (StringUtils.equals("docker", scanType)) {
            logger.info("Running in Docker scan mode...");
            DockerParser dockerParser = new DockerParser(propertyManager);
            DockerParserResult dockerParserResult = dockerParser.processScan();
            // In docker mode the parser supplies projects, binary files of interest and the scan
            // name, replacing the name init derived; getSBOM still prefers a non-empty repo_name.
            this.sbdScan.addProject(dockerParserResult.getSbdProjects());
            this.sbdScan.setFilesOfInterest(dockerParserResult.getBinaryFiles());
            this.sbdScan.setName(dockerParserResult.getScanName());
        } else if (StringUtils.equals("system", scanType)) {
            logger.info("Running in system scan mode...");
            OSPMParser ospmParser = new OSPMParser(propertyManager);
            // applicableOSPM was set by init's system branch; this branch relies on init having
            // run with the same scanType.
            OSPMResult ospmResult = ospmParser.processScan(this.applicableOSPM);
            this.sbdScan.addProject(ospmResult.getSBDProject());
            this.sbdScan.setName(ospmResult.getScanName());
        } else {
            logger.info("Running in source code scan mode...");
            logger.info("start to extract dependency information...");
            // Null when init did not run source_code detection; in that case, and for an empty
            // tool list, no projects are added but files of interest are still gathered.
            if (applicableBomTools != null && !applicableBomTools.isEmpty()) {
                for (BomTool bomTool : applicableBomTools) {
                    DependencyGraph dependencyGraph;
                    try {
                        dependencyGraph = bomTool.extract();
                        // A null graph or one with no root nodes contributes nothing, and the loop
                        // moves on to the next tool.
                        if (dependencyGraph == null || dependencyGraph.getRootNodes().isEmpty()) {
                            logger.info("failed to extract project dependencies of: {}.\n\tSkipping", bomTool.getEnvironment().getDirectory().getName());
                            continue;
                        }
                    } catch (Exception e) {
                        // Any exception from one tool is contained here so the remaining tools
                        // still run; the full stack trace is only logged at debug level.
                        logger.warn("got an error in extract: \n {}", ExceptionUtils.getRootCauseMessage(e));
                        logger.debug("error extracting info: \n{}", ExceptionUtils.getStackTrace(e));
                        continue;
                    }
                    // Set manifest file for SBDProject
                    ArrayList<SBDProject> sbdProject = convertDependencyGraphToSBDProject(bomTool, dependencyGraph);
                    // Each tool can add several projects, one per root node of its graph.
                    this.sbdScan.addProject(sbdProject);
                }

                logger.info("Gather files of interest...");
            }
            // Both depths are read with plain get and parseInt, so these keys must be present and
            // numeric. The jar search takes both, the js search only the first.
            int fileOfInterestDepth = Integer.parseInt(propertyManager.getPropertyHashMap().get("fileOfInterestDepth"));
            int jarInJavaBinaryDepth = Integer.parseInt(propertyManager.getPropertyHashMap().get("jarInJavaBinaryDepth"));

            // find .jar files
            List<File> jarFiles = FileUtil.findJarFiles(rootDir.getAbsolutePath(), fileOfInterestDepth, jarInJavaBinaryDepth);
            // Copied into a new list so the js files can be appended without changing the list
            // findJarFiles returned.
            List<File> targetedFiles = new ArrayList<>(jarFiles);

            // find .js files
            List<File> jsFiles = FileUtil.findJsFiles(rootDir.getAbsolutePath(), fileOfInterestDepth);
            targetedFiles.addAll(jsFiles);
            logger.info("Gathering files of interest - targetedFiles: {}", targetedFiles.size());

            List<FileOfInterest> filesOfInterest = FileUtil.getFilesOfInterest(targetedFiles);
            logger.info("Gathering files of interest done");

            // The cast succeeds only when FileUtil.getFilesOfInterest returns an ArrayList
            // instance.
            this.sbdScan.setFilesOfInterest((ArrayList<FileOfInterest>) filesOfInterest);
        }

        logger.info("generate report");
        // Runs after every branch has filled sbdScan; only the depTreeFile early return skips it.
        JsonObject sbom = getSBOM();
        // In debug mode the exact upload body is also written to dependency-tree.json in
        // working_dir.
        if (StringUtils.equals(propertyManager.getPropertyHashMap().get("debugMode"), "true")) {
            saveToLocal(sbom, "dependency-tree.json");
        }

        // Set compliance policy
        String compliancePolicy = propertyManager.getPropertyHashMap().getOrDefault("compliancePolicy", "");
        // When a policy name is given it is sent before any upload, keyed by sbdScan's name and
        // repo URL, on a client that is closed right after.
        if (!compliancePolicy.isEmpty()) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
            String dorrozoServerUrl = propertyManager.getPropertyHashMap().get("serverUrl");

            String projName = this.sbdScan.getName();
            String projUrl = this.sbdScan.getRepoUrl();

            ReportUtils.setProjectPolicy(httpClient, dorrozoServerUrl, projName, projUrl, compliancePolicy, dorrozoCIToken);
            HttpClientUtils.closeQuietly(httpClient);
        }

        // Only this branch uploads the SBOM; sendToClient also handles the optional report
        // download and compliance check.
        if (this.triggerScan) {
            logger.info("Triggering dorrozo scan\n");
            scanId = sendToClient(sbom);
        } else {
            logger.warn("WARNING: Will not trigger dorrozo scan\n");
            // Without an upload, doDownloadReport fetches the report of the most recent scan the
            // server already has for this name and URL.
            boolean doDownloadReport = propertyManager.getPropertyHashMap().getOrDefault("doDownloadReport", "false").equals("true");
            if (doDownloadReport) {
                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
                String dorrozoServerUrl = propertyManager.getPropertyHashMap().get("serverUrl");

                String projName = this.sbdScan.getName();
                String projUrl = this.sbdScan.getRepoUrl();

                logger.info("start to download report for {}", projName);
                scanId = ReportUtils.getLastScanIdByRepoName(httpClient, dorrozoServerUrl, projName, projUrl, dorrozoCIToken);
                // Only a positive id is polled; getScanResults' true or false outcome is not used,
                // and scanId is returned either way.
                if (scanId > 0) {
                    this.getScanResults(httpClient, scanId, 0);
                } else {
                    logger.error("no available latest scan, please trigger a scan.");
                }
                HttpClientUtils.closeQuietly(httpClient);
            }
        }
        return scanId;
    }

    /**
     * Seamlessly convert SBDProject from DependencyGraph. The SBD Project is from the same BOM tool.
     * @param bomTool -- BOM Tool of the Dependency Graph
     * @param dependencyGraph -- Dependency Graph
     * @return ArrayList of SBDProject
     */
    public static ArrayList<SBDProject> convertDependencyGraphToSBDProject(BomTool bomTool, DependencyGraph dependencyGraph) {
        // One SBDProject per root node, all sharing this tool's characteristic files as manifest
        // files; an empty root list gives an empty result. For conda tools a root whose artifact
        // id is exactly Python is reported as a pip project, with language Python, the tool's
        // directory as working dir and the tool's running mode, while every other conda root keeps
        // the conda manager.
        ArrayList<SBDProject> results = new ArrayList<>();
        for (DependencyNode rootNode: dependencyGraph.getRootNodes()) {
            if (bomTool.getBomToolType().equals(BomToolType.CONDA)) {
                SBDPackageManager sbdPackageManager = new SBDPackageManager(bomTool); // This equals to conda package manager
                // For anything that relates to pip
                if (StringUtils.equals(rootNode.getArtifactId(), "Python")) {
                    sbdPackageManager = new SBDPackageManager("pip", "Python",
                            bomTool.getEnvironment().getDirectory().getAbsolutePath(), bomTool.getRunningMode());
                }

                SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
                // The root node itself becomes the project and its children become the project's
                // dependencies.
                sbdProject.setDependencies(rootNode.getDependencies());
                // The cast requires getCharacteristicFiles to return an ArrayList instance.
                sbdProject.setManifestFiles((ArrayList<File>) bomTool.getCharacteristicFiles());
                results.add(sbdProject);
            } else {
                SBDPackageManager sbdPackageManager = new SBDPackageManager(bomTool);
                SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
                sbdProject.setDependencies(rootNode.getDependencies());
                sbdProject.setManifestFiles((ArrayList<File>) bomTool.getCharacteristicFiles());
                results.add(sbdProject);
            }
        }
        return results;
    }

    /**
     * Writes the compact JSON text to working_dir/fileName, overwriting any existing file. With no
     * working_dir key Paths.get gets an empty first part, so the file lands relative to the
     * process's current directory. Write errors are logged, never thrown.
     */
    private void saveToLocal(JsonObject dependencyTree, String fileName) {
        String working_dir = propertyManager.getPropertyHashMap().getOrDefault("working_dir", "");
        Path filePath = Paths.get(working_dir, fileName);
        try (FileWriter file = new FileWriter(filePath.toString())) {
            file.write(dependencyTree.toString());
            logger.info("Successfully Copied JSON Object to File: " + filePath.toString());
        } catch (IOException e) {
            this.logger.error("failed to write to file: {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Uploads a log file as multipart form data with scan_id and log_type text fields; a path that
     * is not a regular file returns silently. IOExceptions from the request reach the caller, and
     * the client is closed in every case.
     */
    public void analysisLog(int scanId, String type, File logFile) throws IOException {
        if (!logFile.isFile()) {
            return;
        }
        // Five seconds for connecting, leasing a connection and reading, i.e. 5000 ms each.
        int timeout = 5;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000).build();
        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();

        // Derived by replacing every ci-scan in the scan endpoint with v1/scan-log, so
        // host/api/ci-scan becomes host/api/v1/scan-log; dorrozoCIScanEndPoint must be present or
        // replace throws.
        String dorrozoLogEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanEndPoint").replace("ci-scan", "v1/scan-log");
        String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
        HttpPost request = new HttpPost(dorrozoLogEndPoint);

        // The token goes into Authorization exactly as configured, with no scheme prefix added
        // here.
        request.addHeader("Authorization", dorrozoCIToken);
        HttpEntity entity = MultipartEntityBuilder
                .create()
                .addPart("log_file", new FileBody(logFile))
                .addTextBody("scan_id", String.valueOf(scanId))
                .addTextBody("log_type", type)
                .build();
        request.setEntity(entity);
        try {
            HttpResponse response = httpClient.execute(request);
            // The body is read and discarded; reading it consumes the entity so the connection is
            // freed before close.
            EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            httpClient.close();
        }
    }

    /*
    Send Dependency Tree Json to dorrozo client
    */
    private int sendToClient(JsonObject dependencyTree) {
        // postTimeout is in seconds, default 60, and is multiplied by 1000 for each millisecond
        // setting below, e.g. 90 becomes 90000 ms for connect, lease and socket read.
        int timeout = Integer.parseInt(propertyManager.getPropertyHashMap().getOrDefault("postTimeout", "60"));
        logger.info("Post timeout sets to {} seconds.", timeout);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000).build();
        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        boolean isComplianceOk = true;
        int scanId = -1;
        // Read before the try so the catch block can still tell whether a check was requested.
        boolean doComplianceCheck = propertyManager.getPropertyHashMap().getOrDefault("checkCompliance", "false").equals("true");
        try {
            // postDependencyTree returns 0 for any failed upload, which the two checks below treat
            // as nothing to poll.
            scanId = postDependencyTree(httpClient, dependencyTree);
            boolean doDownloadReport = propertyManager.getPropertyHashMap().getOrDefault("doDownloadReport", "false").equals("true");
            if (scanId != 0 && doDownloadReport) {
                logger.info("waiting for scan finish to download scan report.");
                // A fixed one-minute wait before the first status query; getScanResults then waits
                // another minute between its own polls.
                TimeUnit.MINUTES.sleep(1);
                getScanResults(httpClient, scanId, 0);
            }
            if (scanId != 0 && doComplianceCheck) {
                logger.info("waiting for scan finish to get compliance check.");
                TimeUnit.MINUTES.sleep(1);
                // When both options are on, this runs only after the report polling has finished,
                // and its result decides the exit in finally.
                isComplianceOk = getComplianceResults(httpClient, scanId, 0);
            }
        } catch (Exception e) {
            logger.error("Error communicating with Dorrozo: \n{}", ExceptionUtils.getStackTrace(e));
            // A compliance check that was asked for and could not finish does not pass.
            isComplianceOk = !doComplianceCheck;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.error("Error closing http client: \n{}", ExceptionUtils.getStackTrace(e));
            }
            // The exit happens after the client is closed, so the compliance failure still ends
            // the process with status 1, also when an exception cut the check short.
            if (!isComplianceOk) {
                logger.info("please check the compliance violations on the website.");
                System.exit(1);
            }
        }
        return scanId;
    }


    /**
     * Retrieve Dorrozo native SBOM.
     * In this SBOM, @graphs section is added, which stand for dependency graph. Otherwise it's the same as
     * the legacy SBOM
     * @return JsonObject of Dorrozo SBOM
     */
    private JsonObject getSBOM() {
        // Builds the upload document: the same top-level fields as getSBDScanDependencyTree plus
        // the graphs array from SBOMGenerator.
        logger.debug("Generate dorrozo SBOM");

        SBOMGenerator sbomGenerator = new SBOMGenerator(this.sbdScan, this.propertyManager);
        // SBOMGenerator reads the same sbdScan, so this must run after processScan has added every
        // project.
        JsonArray graphs = sbomGenerator.serialize();

        JsonObject scanResult = new JsonObject();
        String repo_name = propertyManager.getPropertyHashMap().getOrDefault("repo_name", "");
        scanResult.addProperty("scan_name", this.sbdScan.getName());
        // addProperty on an existing key replaces it, so a non-empty repo_name overrides sbdScan's
        // name; that value is not truncated, unlike the name set in init. E.g. repo_name shop
        // sends scan_name shop even when DockerParser supplied another name.
        if (!repo_name.isEmpty()) {
            scanResult.addProperty("scan_name", repo_name);
        }
        scanResult.addProperty("scan_version", this.sbdScan.getVersion());
        scanResult.addProperty("repo_url", this.sbdScan.getRepoUrl());
        scanResult.addProperty("scan_timestamp", this.sbdScan.getTimestamp());
        scanResult.add("scan_buildCreationInfo", getSBDScanBuildInfo(this.sbdScan.getBuildCreationInfo()));
        scanResult.add("scan_filesOfInterest", filesOfInterestToJson(this.sbdScan.getFilesOfInterest()));
        scanResult.add("projects", getSBDScanProjects(this.sbdScan));
        scanResult.add("graphs", graphs); // extra

        return scanResult;
    }

    /**
     * Same fields as getSBOM but without the graphs array.
     */
    private JsonObject getSBDScanDependencyTree(SBDScan sbdScan) {
        logger.debug("Generate scan json");
        JsonObject scanResult = new JsonObject();
        String repo_name = propertyManager.getPropertyHashMap().getOrDefault("repo_name", "");
        scanResult.addProperty("scan_name", sbdScan.getName());
        if (!repo_name.isEmpty()) {
            scanResult.addProperty("scan_name", repo_name);
        }
        scanResult.addProperty("scan_version", sbdScan.getVersion());
        scanResult.addProperty("repo_url", sbdScan.getRepoUrl());
        scanResult.addProperty("scan_timestamp", sbdScan.getTimestamp());
        scanResult.add("scan_buildCreationInfo", getSBDScanBuildInfo(sbdScan.getBuildCreationInfo()));
        scanResult.add("scan_filesOfInterest", filesOfInterestToJson(sbdScan.getFilesOfInterest()));
        scanResult.add("projects", getSBDScanProjects(sbdScan));

        return scanResult;
    }

    /**
     * Flattens the build metadata into one JSON object; graph_support is the constant true.
     */
    private JsonElement getSBDScanBuildInfo(BuildCreationInfo buildCreationInfo) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("rootDir", buildCreationInfo.getRootDir());
        jsonObject.addProperty("repo_name", buildCreationInfo.getRepoName());
        jsonObject.addProperty("build_time", buildCreationInfo.getBuild_time());
        jsonObject.addProperty("commit_sha", buildCreationInfo.getCommit_sha());
        jsonObject.addProperty("branch", buildCreationInfo.getBranch());
        jsonObject.addProperty("repo_url", buildCreationInfo.getRepoUrl());
        jsonObject.addProperty("scan_source", buildCreationInfo.getScanSource());
        jsonObject.addProperty("scan_type", buildCreationInfo.getScanType());
        jsonObject.addProperty("SBD_version", buildCreationInfo.getSBD_version());
        jsonObject.addProperty("graph_support", true);

        return jsonObject;
    }

    /**
     * One JSON object per project, in sbdScan's project order; no projects gives an empty array.
     */
    private JsonArray getSBDScanProjects(SBDScan sbdScan) {
        JsonArray jsonArray = new JsonArray();
        for (SBDProject project: sbdScan.getProjects()) {
            JsonObject jsonObject = getProjectDepJson(project);
            jsonArray.add(jsonObject);
        }

        return jsonArray;
    }

    /**
     * group_id falls back to artifact_id when the group is null or empty, so a project lodash
     * without a group is sent with group_id lodash. Dependency levels are counted from this
     * project's own level.
     */
    private JsonObject getProjectDepJson(SBDProject rootNode) {
        logger.debug("Generate project json");

        JsonObject dependencyTree = new JsonObject();
        dependencyTree.addProperty("artifact_id", rootNode.getArtifactId());
        dependencyTree.addProperty("group_id", StringUtils.isEmpty(rootNode.getGroupId()) ? rootNode.getArtifactId() : rootNode.getGroupId());
        dependencyTree.addProperty("version", rootNode.getVersion());
        dependencyTree.addProperty("level", rootNode.getLevel());
        dependencyTree.addProperty("type", rootNode.getType());

        dependencyTree.add("package_manager", getPackageManagerInfo(rootNode));
        dependencyTree.add("dependencies", dependencyNodeToJson(rootNode, rootNode.getLevel()));

        return dependencyTree;
    }

    private JsonElement getPackageManagerInfo(SBDProject sbdProject) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("package_manager", sbdProject.getPackageMgr().getPackageMgr());
        jsonObject.addProperty("language", sbdProject.getPackageMgr().getLanguage());
        jsonObject.addProperty("working_dir", sbdProject.getPackageMgr().getWorking_dir());
        jsonObject.addProperty("running_mode", sbdProject.getPackageMgr().getRunning_mode());
        List<File> characteristicFiles = sbdProject.getManifestFiles();
        // Paths are made relative to the scan's rootDir, not to the package manager's working_dir.
        jsonObject.add("characteristic_files", getChracteristicFilesPath(rootDir, characteristicFiles));

        return jsonObject;
    }

    private JsonArray getChracteristicFilesPath(File rootFile, List<File> characteristicFiles) {
        JsonArray jsonArray = new JsonArray();

        for (File file: characteristicFiles) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("file_name", file.getName());
            // relativize strips the root prefix only when the file lies under rootFile: rootDir
            // /repo and /repo/web/package.json give web/package.json, while a file outside the
            // root keeps its URI unchanged and so yields its absolute path.
            String path = rootFile.toURI().relativize(file.toURI()).getPath();
            jsonObject.addProperty("file_path", path);
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Depth-first recursion: each child gets level parentLevel + 1 and its own nested dependencies
     * array, so under a level 0 project direct dependencies are 1 and their children 2. Leaves get
     * an empty dependencies array.
     */
    private JsonArray dependencyNodeToJson(DependencyNode parent, int parentLevel) {
        JsonArray jsonArray = new JsonArray();
        for (DependencyNode child : parent.getDependencies()) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("artifact_id", child.getArtifactId());
            jsonObject.addProperty("group_id", StringUtils.isEmpty(child.getGroupId()) ? child.getArtifactId() : child.getGroupId());
            jsonObject.addProperty("version", child.getVersion());
            jsonObject.addProperty("level", parentLevel + 1);
            jsonObject.addProperty("type", child.getType());
            // scope is emitted only for nodes whose type is exactly dependency; other types omit
            // the key rather than sending null.
            if (StringUtils.isNotEmpty(child.getType()) && child.getType().equals("dependency")) {
                jsonObject.addProperty("scope", child.getScope());
            }

            jsonObject.add("dependencies", dependencyNodeToJson(child, parentLevel + 1));
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Each entry carries filename, filepath and sha1; an empty list gives an empty array.
     */
    private JsonArray filesOfInterestToJson(List<FileOfInterest> fileCollected) {
        JsonArray jsonArray = new JsonArray();
        for (FileOfInterest child : fileCollected) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("filename", child.getFilename());
            jsonObject.addProperty("filepath", child.getFilepath());
            jsonObject.addProperty("sha1", child.getSha1());
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Posts the JSON with UTF-8 encoding and returns the server's scan id. Only status 200 counts
     * as success; any other status, an IOException or any other exception is logged and yields 0,
     * which callers read as no scan.
     */
    private int postDependencyTree(HttpClient httpClient, JsonObject dependencyTree) {
        String dorrozoCIScanEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanEndPoint");
        String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
        logger.info("Upload to " + dorrozoCIScanEndPoint);

        HttpPost request = new HttpPost(dorrozoCIScanEndPoint);

        try {
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Authorization", dorrozoCIToken);

            StringEntity params =new StringEntity(dependencyTree.toString(), "UTF-8");

            request.setEntity(params);

            HttpResponse response = httpClient.execute(request);
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();
            // A 200 body is parsed as UploadDepTreeResponse; a body Gson cannot map raises an
            // exception caught below, giving 0.
            if (statusCode == 200) {
                UploadDepTreeResponse uploadDepTreeResponse = g.fromJson(result, UploadDepTreeResponse.class);
                int scanId = uploadDepTreeResponse.getScanId();
                logger.info("Upload success.");
                logger.info("scan_id:" + scanId);

                return scanId;
            } else {
                logger.error("Upload failed. UploadDepTreeResponse status: " + statusCode + ", detail: " + result);
            }
        } catch (IOException e) {
            logger.error("Upload failed. getScanResults IOException error: \n{}", ExceptionUtils.getStackTrace(e));
        } catch (Exception e) {
            logger.error("Upload failed. getScanResults unknown error: \n{}", ExceptionUtils.getStackTrace(e));
        } finally {
            // Runs on every path so the pooled connection is returned even after a failure.
            request.releaseConnection();
        }

        return 0;
    }

    /*
    Truncates scan names longer than truncateLength characters, ending them with "...".
     */
    private String truncateScanNameLength(String originName, int truncateLength) {
        // Names no longer than truncateLength pass through unchanged. Longer ones keep
        // truncateLength - 3 characters plus ..., so the result has exactly truncateLength
        // characters: with 10, my-long-repository becomes my-long... . truncateLength must be at
        // least 3 and originName non-null.
        String result = originName;
        if (originName.length() > truncateLength) {
            result = originName.substring(0, truncateLength - 3) + "...";
        }
        return result;
    }

    /**
     * Polls the scan status once a minute by recursing with count + 1 and gives up when count
     * reaches 30, i.e. after 30 queries and about 30 minutes of waiting. finished downloads the
     * report and returns true; failed, non-200 responses, timeouts, IO errors and interruptions
     * return false.
     */
    private boolean getScanResults(HttpClient httpClient, int scanId, int count) {
        if (count == 30) {
            logger.error("------------");
            logger.error("SCAN TIME OUT!");
            logger.error("------------");
            return false;
        }

        final String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
        final String dorrozoServerUrl = propertyManager.getPropertyHashMap().get("serverUrl");
        final String dorrozoCIScanResultsEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanResultsEndPoint");
        final String reportPath = propertyManager.getPropertyHashMap().get("reportPath");
        final String scanType =  propertyManager.getPropertyHashMap().get("scanType");
        final String working_dir = propertyManager.getPropertyHashMap().get("working_dir");
        final String report_format = propertyManager.getPropertyHashMap().get("reportFormat");
        // Read on every poll, before the status is known; a missing isGenerateRemediationReport
        // key throws NullPointerException here, outside the try below.
        final boolean isGenerateRemediationReport = propertyManager.getPropertyHashMap().get("isGenerateRemediationReport").equals("true");

        HttpGet scanResultRequest = new HttpGet(dorrozoCIScanResultsEndPoint + "?scan_id=" + scanId);
        logger.info("Query scanResults at: " + dorrozoCIScanResultsEndPoint);
        scanResultRequest.addHeader("Authorization", dorrozoCIToken);
        try {
            HttpResponse scanResultResponse = httpClient.execute(scanResultRequest);
            int scanResultResponseStatusCode = scanResultResponse.getStatusLine().getStatusCode();
            String scanResultResult = EntityUtils.toString(scanResultResponse.getEntity(), "UTF-8");
            if (scanResultResponseStatusCode == 200) {
                ScanResultResponse scanResult = g.fromJson(scanResultResult, ScanResultResponse.class);
                if ("finished".equals(scanResult.getStatus())) {
                    logger.info("------------");
                    logger.info("Scan finished");
                    logger.info("------------");

                    String localFileBaseName; // used to create the folder name and the compressed file name
                    // Docker scans name the report after the image tar's base name, other scans
                    // after the working directory's; with neither set the name is Project_ plus
                    // the id. E.g. /tmp/app.tar gives app-report, working_dir /builds/shop gives
                    // shop-report, and id 42 with neither gives Project_42-report.
                    if (StringUtils.isNotEmpty(scanType) && scanType.equals("docker")) { // docker
                        String tarPath = propertyManager.getPropertyHashMap().get("dockerImageTarPath");
                        localFileBaseName = StringUtils.isNotEmpty(tarPath) ? FilenameUtils.getBaseName(tarPath) : ("Project_" + scanId);
                    } else {
                        localFileBaseName = StringUtils.isNotEmpty(working_dir) ? FilenameUtils.getBaseName(working_dir) : ("Project_" + scanId);
                    }

                    final Path scanReportPath = Paths.get(reportPath, localFileBaseName + "-report");
                    File scanReportDir = new File(scanReportPath.toString());
                    // Created once with all missing parents; a false result from mkdirs is only
                    // logged, and the report download still goes ahead.
                    if (!scanReportDir.exists()) {
                        boolean ok = scanReportDir.mkdirs();
                        this.logger.info("creating path {}: {}", scanReportPath.toString(), ok);
                    }

                    ReportUtils.getReport(dorrozoServerUrl, scanId, report_format, scanReportPath.toString(), isGenerateRemediationReport, dorrozoCIToken);
                    return true;
                } else if ("failed".equals(scanResult.getStatus())){
                    logger.error("------------");
                    logger.error("SCAN FAILED!");
                    logger.error("------------");
                    return false;
                } else {
                    logger.info("Scan is running");
                    TimeUnit.MINUTES.sleep(1);
                    count++;
                    // Each running status adds one stack frame, so the depth is bounded by the
                    // limit of 30 checked at the top.
                    return getScanResults(httpClient, scanId, count);
                }
            } else {
                logger.error("------------");
                logger.error("API ERROR!");
                logger.error("------------");
                logger.error("scanResultResponse status: " + scanResultResponseStatusCode + ", detail: " + scanResultResult);
                return false;
            }
        } catch (IOException e) {
            logger.error("getScanResults IOException error: \n{}", ExceptionUtils.getStackTrace(e));
        } catch (InterruptedException e) {
            logger.error("getScanResults InterruptedException error: \n{}", ExceptionUtils.getStackTrace(e));
        } finally {
            scanResultRequest.releaseConnection();
        }

        return false;
    }

    /**
     * Same polling scheme as getScanResults but with up to 60 queries, about an hour. The check
     * passes only for a finished scan with zero deny entries; a failed scan, non-200 status,
     * timeout or any exception, including a missing compliance breakdown in the response, returns
     * false.
     */
    public boolean getComplianceResults(HttpClient httpClient, int scanId, int count) {
        if (count == 60) {
            logger.error("------------");
            logger.error("SCAN TIME OUT!");
            logger.error("------------");
            return false;
        }

        final String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
        final String dorrozoCIScanResultsEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanResultsEndPoint");

        HttpGet scanResultRequest = new HttpGet(dorrozoCIScanResultsEndPoint + "?scan_id=" + scanId);
        logger.info("Query scanResults at: " + dorrozoCIScanResultsEndPoint);
        scanResultRequest.addHeader("Authorization", dorrozoCIToken);
        try {
            HttpResponse scanResultResponse = httpClient.execute(scanResultRequest);
            int scanResultResponseStatusCode = scanResultResponse.getStatusLine().getStatusCode();
            String scanResultResult = EntityUtils.toString(scanResultResponse.getEntity(), "UTF-8");
            if (scanResultResponseStatusCode == 200) {
                ScanResultResponse scanResult = g.fromJson(scanResultResult, ScanResultResponse.class);
                if ("finished".equals(scanResult.getStatus())) {
                    // deny is the number of policy violations the server reports; e.g. 3 returns
                    // false here, and sendToClient then exits with status 1.
                    int denyCount = scanResult.getResults().getCompliancePolicyBreakdown().getDeny();
                    logger.info("------------");
                    logger.info("Scan finished! Found policy violations count: {}", denyCount);
                    logger.info("------------");
                    return denyCount == 0;
                } else if ("failed".equals(scanResult.getStatus())){
                    logger.error("------------");
                    logger.error("SCAN FAILED! no related information founded.");
                    logger.error("------------");
                    return false;
                } else {
                    logger.info("Scan is running");
                    TimeUnit.MINUTES.sleep(1);
                    count++;
                    return getComplianceResults(httpClient, scanId, count);
                }
            } else {
                logger.error("------------");
                logger.error("API ERROR!");
                logger.error("------------");
                logger.error("getComplianceResults status: " + scanResultResponseStatusCode + ", detail: " + scanResultResult);
                return false;
            }
        } catch (Exception e) {
            logger.error("getComplianceResults Exception error: \n{}", ExceptionUtils.getStackTrace(e));
        } finally {
            scanResultRequest.releaseConnection();
        }

        return false;
    }

    public void analyseDockerImage() {
    }

    @Override
    public String toString() {
        // Shows only the project and the detected bom tools; sbdScan and the configuration are
        // left out.
        return "ProjectManager{" +
                "project=" + project +
                ", applicableBomTools=" + applicableBomTools +
                '}';
    }

}
