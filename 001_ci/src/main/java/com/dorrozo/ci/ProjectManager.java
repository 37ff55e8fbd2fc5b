/*
 * Runs one scan for a CI job. `init` reads the property map, fills the shared `SBDScan` with scan
 * metadata and, for `source_code` scans, detects the applicable package-manager tools.
 * `processScan` then does one of two things. It either uploads a user-supplied dependency-tree
 * JSON file as is, or it collects projects (from the Docker parser or from each tool's extracted
 * graph) and jar and JS files of interest into `sbdScan` and turns that into one JSON tree. After
 * that it can push a compliance policy, upload the tree, poll for a report and poll for a
 * compliance verdict. `init` must run first, because `processScan` reads `propertyManager`,
 * `rootDir`, `triggerScan` and `applicableBomTools` as `init` leaves them.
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
import com.dorrozo.ci.imageBomTools.models.processedResults.DockerParserResult;
import com.dorrozo.ci.models.BuildCreationInfo;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.models.SBDScan;
import com.dorrozo.ci.models.scan.result.OverViewResult;
import com.dorrozo.ci.models.scan.result.ScanResultResponse;
import com.dorrozo.ci.models.scan.result.UploadDepTreeResponse;
import com.dorrozo.ci.utils.BomToolDetector;
import com.dorrozo.ci.utils.Constants;
import com.dorrozo.ci.utils.FileUtil;
import com.dorrozo.ci.utils.ReportUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the state of one run: `init` writes the fields and `processScan` and its helpers read them
 * and add to `sbdScan`.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ProjectManager {
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * Built from `repo_name` in `init`; in this class it is read only by `toString`.
     */
    private SBDProject project;
    /**
     * Stays null until `detectPkgMgrs` runs, and that happens only for the `source_code` scan
     * type, so every reader must allow for null.
     */
    private ArrayList<BomTool> applicableBomTools;
    private PropertyManager propertyManager;
    private File rootDir;
    private boolean isAirgap = false;
    /**
     * When false, `processScan` builds the tree but does not upload it; it can still download the
     * report of an earlier scan.
     */
    private boolean triggerScan = false;
    private final BomToolDetector bomToolDetector = new BomToolDetector();
    private Gson g = new Gson();
    /**
     * Accumulates everything that ends up in the uploaded JSON: name, version, repo URL,
     * timestamp, build info, projects and files of interest.
     */
    private SBDScan sbdScan = new SBDScan();

    /**
     * Prepares the run from the property map. It sets the flags and root directory, records build
     * information and the scan name, and detects package managers for source-code scans.
     */
    public void init(PropertyManager propertyManager) {
        logger.info("init ProjectManager");
        HashMap<String, String> propertyHashMap = propertyManager.getPropertyHashMap();
        // The keys `airgap`, `triggerScan`, `hasInternetAccess` and `depth` must be in the map,
        // because `equals` and `parseInt` are called on the looked-up value; a missing key throws.
        // Only the exact lowercase string "true" turns a flag on.
        isAirgap = propertyHashMap.get("airgap").equals("true");
        triggerScan = propertyHashMap.get("triggerScan").equals("true");
        String projectName = propertyHashMap.get("repo_name");
        String rootPath = propertyHashMap.get("working_dir");
        // A non-integer `depth` throws `NumberFormatException` and stops `init` before any scan
        // state is set.
        int depth = Integer.parseInt(propertyHashMap.get("depth"));
        rootDir = new File(rootPath);
        boolean hasInternetAccess = propertyHashMap.get("hasInternetAccess").equals("true");
        // This environment is handed to every detected tool, so depth, air-gap and internet-access
        // settings reach the extraction step through it.
        BomToolEnvironment environment = new BomToolEnvironment(propertyManager, rootDir, depth, isAirgap, hasInternetAccess);
        this.propertyManager = propertyManager;
        this.project = new SBDProject(projectName);

        //gather scan info
        String build_time = propertyManager.getPropertyHashMap().getOrDefault("build_time", "");
        String commit_sha = propertyManager.getPropertyHashMap().getOrDefault("commit_sha", "");
        String branch = propertyManager.getPropertyHashMap().getOrDefault("branch", "");
        String repoUrl = propertyManager.getPropertyHashMap().getOrDefault("repoUrl", "");
        String scanSource = propertyManager.getPropertyHashMap().getOrDefault("scanSource", "");
        // `processScan` reads `scanType` again with the same `source_code` default, so the two
        // methods agree when the key is absent.
        String scanType = propertyManager.getPropertyHashMap().getOrDefault("scanType", "source_code");
        BuildCreationInfo buildCreationInfo = new BuildCreationInfo(projectName, rootPath, build_time, commit_sha, branch, repoUrl, scanSource, scanType);
        logger.info("sbd version: {}", buildCreationInfo.getSBD_version());
        // When `repo_name` is null or empty, the scan is named after the working directory's last
        // path element.
        String sbdScanName = StringUtils.isEmpty(projectName)
                ? rootDir.getName() : projectName;
        // Names longer than the limit are cut and end in "...", so the stored name is exactly the
        // limit long; see `truncateScanNameLength` for the arithmetic.
        sbdScanName = truncateScanNameLength(sbdScanName, Constants.MAX_SCAN_NAME_LENGTH);
        sbdScan.setName(sbdScanName);
        sbdScan.setRepoUrl(repoUrl);
        sbdScan.setVersion(propertyHashMap.get("projectVersion"));
        sbdScan.setBuildCreationInfo(buildCreationInfo);
        Date date = new Date();
        // `Instant.toString` gives an ISO-8601 timestamp in UTC, and that string is sent unchanged
        // as `scan_timestamp`.
        sbdScan.setTimestamp(date.toInstant().toString());

        //detect package manager
        if(StringUtils.equals("source_code", scanType)) {
            detectPkgMgrs(propertyHashMap, environment);
        }

    }

    /**
     * Fills `applicableBomTools` from the detector. Mono mode searches subdirectories down to
     * `recursiveDepth`; otherwise detection uses only the environment's root and depth.
     */
    private void detectPkgMgrs(HashMap<String, String> propertyHashMap, BomToolEnvironment environment) {
        logger.info("Detect package managers...");
        // `isMonoMode` is required here; `recursiveDepth` is needed only when mono mode is on.
        boolean isMonoMode = propertyHashMap.get("isMonoMode").equals("true");
        if(isMonoMode) {
            int recursiveDepth = Integer.parseInt(propertyHashMap.get("recursiveDepth"));
            logger.info("Detect package managers...| Mono mode| recursive search depth: {}", recursiveDepth);
            applicableBomTools = bomToolDetector.detectBomToolToDepth(environment, recursiveDepth);
        } else
        {   applicableBomTools = bomToolDetector.detectBomTool(environment);   }
        logger.info("detectBomTool results: " + applicableBomTools.toString());
        logger.info("Detect package managers done.");
    }

    /**
     * Returns the scan id from the server. It is -1 when nothing was sent or looked up and 0 when
     * an upload was tried and failed (`postDependencyTree` returns 0 on failure). In download-only
     * mode it is whatever the last-scan lookup returned.
     */
    public int processScan() {
        String depTreeFilePath = propertyManager.getPropertyHashMap().getOrDefault("depTreeFile", "");
        File depTreeFile = new File(depTreeFilePath);
        int scanId = -1;
        // A user-supplied `depTreeFile` bypasses detection and extraction; the file's JSON is
        // uploaded exactly as it is read.
        if (StringUtils.isNotEmpty(depTreeFilePath)) {
            logger.info("User provided depTreeFile path: {}", depTreeFilePath);
            // A path that is not an existing regular file ends the run with -1 and no scan at all.
            if(!depTreeFile.isFile()) {
                logger.warn("invalid file path: {}\nExiting...", depTreeFilePath);
                return scanId;
            }
            logger.info("detected depTreeFile");
            try {
                JsonObject depTreeFileJson = FileUtil.parseRawJsonFromFile(depTreeFilePath);
                // On success this returns at once, so the file-of-interest search, the debug dump
                // and the compliance-policy upload below do not run for a supplied tree.
                scanId = sendToClient(depTreeFileJson);
                return scanId;
            } catch (FileNotFoundException e) {
                logger.warn("error parsing depTreeFile|FileNotFoundException: \n{}", ExceptionUtils.getStackTrace(e));
            } catch (JsonSyntaxException e){
                logger.warn("error parsing depTreeFile|JsonSyntaxException: \n{}", ExceptionUtils.getStackTrace(e));
            } catch (JsonIOException e){
                logger.warn("error parsing depTreeFile|JsonIOException: \n{}", ExceptionUtils.getStackTrace(e));
            }
        }

        String scanType = propertyManager.getPropertyHashMap().getOrDefault("scanType", "source_code");
        logger.info("Scan type: {}", scanType);
        // Docker mode takes projects, files of interest and the scan name from the parser,
        // overwriting the name `init` set. `getSBDScanDependencyTree` may still replace that name
        // with `repo_name`.
        if(StringUtils.equals("docker", scanType)){
            logger.info("Running in Docker scan mode");
            DockerParser dockerParser = new DockerParser(propertyManager);
            DockerParserResult dockerParserResult =  dockerParser.processScan();
            sbdScan.addProject(dockerParserResult.getSbdProjects());
            sbdScan.setFilesOfInterest(dockerParserResult.getBinaryFiles());
            sbdScan.setName(dockerParserResult.getScanName());
        } else {
            logger.info("start to extract dependency information...");
            // The null check covers every non-`source_code` scan type that reaches this branch,
            // since those never ran detection.
            if (applicableBomTools != null && !applicableBomTools.isEmpty()) {
                for (BomTool bomTool : applicableBomTools) {
                    DependencyGraph dependencyGraph;
                    try {
                        dependencyGraph = bomTool.extract();
                        // A tool that returns no graph or no root nodes adds nothing, and the next
                        // tool is tried.
                        if (dependencyGraph == null || dependencyGraph.getRootNodes().isEmpty()) {
                            logger.info("failed to extract project dependencies of: {}.\n\tSkipping", bomTool.getEnvironment().getDirectory().getName() );
                            continue;
                        }
                    } catch (Exception e) {
                        logger.warn("got an error in extract: \n {}", ExceptionUtils.getRootCauseMessage(e));
                        logger.debug("error extracting info: \n{}", ExceptionUtils.getStackTrace(e));
                        continue;
                    }
                    // Each root node of the graph becomes its own `SBDProject`, so one tool can
                    // contribute several projects.
                    ArrayList<SBDProject> sbdProject = convertDependencyGraphToSBDProject(bomTool, dependencyGraph);
                    sbdScan.addProject(sbdProject);
                }

                // This message is logged only when tools were detected, but the file search below
                // runs in every non-Docker scan.
                logger.info("Gather files of interest...");

            }
            // Both depth keys are required and must be integers; a missing or non-numeric value
            // throws out of `processScan`.
            int fileOfInterestDepth = Integer.parseInt(propertyManager.getPropertyHashMap().get("fileOfInterestDepth"));
            int jarInJavaBinaryDepth = Integer.parseInt(propertyManager.getPropertyHashMap().get("jarInJavaBinaryDepth"));

            // Jar files and JS files found under the root directory are combined into one list
            // before hashing. Both depth values are passed through to `FileUtil` as they are.
            List<File> jarFiles = FileUtil.findJarFiles(rootDir.getAbsolutePath(), fileOfInterestDepth, jarInJavaBinaryDepth);
            List<File> targetedFiles = new ArrayList<>(jarFiles);

            List<File> jsFiles = FileUtil.findJsFiles(rootDir.getAbsolutePath(), fileOfInterestDepth);
            targetedFiles.addAll(jsFiles);

            logger.info("Gathering files of interest - targetedFiles: {}", targetedFiles.size());
            List<FileOfInterest> filesOfInterest = FileUtil.getFilesOfInterest(targetedFiles);
            logger.info("Gathering files of interest done");
            // The cast requires `getFilesOfInterest` to return an `ArrayList`; any other `List`
            // implementation would throw `ClassCastException` here.
            sbdScan.setFilesOfInterest((ArrayList<FileOfInterest>) filesOfInterest);

        }
        logger.info("generate report");
        // The same JSON shape is built for Docker and source scans, and this object is both what
        // is uploaded and what is dumped in debug mode.
        JsonObject dependencyTree = getSBDScanDependencyTree(sbdScan);
        // With `debugMode` set to "true", the tree is also written as `dependency-tree.json` into
        // the working directory.
        if (StringUtils.equals(propertyManager.getPropertyHashMap().get("debugMode"), "true")) {
            saveToLocal(dependencyTree);
        }

        // upload the compliance policy file
        String compliancePolicy = propertyManager.getPropertyHashMap().getOrDefault("compliancePolicy", "");

        // The policy is set before any upload, keyed by the scan name and repo URL. A short-lived
        // client is built and closed just for this call, with no custom timeouts.
        if(!compliancePolicy.isEmpty()){
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
            String dorrozoServerUrl = propertyManager.getPropertyHashMap().get("serverUrl");
            String projName = sbdScan.getName();
            String projUrl = sbdScan.getRepoUrl();
            ReportUtils.setProjectPolicy(httpClient, dorrozoServerUrl, projName, projUrl, compliancePolicy, dorrozoCIToken);
            HttpClientUtils.closeQuietly(httpClient);
        }

        // `triggerScan` decides between uploading a new tree and, optionally, fetching the report
        // of the last existing scan for this name and URL.
        if (triggerScan) {
            logger.info("Triggering dorrozo scan\n");
            scanId = sendToClient(dependencyTree);
        } else {
            logger.warn("WARNING: Will not trigger dorrozo scan\n");
            // `doDownloadReport` defaults to "false", so without `triggerScan` the run does
            // nothing remote unless that key is "true".
            boolean doDownloadReport = propertyManager.getPropertyHashMap().getOrDefault("doDownloadReport", "false").equals("true");

            if(doDownloadReport){

                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
                String dorrozoServerUrl = propertyManager.getPropertyHashMap().get("serverUrl");
                String projName = sbdScan.getName();
                String projUrl = sbdScan.getRepoUrl();

                logger.info("start to download report for {}", projName);
                scanId = ReportUtils.getLastScanIdByRepoName(httpClient, dorrozoServerUrl, projName, projUrl,  dorrozoCIToken);
                // Only a positive id is polled; a zero or negative lookup result is reported as no
                // available scan and is still returned to the caller.
                if(scanId > 0){
                    getScanResults(httpClient, scanId, 0);
                } else {
                    logger.error("no available latest scan, please trigger a scan.");
                }
                HttpClientUtils.closeQuietly(httpClient);

            }
        }

        return scanId;
    }

    /**
     * Turns each root node of a tool's graph into an `SBDProject` with that root's direct
     * dependencies and the tool's characteristic files as manifests. Root nodes are handled in
     * graph order, and an empty root list gives an empty result.
     */
    public static ArrayList<SBDProject> convertDependencyGraphToSBDProject(BomTool bomTool,DependencyGraph dependencyGraph) {
        //make sure every result will output as an object of SBDProject
        ArrayList<SBDProject> results = new ArrayList<>();
        for (DependencyNode rootNode : dependencyGraph.getRootNodes()) {
            // Conda roots are handled separately because a conda environment can report a Python
            // root. Apart from the package-manager choice, both branches build the project the
            // same way.
            if (bomTool.getBomToolType().equals(BomToolType.CONDA)) {
                SBDPackageManager sbdPackageManager = new SBDPackageManager(bomTool);

                // Only a root whose artifact id is exactly "Python" is labelled as pip/Python,
                // keeping the tool's directory and running mode; any other conda root keeps the
                // package-manager info built from the tool.
                if(StringUtils.equals(rootNode.getArtifactId(), "Python")){
                    sbdPackageManager = new SBDPackageManager("pip",
                            "Python",
                            bomTool.getEnvironment().getDirectory().getAbsolutePath(),
                            bomTool.getRunningMode());
                }
                SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
                sbdProject.setDependencies(rootNode.getDependencies());
                // The cast needs `getCharacteristicFiles` to return an `ArrayList`; otherwise
                // `ClassCastException` is thrown.
                sbdProject.setManifestFiles((ArrayList<File>) bomTool.getCharacteristicFiles());
                results.add(sbdProject);
            }
            else{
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
     * Writes the tree's compact JSON text into the working directory. Write errors are logged and
     * not rethrown, so a failed dump does not stop the upload.
     */
    private void saveToLocal(JsonObject dependencyTree) {
        String working_dir = propertyManager.getPropertyHashMap().getOrDefault("working_dir", "");
        Path filePath = Paths.get(working_dir, "dependency-tree.json");
        try (FileWriter file = new FileWriter(filePath.toString())) {
            file.write(dependencyTree.toString());
            logger.info("Successfully Copied JSON Object to File: " + filePath.toString());
        } catch (IOException e) {
            logger.error("failed to write to file: {}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Uploads the tree and, if asked, waits for the report and for the compliance verdict. It
     * returns the scan id from the upload, or the value it had when an exception hit.
     */
    private int sendToClient(JsonObject dependencyTree) {
        // `postTimeout` is in seconds and each limit is in milliseconds: the default 60 becomes
        // 60000 ms each for connect, connection-request and socket timeouts.
        int timeout = Integer.parseInt(propertyManager.getPropertyHashMap().getOrDefault("postTimeout", "60"));
        logger.info("Post timeout sets to {} seconds.", timeout);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000)
                .build();
        CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        boolean isComplianceOk = true;
        int scanId = -1;
        try {
            scanId = postDependencyTree(httpClient, dependencyTree);

            boolean doDownloadReport = propertyManager.getPropertyHashMap().getOrDefault("doDownloadReport", "false").equals("true");
            // A 0 id means the upload failed, so polling is skipped. A fixed one-minute wait comes
            // before the first poll.
            if (scanId != 0 && doDownloadReport) {
                logger.info("waiting for scan finish to download scan report.");
                TimeUnit.MINUTES.sleep(1);
                getScanResults(httpClient, scanId, 0);
            }

            // The compliance wait is a separate minute, so with both options on at least two
            // minutes pass before the compliance poll starts.
            boolean doComplianceCheck = propertyManager.getPropertyHashMap().getOrDefault("checkCompliance", "false").equals("true");
            if(scanId != 0 && doComplianceCheck){
                logger.info("waiting for scan finish to get compliance check.");
                TimeUnit.MINUTES.sleep(1);
                isComplianceOk = getComplianceResults(httpClient, scanId,0);
            }

        } catch (Exception e) {
            logger.error("Error communicating with Dorrozo: \n{}", ExceptionUtils.getStackTrace(e));
            return scanId;
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.error("Error closing http client: \n{}", ExceptionUtils.getStackTrace(e));
            }

            if (!isComplianceOk) {
                logger.info("please check the compliance violations on the website.");
                System.exit(1);
            }
        }
        return scanId;
    }

    /**
     * Builds the upload JSON. `scan_name` comes from the scan but is overwritten by a non-empty
     * `repo_name`; for example, a scan named "app" with `repo_name` "shop" is sent as "shop".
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
        // Nested parts are built by the helpers below: build info as a flat object, and files and
        // projects as arrays.
        scanResult.add("scan_buildCreationInfo",getSBDScanBuildInfo(sbdScan.getBuildCreationInfo()));
        scanResult.add("scan_filesOfInterest",filesOfInterestToJson(sbdScan.getFilesOfInterest()));
        scanResult.add("projects", getSBDScanProjects(sbdScan));
        return scanResult;
    }

    /**
     * Copies the build-info fields one-to-one into a flat JSON object; null getters become absent
     * properties under Gson's `addProperty`.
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
        return jsonObject;
    }

    /**
     * Emits one project object per `SBDProject`, in the order projects were added to the scan.
     */
    private JsonArray getSBDScanProjects(SBDScan sbdScan){
        JsonArray jsonArray = new JsonArray();
        for(SBDProject project : sbdScan.getProjects()){
            JsonObject jsonObject = getProjectDepJson(project);
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Describes one project: its own coordinates and level, package-manager info, and a dependency
     * array whose levels count down from the project's level.
     */
    private JsonObject getProjectDepJson(SBDProject rootNode){
        logger.debug("Generate project json");
        JsonObject dependencyTree = new JsonObject();
        dependencyTree.addProperty("artifact_id", rootNode.getArtifactId());
        // An empty or null group id falls back to the artifact id, so `group_id` is filled
        // whenever `artifact_id` is; for example, artifact "lodash" with no group gives group
        // "lodash".
        dependencyTree.addProperty("group_id", StringUtils.isEmpty(rootNode.getGroupId()) ? rootNode.getArtifactId() : rootNode.getGroupId());
        dependencyTree.addProperty("version", rootNode.getVersion());
        dependencyTree.addProperty("level", rootNode.getLevel());
        dependencyTree.addProperty("type", rootNode.getType());

        dependencyTree.add("package_manager", getPackageManagerInfo(rootNode));
        dependencyTree.add("dependencies", dependencyNodeToJson(rootNode, rootNode.getLevel()));
        return dependencyTree;
    }

    /**
     * Copies the project's package-manager fields and adds its manifest files as paths relative to
     * the run's root directory.
     */
    private JsonElement getPackageManagerInfo(SBDProject sbdProject) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("package_manager", sbdProject.getPackageMgr().getPackageMgr());
        jsonObject.addProperty("language", sbdProject.getPackageMgr().getLanguage());
        jsonObject.addProperty("working_dir", sbdProject.getPackageMgr().getWorking_dir());
        jsonObject.addProperty("running_mode", sbdProject.getPackageMgr().getRunning_mode());
        List<File> characteristicFiles = sbdProject.getManifestFiles();
        jsonObject.add("characteristic_files", getChracteristicFilesPath(rootDir, characteristicFiles));
        return jsonObject;
    }

    /**
     * `URI.relativize` yields a path relative to the root. For example, root `/repo` and file
     * `/repo/sub/pom.xml` give "sub/pom.xml". A file outside the root is left as its full URI
     * path.
     */
    private JsonArray getChracteristicFilesPath(File rootFile, List<File> characteristicFiles) {
        JsonArray jsonArray = new JsonArray();
        for(File file: characteristicFiles){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("file_name", file.getName());
            String path = rootFile.toURI().relativize(file.toURI()).getPath();
            jsonObject.addProperty("file_path", path);
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Serialises the subtree under `parent` depth-first, setting each child's level to its
     * parent's plus one. For example, a project at level 0 has children at 1 and grandchildren at
     * 2. Recursion stops only at nodes with no dependencies, so the graph must be acyclic.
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
            // `scope` is written only for nodes whose type is "dependency"; `getType` must not
            // return null, or this comparison throws.
            if(child.getType().equals("dependency")){
                jsonObject.addProperty("scope", child.getScope());
            }

            jsonObject.add("dependencies", dependencyNodeToJson(child, parentLevel + 1));
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Writes each collected file's name, path and SHA-1 as a flat array in collection order.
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
     * Posts the tree as UTF-8 JSON with the token as the raw `Authorization` value. It returns the
     * server's scan id on HTTP 200 and 0 for any other status or any exception.
     */
    private int postDependencyTree(HttpClient httpClient, JsonObject dependencyTree) {

        String dorrozoCIScanEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanEndPoint");
        String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");

        logger.info("Upload to " + dorrozoCIScanEndPoint);
        HttpPost request = new HttpPost(dorrozoCIScanEndPoint);
        try {
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Authorization", dorrozoCIToken);

            StringEntity params = new StringEntity(dependencyTree.toString(), "UTF-8");

            request.setEntity(params);

            HttpResponse response = httpClient.execute(request);

            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // Only a 200 body is parsed; a body that is not valid JSON throws and is caught
                // below, giving 0.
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
            // The connection is released on every path, including when the body has already been
            // consumed.
            request.releaseConnection();
        }

        return 0;
    }

    /**
     * Cuts names longer than `truncateLength` to `truncateLength` - 3 characters plus "...". For
     * example, with a limit of 10, "abcdefghijkl" (12 characters) becomes "abcdefg...".
     * `truncateLength` must be at least 3, or `substring` throws.
     */
    private String truncateScanNameLength(String originName, int truncateLength) {
        String result = originName;
        if(originName.length() > truncateLength) {
            result = originName.substring(0, truncateLength - 3) + "...";
        }

        return result;
    }

    /**
     * Polls the scan status once a minute by recursing with `count` + 1. Starting from 0, it gives
     * up after 30 "still running" answers, roughly 30 minutes. It returns true only after a
     * finished scan's report has been requested.
     */
    private boolean getScanResults(HttpClient httpClient, int scanId, int count) {
        if (count == 30) {
            logger.error("------------");
            logger.error("SCAN TIME OUT!");
            logger.error("------------");
            return false;
        }
        String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
        String dorrozoServerUrl = propertyManager.getPropertyHashMap().get("serverUrl");
        String dorrozoCIScanResultsEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanResultsEndPoint");

        String reportPath = propertyManager.getPropertyHashMap().get("reportPath");
        String scanType = propertyManager.getPropertyHashMap().get("scanType");
        String working_dir = propertyManager.getPropertyHashMap().get("working_dir");
        String report_format = propertyManager.getPropertyHashMap().get("reportFormat");

        // generate remediation report flag
        boolean isGenerateRemediationReport = propertyManager.getPropertyHashMap().get("isGenerateRemediationReport").equals("true");

        // The scan id is sent as the `scan_id` query parameter on the configured results endpoint.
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

                    String localFileBaseName;
                    // The report folder is named after the image tar or the working directory. For
                    // example, `/tmp/app.tar` gives `app-report` and `/builds/shop` gives
                    // `shop-report`, both under `reportPath`; "Project_" plus the id is used when
                    // the source path is empty.
                    if(StringUtils.isNotEmpty(scanType) && scanType.equals("docker")) {
                        String tarPath = propertyManager.getPropertyHashMap().get("dockerImageTarPath");
                         localFileBaseName =  StringUtils.isNotEmpty(tarPath) ? FilenameUtils.getBaseName(tarPath) :
                                 "Project_" + scanId;
                    } else {
                        localFileBaseName =  StringUtils.isNotEmpty(working_dir) ? FilenameUtils.getBaseName(working_dir) :
                                "Project_" + scanId;
                    }
                    Path scanReportPath = Paths.get(reportPath, localFileBaseName+ "-report");
                    File scanReportDir = new File(scanReportPath.toString());
                    // `mkdirs` failing is only logged; `getReport` still receives the path.
                    if(! scanReportDir.exists()){
                        boolean ok = scanReportDir.mkdirs();
                        logger.info("creating path {}: {}", scanReportPath.toString(), ok);
                    }
                    ReportUtils.getReport(dorrozoServerUrl, scanId, report_format, scanReportPath.toString(),
                                          isGenerateRemediationReport, dorrozoCIToken);
                    return true;
                } else if ("failed".equals(scanResult.getStatus())) {
                    logger.error("------------");
                    logger.error("SCAN FAILED!");
                    logger.error("------------");
                    return false;
                } else {
                    logger.info("Scan is running");
                    TimeUnit.MINUTES.sleep(1);
                    count++;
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
            return false;
        } catch (InterruptedException e) {
            logger.error("getScanResults InterruptedException error: \n{}", ExceptionUtils.getStackTrace(e));
            return false;
        } finally {
            scanResultRequest.releaseConnection();
        }
    }

    /**
     * Polls the compliance overview every 30 seconds, up to 60 attempts (about 30 minutes). It
     * returns true only when the server reports zero violations.
     */
    public boolean getComplianceResults(HttpClient httpClient, int scanId, int count) {
        if (count == 60) {
            logger.error("------------");
            logger.error("SCAN TIME OUT!");
            logger.error("------------");
            return false;
        }
        String dorrozoCIToken = propertyManager.getPropertyHashMap().get("dorrozoCIToken");
        String dorrozoCIScanEndPoint = propertyManager.getPropertyHashMap().get("dorrozoCIScanEndPoint");
        // The overview URL is derived from the scan endpoint. For example, ".../api/ci-scan/" with
        // scan id 42 becomes ".../api/v1/scans/42/compliance/overview/". If the endpoint lacks
        // "ci-scan/", the placeholder is never inserted.
        String dorrozoOverViewEndPoint = dorrozoCIScanEndPoint.replace("ci-scan/", "v1/scans/SCANID/compliance/overview/");
        String scantsitOverViewUrl=  dorrozoOverViewEndPoint.replaceFirst("SCANID", String.valueOf(scanId));

        HttpGet overViewRequest = new HttpGet(scantsitOverViewUrl);

        logger.info("Query scanResults at: " + scantsitOverViewUrl);
        overViewRequest.addHeader("AUTHORIZATION", dorrozoCIToken);
        try {
            HttpResponse scanResultResponse = httpClient.execute(overViewRequest);
            int scanResultResponseStatusCode = scanResultResponse.getStatusLine().getStatusCode();
            String overviewResultJson = EntityUtils.toString(scanResultResponse.getEntity(), "UTF-8");
            if (scanResultResponseStatusCode == 200) {

                OverViewResult overViewResult = g.fromJson(overviewResultJson, OverViewResult.class);
                // Violations arrive as a string: "-1" means still scanning and triggers another
                // poll. A null value throws in the switch and is caught below, giving false.
                switch (overViewResult.getViolations()) {
                    case "-1": {
                        logger.info("project scanning...");
                        TimeUnit.SECONDS.sleep(30);
                        return getComplianceResults(httpClient, scanId, count + 1);
                    }
                    case "0": {
                        logger.info("------------");
                        logger.info("Scan finished, no compliance problem founded");
                        logger.info("------------");
                        return true;
                    }
                    // Any other value fails the check. A non-empty `detail` is reported as a
                    // failure with no information; otherwise the value is logged as the number of
                    // denies.
                    default: {
                        if (StringUtils.isNotEmpty(overViewResult.getDetail())) {
                            logger.error("------------");
                            logger.error("SCAN FAILED! no related information founded.");
                            logger.error("------------");
                            return false;
                        }
                        logger.error("------------");
                        logger.error("SCAN FAILED! {} compliance denies are founded.", overViewResult.getViolations());
                        logger.error("------------");
                        return false;
                    }
                }
            } else {
                logger.error("------------");
                logger.error("API ERROR!");
                logger.error("------------");
                logger.error("scanResultResponse status: " + scanResultResponseStatusCode + ", detail: " + overviewResultJson);
                return false;
            }
        } catch (Exception e) {
            logger.error("getScanResults Exception error: \n{}", ExceptionUtils.getStackTrace(e));
            return false;
        } finally {
            overViewRequest.releaseConnection();
        }

    }


    /**
     * Has an empty body, so calling it changes nothing.
     */
    public void analyseDockerImage() {
    }

    /**
     * Lists only the project and the detected tools; scan contents and settings are left out.
     */
    @Override public String toString()
    {
        return "ProjectManager{" +
                "project=" + project +
                ", applicableBomTools=" + applicableBomTools +
                '}';
    }
}
