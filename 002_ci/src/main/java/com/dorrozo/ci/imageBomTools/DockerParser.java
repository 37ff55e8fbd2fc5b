/*
 * Scans a saved container image tarball: it is unpacked into a working directory, manifest.json
 * and the config file of the first manifest item are read, and each layer is unpacked and scanned
 * in turn. Each layer goes through build-tool detection and a search for files with configured
 * extensions. Afterwards, dependency-file resolvers walk the same unpacked layer directories to
 * build package-manager projects. processScan gathers the resulting projects and files, then
 * deletes the working directory.
 */
package com.dorrozo.ci.imageBomTools;

import com.google.gson.Gson;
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
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DockerParser {
    private final Logger logger = LogManager.getLogger(getClass());
    PropertyManager propertyMgr;

    Gson g = new Gson();
    DockerCmdUtils dockerCmdUtils;

    /**
     * Resolver types for OS package databases. For these, only the first layer in the walk order
     * that yields dependencies is used.
     */
    ArrayList<DepFileResolverType> osPkgManagerResolver = new ArrayList<>(Arrays.asList(DepFileResolverType.APK,
            DepFileResolverType.DPKG, DepFileResolverType.RPM));

    public DockerParser(PropertyManager propertyMgr) {
        this.propertyMgr = propertyMgr;
    }

    public DockerParserResult processScan() {

        ArrayList<SBDProject> sbdProjects = new ArrayList<>();
        ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();

        // A blank dockerImageTarPath skips the image scan entirely, so both result lists stay
        // empty.
        String dockerImageTarPath = propertyMgr.getPropertyHashMap().get("dockerImageTarPath");
        String dockerImageNameTag = propertyMgr.getPropertyHashMap().get("dockerImageNameTag");
        String dockerFilePath = propertyMgr.getPropertyHashMap().get("dockerFilePath");

        // workingDirForDocker must be set, because new File throws NullPointerException on a null
        // path.
        File workingDirForDocker = new File(propertyMgr.getPropertyHashMap().get("workingDirForDocker"));

        if (!StringUtils.isBlank(dockerImageTarPath)) {
            ImageTarResult imageTarResult = processImageTarFile(workingDirForDocker, dockerImageTarPath);
            if (imageTarResult != null) {
                sbdProjects.addAll(imageTarResult.getSbdProjects());
                binaryFiles.addAll(imageTarResult.getBinaryFiles());
                if (imageTarResult.getNameTag() != null) {
                    dockerImageNameTag = imageTarResult.getNameTag();
                }
            }
        }

        // The working directory is deleted whether the scan succeeded or not. A failed delete is
        // only logged, and the result is still returned.
        try {
            FileUtils.deleteDirectory(workingDirForDocker);
        } catch (IOException e) {
            logger.error("failed to delete: {}", ExceptionUtils.getStackTrace(e));
        }

        return new DockerParserResult(binaryFiles, sbdProjects);
    }

    public ImageTarResult processImageTarFile(File workingDirForDocker, String dockerImageTarPath) {
        File dockerImageTarFile = new File(dockerImageTarPath);

        // The image tarball is unpacked directly into the working directory, where manifest.json
        // and the config file are then searched for.
        FileUtil.untar(workingDirForDocker, dockerImageTarFile);

        String manifestFileName = "manifest.json";
        File manifestJsonFile = FileUtil.findFile(workingDirForDocker, manifestFileName);
        // A manifest that cannot be found as a regular file makes the whole image scan return
        // null.
        if (!manifestJsonFile.isFile()) {
            logger.warn("failed to find manifest.json");
            return null;
        }

        try {
            String text = FileUtils.readFileToString(manifestJsonFile, StandardCharsets.UTF_8);
            // manifest.json holds a JSON array, which Gson maps to ManifestItem[]. An empty array
            // returns null.
            ManifestItem[] manifestItems = g.fromJson(text, ManifestItem[].class);
            if (manifestItems.length == 0) {
                logger.warn("failed to find manifestItem in manifest.json");
                return null;
            }

            //only the first manifest item is processed
            String configFileName = manifestItems[0].getConfigFileName();
            File configFile = FileUtil.findFile(workingDirForDocker, configFileName);
            if (!configFile.isFile()) {
                logger.warn("failed to find configFileName: {}", configFileName);
                return null;
            }

            String configText = FileUtils.readFileToString(configFile, StandardCharsets.UTF_8);
            ImageConfigFile imageConfigFile = g.fromJson(configText, ImageConfigFile.class);

            // LayerDetails supplies two maps used below: layer index to layer id, and layer id to
            // its tarball file.
            LayerDetails layerDetails = new LayerDetails(workingDirForDocker, imageConfigFile);
            ImageTarResult imageTarResult = new ImageTarResult(manifestItems, imageConfigFile, layerDetails);
            ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();
            ArrayList<SBDProject> sbdProjects = new ArrayList<>();

            // Slot size-1-index reverses the order. With 3 layers, index 0 lands in slot 2 and
            // index 2 in slot 0, so the array runs from the highest index down. Indexes must be 0
            // to size-1, or the store goes out of bounds.
            String[] sortLayersInReverse = new String[layerDetails.getIndexes().size()];
            for (Map.Entry<Integer,String> entry : layerDetails.getIndexes().entrySet()) {
                Integer layerIndex = entry.getKey();
                String layerId = entry.getValue();

                sortLayersInReverse[layerDetails.getIndexes().size() -1 - layerIndex] = layerId;
            }

            for (String layerId : sortLayersInReverse) {
                logger.info("Checking {} for binary files and normal pkg mgrs", layerId);
                File layerFile = layerDetails.getIndexesLayerFilePath().get(layerId);
                // Each layer tarball is unpacked into its own parent directory. layerDepFileScan
                // reuses these directories, so it must run after this loop.
                File workingDirForLayer = layerFile.getParentFile();
                FileUtil.untar(workingDirForLayer, layerFile);

                //layer sca scan to get all the sbdProjects
                layerSCAScan(sbdProjects, workingDirForLayer);

                //layer binary file scan
                layerFileOfInterestScan(binaryFiles, workingDirForLayer);

            }

            // Dependency files are resolved once every layer is unpacked, using the same reversed
            // layer order.
            layerDepFileScan(layerDetails, sbdProjects, sortLayersInReverse);

            logger.info("found sbdProjects: {}", sbdProjects.size());

            imageTarResult.setBinaryFiles(binaryFiles);
            imageTarResult.setSbdProjects(sbdProjects);
            return imageTarResult;
        } catch (IOException e) {
            logger.error("failed to write to processImageTarFile: {}", ExceptionUtils.getStackTrace(e));
        }

        return null;
    }

    private void layerDepFileScan(LayerDetails layerDetails, ArrayList<SBDProject> sbdProjects, String[] sortLayersInReverse) {
        //run dep file resolver for all types
        for (DepFileResolverType resolverType : new ArrayList<>(Arrays.asList(DepFileResolverType.values()))) {

            logger.info("processing on {} dependency file resolver", resolverType.name());
            DepFileResolver depFileResolver = DepFileResolverFactory.getDepFileResolver(resolverType);
            assert depFileResolver != null;
            ArrayList<DependencyNode> totalDepList = new ArrayList<>();

            for (String layerId : sortLayersInReverse) {
                logger.info("Checking {} for dependency status files", layerId);
                File layerFile = layerDetails.getIndexesLayerFilePath().get(layerId);
                File workingDirForLayer = layerFile.getParentFile();
                // getDependencyFiles loads the layer's files into the resolver, and
                // parseDependencyFiles then reads them. The two calls must stay in this order for
                // each layer.
                depFileResolver.getDependencyFiles(workingDirForLayer);

                ArrayList<DependencyNode> dependencyList = depFileResolver.parseDependencyFiles();
                if (dependencyList != null && !dependencyList.isEmpty()) {
                    totalDepList.addAll(dependencyList);
                    // APK, DPKG and RPM stop at the first layer that yields a non-empty list. All
                    // other types accumulate entries from every layer.
                    if (osPkgManagerResolver.contains(resolverType)) {
                        //we won't need to look closer up the layer
                        break;
                    }
                }
            }

            DepFileResolverResult depFileResolverResult = new DepFileResolverResult(resolverType, totalDepList);
            // getPkgMgrSBDProject can return null, and such results add no project.
            SBDProject sbdProject = depFileResolverResult.getPkgMgrSBDProject();
            if (sbdProject != null) {
                sbdProjects.add(sbdProject);
            }
        }
    }

    private void layerFileOfInterestScan(ArrayList<FileOfInterest> binaryFiles, File workingDirForLayer) {
        //get list of file based on defined extensions
        String[] fileExts = propertyMgr.getPropertyHashMap().get("dockerExtsOfInterest").split(",");
        for (String ext : fileExts) {
            String fileNamePattern = "*." + ext;
            logger.info("looking for binary files ending with: {}", fileNamePattern);

            List<File> possibleFiles = FileUtil.findFilesToDepth(workingDirForLayer, fileNamePattern, 20);
            logger.info("found: {}", possibleFiles.size());

            //get list of FileOfInterest
            List<FileOfInterest> filesOfInterest = FileUtil.getFilesOfInterest(possibleFiles);

            // Matches from every layer and extension are appended to one shared list, so a file
            // found in two layers appears twice.
            binaryFiles.addAll(filesOfInterest);

        }
    }

    private void layerSCAScan(ArrayList<SBDProject> sbdProjects, File workingDirForLayer) {
        BomToolDetector bomToolDetector = new BomToolDetector();
        // Both settings are parsed as integers. A missing or non-numeric value throws
        // NumberFormatException, which nothing in this class catches.
        int recursiveDepth = Integer.parseInt(propertyMgr.getPropertyHashMap().get("recursiveDepth"));
        int depth = Integer.parseInt(propertyMgr.getPropertyHashMap().get("depth"));
        // The environment is rooted at the unpacked layer directory, so detection only sees that
        // layer's files.
        BomToolEnvironment environment = new BomToolEnvironment(propertyMgr, workingDirForLayer, depth, true, false);
        ArrayList<BomTool> applicableBomTools = bomToolDetector.detectBomToolToDepth(environment, recursiveDepth);
        if (applicableBomTools == null || applicableBomTools.isEmpty()) {
            return;
        }

        for (BomTool bomTool : applicableBomTools) {
            DependencyGraph dependencyGraph;
            try {
                // A tool that throws or returns an empty graph is logged and skipped, so one
                // failing tool does not stop the others.
                dependencyGraph = bomTool.extract();
                if (dependencyGraph == null || dependencyGraph.getRootNodes().isEmpty()) {
                    logger.info("failed to extract project dependencies of: {}.\n\tSkipping", bomTool.getEnvironment().getDirectory().getName());
                    continue;
                }
            } catch (Exception e) {
                logger.warn("error extracting info: \n{}", ExceptionUtils.getStackTrace(e));
                continue;
            }

            // Each extracted graph is converted into projects tied to the tool that produced it,
            // then appended to the shared list.
            sbdProjects.addAll(ProjectManager.convertDependencyGraphToSBDProject(bomTool, dependencyGraph));
        }
    }

    public ImageNametagResult processImageName(String dockerImageNameTag, File workingDirForDocker) {
        //pick the package manager matching the image's OS and list its packages
        String osName = dockerCmdUtils.getOsInfo();
        // The OS name reported for the image selects a package manager type, whose list command is
        // then run through dockerCmdUtils.
        OSPkgManagerType osPkgManagerType = OSNamePkgMapping.getOSPkgManagerType(osName);
        OSPkgManager osPkgManager = OSPkgManagerFactory.getOSPkgManager(osPkgManagerType);
        assert osPkgManager != null;
        ExecutableOutput output = dockerCmdUtils.getComponentsInfo(osPkgManager.getListCommand());
        // Error output is only logged, and the package list is still parsed from whatever output
        // came back.
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }
        ArrayList<DependencyNode> results = osPkgManager.getDependenciesFromPkgMgrOutput(output);
        logger.info("found osPkgManager dependences: {}", results.size());

        return new ImageNametagResult(osName, osPkgManagerType, results);
    }

    public DockerfileResult processDockerFilePath(String dockerFilePath) {
        return null;
    }
}
