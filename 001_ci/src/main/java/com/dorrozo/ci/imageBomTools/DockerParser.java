/*
 * Turns a Docker image into scan results: it takes an image tarball path from the properties, or
 * saves an image named by name and tag with `docker save`, then unpacks the tarball into a working
 * directory. It reads manifest.json and the image config, unpacks each layer from newest to
 * oldest, and scans every layer with build-tool detection and an extension-based file search, plus
 * ELF discovery when binary discovery is on. After the layer loop, each dependency-file resolver
 * is run across the already unpacked layers. When binary discovery is enabled, the collected
 * binaries are copied, zipped and submitted as a separate binary CLI scan, and the working
 * directory is then deleted.
 */
package com.dorrozo.ci.imageBomTools;

import com.google.gson.Gson;
import com.dorrozo.ci.CLI.DorrozoCmd;
import com.dorrozo.ci.CliScanManager;
import com.dorrozo.ci.CommandParameters;
import com.dorrozo.ci.ProjectManager;
import com.dorrozo.ci.PropertyManager;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolver;
import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolverFactory;
import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolverType;
import com.dorrozo.ci.imageBomTools.models.ImageConfigFile;
import com.dorrozo.ci.imageBomTools.models.LayerDetails;
import com.dorrozo.ci.imageBomTools.models.ManifestItem;
import com.dorrozo.ci.imageBomTools.models.processedResults.DepFileResolverResult;
import com.dorrozo.ci.imageBomTools.models.processedResults.DockerParserResult;
import com.dorrozo.ci.imageBomTools.models.processedResults.DockerfileResult;
import com.dorrozo.ci.imageBomTools.models.processedResults.ImageNametagResult;
import com.dorrozo.ci.imageBomTools.models.processedResults.ImageTarResult;
import com.dorrozo.ci.imageBomTools.packageManagers.OSNamePkgMapping;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManager;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManagerFactory;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManagerType;
import com.dorrozo.ci.imageBomTools.utils.DockerCmdUtils;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.FileOfInterest;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.BomToolDetector;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DockerParser {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Source of all settings read here (working dir, tar path, name tag, binaryDiscovery,
     * extensions, depths); its map is read again on each use rather than cached.
     */
    PropertyManager propertyMgr;
    Gson g = new Gson();

    /**
     * Used only by processImageName, for the OS name and the output of the package list command.
     */
    DockerCmdUtils dockerCmdUtils;

    /**
     * OS package database resolvers; in layerDepFileScan, once one of these yields dependencies
     * from a layer, older layers are skipped, so the newest package database alone describes the
     * OS packages.
     */
    ArrayList<DepFileResolverType> osPkgManagerResolver = new ArrayList<>(Arrays.asList(
        DepFileResolverType.APK, DepFileResolverType.DPKG, DepFileResolverType.RPM
    ));

    /**
     * Only stores the property manager; nothing is read or run until processScan.
     */
    public DockerParser(
        PropertyManager propertyMgr
    ) {
        this.propertyMgr = propertyMgr;
    }

    /**
     * Returns null only when `docker save` writes to stderr; when both tar path and name tag are
     * empty it logs, skips the image scan and still returns a result with empty lists and an empty
     * scan name.
     */
    public DockerParserResult processScan() {
        ArrayList<SBDProject> sbdProjects = new ArrayList<>();
        ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();
        String dockerImageTarPath = "";
        String dockerImageNameTag = "";
        String dockerScanName = "";
        
        // The whole directory is deleted at the end of the scan, so it must be a scratch directory
        // owned by this scan.
        File workingDirForDocker = new File(propertyMgr.getPropertyHashMap().get("workingDirForDocker"));
        dockerImageTarPath = propertyMgr.getPropertyHashMap().getOrDefault("dockerImageTarPath", "");
        // -dockerImageTarPath is default ""
        // when tar path / name tag does not exists
        if (dockerImageTarPath.isEmpty()) {
            dockerImageNameTag = propertyMgr.getPropertyHashMap().getOrDefault("dockerImageNameTag", "");
            if (!dockerImageNameTag.isEmpty()) {
                dockerScanName = dockerImageNameTag;
                // The SHA-256 hex of the name tag becomes the tar file name, so characters such as
                // ':' and '/' in "myimage:latest" never reach the path; the same hash rebuilds the
                // path below.
                String nameTagSha = DigestUtils.sha256Hex(dockerImageNameTag);
                List<String> saveTarCmd = saveImageTar(dockerImageNameTag, workingDirForDocker.getAbsolutePath(), nameTagSha);
                ExecutableOutput executableOutput = ExecutableUtil.runExecutableWithArgs(saveTarCmd, workingDirForDocker);
                // fatal error if cannot save image tarball
                if (!executableOutput.getErrorOutput().isEmpty()) {
                    logger.error("error saving tar file, could be authentication problem, you need to run in root or add docker to user group:\n {}", executableOutput.getErrorOutput());
                    return null;
                } else {
                    // Must match the "-o" target built by saveImageTar: working dir, separator,
                    // hash, ".tar".
                    dockerImageTarPath = workingDirForDocker.getAbsolutePath().concat(File.separator).concat(nameTagSha + ".tar");
                    logger.info("saving image tar to {}", dockerImageTarPath);
                }
            } else {
                logger.error("-dockerImageTarPath and -dockerImageNameTag can't be both empty.");
            }
        } else {
            // For "/tmp/imgs/app.tar" the index points just past the last '/', the substring is
            // "app.tar" and removeEnd leaves "app"; with no separator the index is 0 and the whole
            // name is used.
            int lastFileSepIndex = (dockerImageTarPath.lastIndexOf(File.separator) == -1) ? 0 : dockerImageTarPath.lastIndexOf(File.separator) + 1;
            dockerScanName = StringUtils.removeEnd(dockerImageTarPath.substring(lastFileSepIndex), ".tar");
        }

        // Also covers the case where neither a tar path nor a name tag was given.
        if (!StringUtils.isBlank(dockerImageTarPath)) {
            // processImageTarFile
            ImageTarResult imageTarResult = processImageTarFile(workingDirForDocker, dockerImageTarPath);
            // Null means a missing manifest, a missing config or an IO error; the scan then goes
            // on with empty lists.
            if (imageTarResult != null) {
                sbdProjects.addAll(imageTarResult.getSbdProjects());
                binaryFiles.addAll(imageTarResult.getBinaryFiles());
            }
        }
        // Only the exact string "true" enables binary discovery.
        if (propertyMgr.getPropertyHashMap().get("binaryDiscovery").equals("true")) {
            triggerBinaryDiscoveryScan(binaryFiles, workingDirForDocker, dockerScanName);
        }

        // clean up
        try {
            // Removes the extracted image and layers, plus the tar file when it was saved into
            // this directory.
            FileUtils.deleteDirectory(workingDirForDocker);
        } catch (IOException e) {
            logger.error("failed to delete: {}", ExceptionUtils.getStackTrace(e));
        }
    
        return new DockerParserResult(
            binaryFiles,
            sbdProjects,
            dockerScanName
        );
    }

    /**
     * Keeps only files whose scope is "binary discovery" (set by layerBinaryDiscovery), copies
     * them into one directory, zips it and runs a binary CLI scan in-process under the project
     * name with "-binaryDiscovery" appended.
     */
    public void triggerBinaryDiscoveryScan(
        ArrayList<FileOfInterest> binaryFiles,
        File workingDirForDocker,
        String projName) {
        List<FileOfInterest> binaryDiscoveryFiles = binaryFiles.stream()
                .filter(fileOfInterest -> fileOfInterest.scope.equals("binary discovery"))
                .collect(Collectors.toList());

        // Without any discovered ELF files, no directory is made and nothing is uploaded.
        if (binaryDiscoveryFiles.size() == 0) {
            logger.info("binaryDiscovery doesn't find any external binaries. Skip binary discovery scan.");
            return;
        }
        File binaryDiscoveries = new File(workingDirForDocker.toString().concat(File.separator).concat("binaryDiscoveries"));
        // mkdir fails if the directory already exists or its parent is missing; that is only
        // logged, and the copy still runs because commons-io copyFile creates missing parent
        // directories.
        boolean ok = binaryDiscoveries.mkdir();
        if(!ok) logger.error("collect binary files failed: fail to create dir");
        try {
            for (FileOfInterest fileOfInterest : binaryDiscoveryFiles) {
                String srcPath = fileOfInterest.getFilepath();
                // Files are flattened by name; a name already taken goes into a numbered subfolder,
                // so binaries with the same file name from different layers are all kept.
                String dstPath = binaryDiscoveries.getPath().concat(File.separator).concat(fileOfInterest.getFilename());
                File srcFile = new File(srcPath);
                File dstFile = new File(dstPath);
                // With three files named libx.so, the first goes to binaryDiscoveries/libx.so, the
                // second to binaryDiscoveries/1/libx.so and the third to
                // binaryDiscoveries/2/libx.so; the loop stops at the first free path.
                for (int n = 1; dstFile.exists(); n++) {
                    dstFile = Paths.get(binaryDiscoveries.getPath(), String.valueOf(n), fileOfInterest.getFilename()).toFile();
                }
                FileUtils.copyFile(srcFile, dstFile);
            }
        } catch (Exception e) {
            logger.error("failed to copy binary files: {}", ExceptionUtils.getStackTrace(e));
        }
        // Fully qualified because the commons-io FileUtils import already holds the simple name.
        String filePath = com.dorrozo.ci.CLI.FileUtils.getUploadZipFile(binaryDiscoveries.getAbsolutePath());
        File binaryZipFile = new File(filePath);
        CommandParameters command = new CommandParameters();
        // Arguments are laid out as on a command line, parsed by CommandParameters and then handed
        // to a fresh CliScanManager.
        String[] cmd = {"--cliScan", "-file", binaryZipFile.getAbsolutePath(),
                "-scanType", "binary", "-project_name", projName + "-binaryDiscovery"};
        command.parseCommandLine(cmd);
        CliScanManager cliScanManager = new CliScanManager();
        cliScanManager.init(command);
        try {
            DorrozoCmd.cliMain(cliScanManager);
        } catch (InterruptedException e) {
            logger.error("Failed when upload scan. Error: \n{}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Unpacks the image tar, uses the first manifest entry to find the config, lets LayerDetails
     * map layer indexes to ids and ids to tar files, then unpacks and scans layers newest first
     * before the dependency-file pass; returns null on a missing manifest, a missing config or an
     * IO error.
     */
    public ImageTarResult processImageTarFile(File workingDirForDocker, String dockerImageTarPath) {
        File dockerImageTarFile = new File(dockerImageTarPath);
        // extract files needed
        FileUtil.untar(workingDirForDocker, dockerImageTarFile);

        // get manifestJsonFile, imageConfigFile
        String manifestFileName = "manifest.json";

        // Manifest
        File manifestJsonFile = FileUtil.findFile(workingDirForDocker, manifestFileName);
        // A missing manifest is fatal for the image scan; processScan carries on with empty lists.
        if (!manifestJsonFile.isFile()) {
            // FATAL ERROR
            logger.warn("failed to find manifest.json");
            return null;
        }

        try {
            String text = FileUtils.readFileToString(manifestJsonFile, StandardCharsets.UTF_8);
            // manifest.json is a JSON array with one entry per image; only the first entry is used
            // below, so other images in the same tarball are not scanned.
            ManifestItem[] manifestItems = g.fromJson(text, ManifestItem[].class);
            if (manifestItems.length == 0) {
                // FATAL ERROR
                logger.warn("failed to find manifestItem in manifest.json");
                return null;
            }

            // ImageConfigFile
            String configFileName = manifestItems[0].getConfigFileName();
            File configFile = FileUtil.findFile(workingDirForDocker, configFileName);
            if (!configFile.isFile()) {
                // FATAL ERROR
                logger.warn("failed to find configFileName: {}", configFileName);
                return null;
            }
            String configText = FileUtils.readFileToString(configFile, StandardCharsets.UTF_8);
            ImageConfigFile imageConfigFile = g.fromJson(configText, ImageConfigFile.class);

            // Layers
            LayerDetails layerDetails = new LayerDetails(workingDirForDocker, imageConfigFile);

            // compile results
            ImageTarResult imageTarResult = new ImageTarResult(manifestItems, imageConfigFile, layerDetails);
            ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();
            ArrayList<SBDProject> sbdProjects = new ArrayList<>();

            // Indexes must run 0 to size-1 without gaps; with three layers, index 0 goes to slot 2
            // and index 2 to slot 0, giving [id2, id1, id0].
            String[] sortLayersInReverse = new String[layerDetails.getIndexes().size()];
            // order layers from the last one to the first one
            for (Map.Entry<Integer, String> entry : layerDetails.getIndexes().entrySet()) {
                Integer layerIndex = entry.getKey();
                String layerId = entry.getValue();
                sortLayersInReverse[layerDetails.getIndexes().size() - 1 - layerIndex] = layerId;
            }
            
            // Counts down from n-1 to 0, so the value 0 marks the last iteration, the base layer,
            // which is left out of binary discovery; only ELF files from the layers above it are
            // reported.
            int layerCount = sortLayersInReverse.length - 1;
            for (String layerId : sortLayersInReverse) {
                logger.info("Checking {} for binary files and normal pkg mgrs", layerId);
                File layerFile = layerDetails.getIndexesLayerFilePath().get(layerId);
                // Each layer is unpacked next to its own tar file; layerDepFileScan reuses these
                // directories, so it has to run after this loop.
                File workingDirForLayer = layerFile.getParentFile();
                FileUtil.untar(workingDirForLayer, layerFile);
                layerSCAScan(sbdProjects, workingDirForLayer);
                layerFileOfInterestScan(binaryFiles, workingDirForLayer);
                if (propertyMgr.getPropertyHashMap().get("binaryDiscovery").equals("true") && layerCount != 0) {
                    layerBinaryDiscovery(binaryFiles, workingDirForLayer);
                }
                layerCount--;
            }

            // Runs once every layer has been unpacked, walking the same newest-first order.
            layerDepFileScan(layerDetails, sbdProjects, sortLayersInReverse);

            logger.info("found sbdProjects: {}", sbdProjects.size());
            

            // set results
            imageTarResult.setBinaryFiles(binaryFiles);
            imageTarResult.setSbdProjects(sbdProjects);
            return imageTarResult;

        } catch (IOException e) {
            logger.error("failed to write to processImageTarFile: {}", ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * For each resolver type, walks layers newest first and pools their dependencies; OS package
     * resolvers stop at the first layer with results, while the others pool across all layers, and
     * each resolver gives at most one project.
     */
    private void layerDepFileScan(
        LayerDetails layerDetails, ArrayList<SBDProject> sbdProjects, String[] sortLayersInReverse
    ) {
        // each layer should be used with each Dep file resolver.
        for (DepFileResolverType resolverType: new ArrayList<>(Arrays.asList(DepFileResolverType.values()))) {
            logger.debug("processing on {} dependency file resolver", resolverType.name());
            // The factory may return null; the assert only runs when the JVM has assertions
            // enabled.
            DepFileResolver depFileResolver = DepFileResolverFactory.getDepFileResolver(resolverType);
            assert depFileResolver != null;
            ArrayList<DependencyNode> totalDepList = new ArrayList<>();
            for (String layerId : sortLayersInReverse) {
                logger.debug("Checking {} for dependency status files", layerId);
                File layerFile = layerDetails.getIndexesLayerFilePath().get(layerId);
                File workingDirForLayer = layerFile.getParentFile();
                // parseDependencyFiles takes no arguments, so it works on what the resolver found
                // in its last getDependencyFiles call; the two calls must stay in this order.
                depFileResolver.getDependencyFiles(workingDirForLayer);
                
                ArrayList<DependencyNode> dependencyList = depFileResolver.parseDependencyFiles();
                if (dependencyList!=null && !dependencyList.isEmpty()) {
                    totalDepList.addAll(dependencyList);
                    // when OS(APK/DPKG/RPM) parsed, terminate the loop and return the list of dependencies of the OS image
                    if (osPkgManagerResolver.contains(resolverType))
                        break;
                }

            }
            // build the project from the collected dependencies of this resolver
            DepFileResolverResult depFileResolverResult = new DepFileResolverResult(depFileResolver, totalDepList);

            // A null project means this resolver gave nothing usable and is skipped.
            SBDProject sbdProject = depFileResolverResult.getPkgMgrSBDProject();
            if (sbdProject != null) sbdProjects.add(sbdProject);
        }
    }

    /**
     * Splits the comma list of extensions, so "jar,war" searches "*.jar" then "*.war" to a depth
     * of 20; entries are not trimmed, so the list should contain no spaces.
     */
    private void layerFileOfInterestScan(ArrayList<FileOfInterest> binaryFiles, File workingDirForLayer) {
        String[] fileExts = propertyMgr.getPropertyHashMap().get("dockerExtsOfInterest").split(",");
            
        for (String ext: fileExts) {
            String fileNamePattern = "*." + ext;
            // cannot exceed depth with 20
            logger.info("looking for binary files ending with: {}", fileNamePattern);
            List<File> possibleFiles = FileUtil.findFilesToDepth(
                workingDirForLayer, // source dir
                fileNamePattern, // filter
                20 // depth to end up when looking
            );
            logger.info("found: {}", possibleFiles.size());
            List<FileOfInterest> filesOfInterest = FileUtil.getFilesOfInterest(possibleFiles);
            binaryFiles.addAll(filesOfInterest);
        }
    }

    /**
     * Walks every path of the layer, keeps ELF files of at least 1024 bytes and tags them with a
     * SHA-1 and the scope "binary discovery", which triggerBinaryDiscoveryScan filters on. An
     * exception during the walk drops the whole layer; one while hashing keeps the files added so
     * far.
     */
    private void layerBinaryDiscovery(ArrayList<FileOfInterest> binaryFiles, File workingDirForLayer) {
        logger.info("start walk layer {}", workingDirForLayer.toString());
        try {
            // Binary here is defined as ELF object so .so, executable are in this category too
            List<Path> fileTree = Files.walk(workingDirForLayer.toPath())
                                        .filter((Path curPath) -> {
                                            File curentFile = new File(curPath.toString());
                                            // The 1024-byte floor drops very small ELF files from
                                            // discovery.
                                            return this.isBinary(curentFile) && curentFile.length() >= 1024;
                                        }).collect(Collectors.toList());
            for (Path binPath : fileTree) {
                String binName = binPath.getFileName().toString();
                String sha1 = FileUtil.computeFileSHA1(new File(binPath.toString()));
                binaryFiles.add(new FileOfInterest(binName, binPath.toString(), sha1, "binary discovery"));
            }
        } catch (Exception e) {
            logger.error("walk {} failed.", workingDirForLayer.toString());
        };
    }

    /**
     * Runs the `file` tool with -b so the output holds only the type description, not the file
     * name, and a file named "ELF" can't match; non-regular files and any failure to run the tool
     * give false.
     */
    private boolean isBinary(File file) {
        if (!file.isFile()) return false;
        String output = "";
        List<String> cmd = Arrays.asList(new String[] {"file", "-b", file.toPath().toString()});

        try {
            output = ExecutableUtil.runExecutableWithArgs(cmd, file.getParentFile()).getStandardOutput();
        } catch (Exception e) {
            logger.error("get file info of {} failed.", file.toString());
            return false;
        }
        
        return output.contains("ELF");
    }

    /**
     * Detects build tools under the layer down to "recursiveDepth", extracts each tool's
     * dependency graph and converts it into projects; a null or empty graph or an exception skips
     * only that tool. Both depth properties must parse as integers.
     */
    private void layerSCAScan(ArrayList<SBDProject> sbdProjects, File workingDirForLayer) {
        BomToolDetector bomToolDetector = new BomToolDetector();
        int recursiveDepth = Integer.parseInt(propertyMgr.getPropertyHashMap().get("recursiveDepth"));
        int depth = Integer.parseInt(propertyMgr.getPropertyHashMap().get("depth"));

        BomToolEnvironment environment = new BomToolEnvironment(propertyMgr, workingDirForLayer, depth, true, false);
        ArrayList<BomTool> applicableBomTools = bomToolDetector.detectBomToolToDepth(environment, recursiveDepth);
        
        if (applicableBomTools == null || applicableBomTools.isEmpty()) return;

        for (BomTool bomTool : applicableBomTools) {
            DependencyGraph dependencyGraph;
            try {
                dependencyGraph = bomTool.extract();
                if (dependencyGraph == null || dependencyGraph.getRootNodes().isEmpty()) {
                    logger.info("failed to extract project dependencies of: {}.\n\tSkipping", bomTool.getEnvironment().getDirectory().getName());
                    continue;
                }
            } catch (Exception e) {
                logger.warn("error extracting info: \n{}", ExceptionUtils.getStackTrace(e));
                continue;
            }
            sbdProjects.addAll(
                ProjectManager.convertDependencyGraphToSBDProject(bomTool, dependencyGraph)
            );
        }
    }

    /**
     * Only builds the argument list; for ("app:1", "/work", "ab12") it gives docker save app:1 -o
     * /work/ab12.tar, and the caller runs it.
     */
    public List<String> saveImageTar(
        String nameTag, String targetDir, String tarName
    ) {
        List<String> cmds = new ArrayList<>();
        cmds.add("docker");
        cmds.add("save");
        cmds.add(nameTag);
        cmds.add("-o");
        cmds.add(targetDir.concat(File.separator).concat(tarName + ".tar"));
        return cmds;
    }


    /**
     * Maps the OS name reported for the image to a package manager type, runs that manager's list
     * command through dockerCmdUtils and parses the output into dependencies; stderr text is only
     * logged, and parsing still goes ahead.
     */
    public ImageNametagResult processImageName(
        String dockerImageNameTag,
        File workingDirForDocker
    ) {
        // Pkg Mgr
        String osName = dockerCmdUtils.getOsInfo();
        // based on the release ID then run respective option
        OSPkgManagerType osPkgManagerType = OSNamePkgMapping.getOSPkgManagerType(osName);
        OSPkgManager osPkgManager = OSPkgManagerFactory.getOSPkgManager(osPkgManagerType);
        assert osPkgManager != null;
        ExecutableOutput output = dockerCmdUtils.getComponentsInfo(osPkgManager.getListCommand());
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }
        ArrayList<DependencyNode> results = osPkgManager.getDependenciesFromPkgMgrOutput(output);
        logger.info("found osPkgManager dependences: {}", results.size());
        return new ImageNametagResult(osName, osPkgManagerType, results);
    }

    public DockerfileResult processDockerFilePath(String dockerFilePath) {
        // not implemented
        return null;
    }


}
