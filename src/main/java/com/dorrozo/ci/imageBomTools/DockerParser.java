/*
 * Turns a Docker image, given either as a saved tar path or as a name:tag that is first exported
 * with docker save, into a DockerParserResult of package-manager projects and candidate binary
 * files. processScan chooses the tar source and hands it to processImageTarFile. That method
 * unpacks the archive, reads manifest.json and the image config, and unpacks each layer from top
 * to bottom, collecting binaries under fixed and user-given roots. It then runs every dependency
 * file resolver across the unpacked layers. When binaryDiscovery is "true", the collected binaries
 * are copied to one folder, zipped and submitted as a separate binary scan, after which the shared
 * working directory is deleted.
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

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DockerParser {
    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Every setting used here is read from this manager's map when needed, under the keys
     * workingDirForDocker, dockerImageTarPath, dockerImageNameTag, binaryDiscovery, dockerBinPath,
     * dockerBinPattern, dockerExtsOfInterest, recursiveDepth and depth.
     */
    PropertyManager propertyMgr;
    /**
     * One parser serves both manifest.json, read as an array of ManifestItem, and the image config
     * file.
     */
    Gson g = new Gson();
    DockerCmdUtils dockerCmdUtils;
    /**
     * Roots relative to an unpacked layer that are searched for binaries; getRealBinRootFolder
     * keeps only those that exist in the layer, so a layer holding only usr/lib yields a single
     * root.
     */
    List<String> BIN_DEFAULT_PATH = Arrays.asList("/lib", "/usr/lib", "/usr/share", "/app");

    // for OS package manager supported archiitectures, the dependency file resolving will stop after first resolver match
    ArrayList<DepFileResolverType> osPkgManagerResolver = new ArrayList<>(Arrays.asList(DepFileResolverType.APK,
            DepFileResolverType.DPKG, DepFileResolverType.RPM));

    public DockerParser(PropertyManager propertyMgr) {
        this.propertyMgr = propertyMgr;
    }

    /**
     * Returns null only when docker save writes anything to stderr. Otherwise a result is returned
     * even if no tar was processed, in which case both lists are empty. The scan name is the
     * name:tag as given, or the tar file name without ".tar".
     */
    public DockerParserResult processScan() {
        ArrayList<SBDProject> sbdProjects = new ArrayList<>();
        ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();
        String dockerImageTarPath = "";
        String dockerImageNameTag = "";
        String dockerScanName = ""; // for naming binary discovery scan
        // The workingDirForDocker property must be set; this folder receives the saved tar and all
        // unpacked content and is deleted before returning.
        File workingDirForDocker = new File(propertyMgr.getPropertyHashMap().get("workingDirForDocker"));

        // A tar path takes precedence; the name:tag is consulted only when the tar path is empty.
        dockerImageTarPath = propertyMgr.getPropertyHashMap().getOrDefault("dockerImageTarPath", "");
        if (dockerImageTarPath.isEmpty()) {
            dockerImageNameTag = propertyMgr.getPropertyHashMap().getOrDefault("dockerImageNameTag", "");
            // save image tar to workingDir
            if (!dockerImageNameTag.isEmpty()) {
                dockerScanName = dockerImageNameTag;
                // The SHA-256 hex digest of the name:tag names the saved tar, giving a
                // 64-character name without the ':' and '/' that image references carry;
                // "repo/app:1.0" becomes a 64-hex-character name plus ".tar".
                String nameTagSha = DigestUtils.sha256Hex(dockerImageNameTag);
                List<String> saveTarCmd = saveImageTar(dockerImageNameTag, workingDirForDocker.getAbsolutePath(), nameTagSha);
                ExecutableOutput executableOutput = ExecutableUtil.runExecutableWithArgs(saveTarCmd, workingDirForDocker);
                // Any stderr text at all counts as failure and returns null right away, so the
                // cleanup step at the end is not reached.
                if (!executableOutput.getErrorOutput().isEmpty()) {
                    logger.error("error saving tar file, could be authentication problem, you need to run in"
                            + " root or add docker to user group:\n {}", executableOutput.getErrorOutput());
                    return null;
                }
                // Must rebuild exactly the -o path that saveImageTar produced from the same
                // directory and hash, since the saved file is not searched for.
                dockerImageTarPath = workingDirForDocker.getAbsolutePath().concat(File.separator).concat(nameTagSha + ".tar");
                logger.info("saving image tar to {}", dockerImageTarPath);
            } else {
                // Only logs; execution continues with an empty tar path and empty scan name, so
                // the tar step below is skipped and the result lists stay empty.
                logger.error("-dockerImageTarPath and -dockerImageNameTag can't be both empty.");
            }
        } else {
            // With no separator the index is 0 and the whole path is kept; with one, the name after
            // it is kept, e.g. "/tmp/app.tar" gives "app" as the scan name.
            int lastFileSepIndex = dockerImageTarPath.lastIndexOf(File.separator) == -1 ? 0 : dockerImageTarPath.lastIndexOf(File.separator) + 1;
            dockerScanName = StringUtils.removeEnd(dockerImageTarPath.substring(lastFileSepIndex), ".tar");
        }

        // process tar file
        if (!StringUtils.isBlank(dockerImageTarPath)) {
            // A null result (missing manifest or config, or a read error) leaves both lists empty
            // rather than stopping the scan.
            ImageTarResult imageTarResult = processImageTarFile(workingDirForDocker, dockerImageTarPath);
            if (imageTarResult != null) {
                sbdProjects.addAll(imageTarResult.getSbdProjects());
                binaryFiles.addAll(imageTarResult.getBinaryFiles());
            }
        }

        // Only the exact string "true" enables the binary scan, and the key must be present in the
        // map, because equals is called on the value directly.
        if (propertyMgr.getPropertyHashMap().get("binaryDiscovery").equals("true")) {
            triggerBinaryDiscoveryScan(binaryFiles, workingDirForDocker, dockerScanName);
        }

        // clean up the working directory
        try {
            // Everything unpacked or copied under the working directory is gone after this, so the
            // binary scan above must already have run on its copies.
            FileUtils.deleteDirectory(workingDirForDocker);
        } catch (IOException e) {
            logger.error("failed to delete: {}", ExceptionUtils.getStackTrace(e));
        }

        return new DockerParserResult(binaryFiles, sbdProjects, dockerScanName);
    }

    /**
     * Copies each discovered binary into a binaryDiscoveries folder, zips it and runs a CLI scan
     * of type binary on the zip. An empty list returns at once without creating anything.
     */
    public void triggerBinaryDiscoveryScan(ArrayList<FileOfInterest> binaryFiles, File workingDirForDocker, String projName) {
        if (binaryFiles.size() == 0) {
            logger.info("binaryDiscovery doesn't find any external binaries. Skip binary discovery scan.");
            return;
        }

        // collecting binary files...
        File binaryDiscoveries = new File(workingDirForDocker.toString().concat(File.separator).concat("binaryDiscoveries"));
        // mkdir fails if the folder already exists or its parent is missing; the failure is only
        // logged, and the copies below still run because FileUtils.copyFile creates missing parent
        // folders.
        boolean ok = binaryDiscoveries.mkdir();
        if (!ok) {
            logger.error("collect binary files failed: fail to create dir");
        }

        // One try surrounds the whole loop, so the first failing copy skips the remaining files,
        // while the zip and scan below still run on whatever was copied.
        try {
            for (FileOfInterest fileOfInterest : binaryFiles) {
                String srcPath = fileOfInterest.getFilepath();
                // Files are flattened by name; a name already taken goes into a numbered subfolder,
                // so binaries with the same filename from different paths are all kept.
                String dstPath = binaryDiscoveries.getPath().concat(File.separator).concat(fileOfInterest.getFilename());
                File srcFile = new File(srcPath);
                File dstFile = new File(dstPath);
                // For three files all named libfoo.so, the first lands at
                // binaryDiscoveries/libfoo.so, the second at binaryDiscoveries/1/libfoo.so and the
                // third at binaryDiscoveries/2/libfoo.so.
                for (int n = 1; dstFile.exists(); n++) {
                    dstFile = Paths.get(binaryDiscoveries.getPath(), String.valueOf(n), fileOfInterest.getFilename()).toFile();
                }

                FileUtils.copyFile(srcFile, dstFile);
            }
        } catch (Exception e) {
            logger.error("failed to copy binary files: {}", ExceptionUtils.getStackTrace(e));
        }

        // TODO: what if the zip doesn't finish?
        String filePath = com.dorrozo.ci.CLI.FileUtils.getUploadZipFile(binaryDiscoveries.getAbsolutePath());
        File binaryZipFile = new File(filePath);

        CommandParameters command = new CommandParameters();
        // The scan is started through the same argument parsing as a typed command; the project
        // name gets a suffix, so a scan name of "app" gives "app-binaryDiscovery".
        String[] cmd = new String[] {"--cliScan", "-file", binaryZipFile.getAbsolutePath(), "-scanType", "binary", "-project_name", projName + "-binaryDiscovery"};
        command.parseCommandLine(cmd);

        CliScanManager cliScanManager = new CliScanManager();
        cliScanManager.init(command);

        try {
            // An interruption is logged instead of rethrown, so processScan still goes on to
            // delete the working directory.
            DorrozoCmd.cliMain(cliScanManager);
        } catch (InterruptedException e) {
            logger.error("Failed when upload scan. Error: \n{}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Returns null when manifest.json or the config file cannot be found, when the manifest has no
     * entries, or when reading fails with an IOException. In that last case any binaries found so
     * far are dropped.
     */
    public ImageTarResult processImageTarFile(File workingDirForDocker, String dockerImageTarPath) {
        File dockerImageTarFile = new File(dockerImageTarPath);
        // untar packed layers to a folder ==> workingDir
        FileUtil.untar(workingDirForDocker, dockerImageTarFile);

        // read manifest.json to find how list of layer file path
        String manifestFileName = "manifest.json";
        File manifestJsonFile = FileUtil.findFile(workingDirForDocker, manifestFileName);
        if (!manifestJsonFile.isFile()) {
            logger.warn("failed to find manifest.json");
            return null;
        }
        try {
            String text = FileUtils.readFileToString(manifestJsonFile, StandardCharsets.UTF_8);
            ManifestItem[] manifestItems = g.fromJson(text, ManifestItem[].class);
            if (manifestItems.length == 0) {
                logger.warn("failed to find manifestItem in manifest.json");
                return null;
            }
            // Only the first manifest entry is used, so a tar holding several images is read as
            // its first image.
            String configFileName = manifestItems[0].getConfigFileName();
            File configFile = FileUtil.findFile(workingDirForDocker, configFileName);
            if (!configFile.isFile()) {
                logger.warn("failed to find configFileName: {}", configFileName);
                return null;
            }
            String configText = FileUtils.readFileToString(configFile, StandardCharsets.UTF_8);
            ImageConfigFile imageConfigFile = g.fromJson(configText, ImageConfigFile.class);

            // process layer details
            LayerDetails layerDetails = new LayerDetails(workingDirForDocker, imageConfigFile);

            ImageTarResult imageTarResult = new ImageTarResult(manifestItems, imageConfigFile, layerDetails);

            ArrayList<FileOfInterest> binaryFiles = new ArrayList<>();
            ArrayList<SBDProject> sbdProjects = new ArrayList<>();
            // Indexes 0, 1, 2 (0 being the base) put their ids at slots 2, 1, 0, so the array
            // lists the top layer first. The indexes must be exactly 0 to size-1; a gap leaves a
            // null slot and a larger index throws.
            String[] sortLayersInReverse = new String[layerDetails.getIndexes().size()];
            for (Map.Entry<Integer, String> entry : layerDetails.getIndexes().entrySet()) {
                Integer layerIndex = entry.getKey(); //start from 0
                String layerId = entry.getValue();

                // reverse order
                sortLayersInReverse[layerDetails.getIndexes().size() - 1 - layerIndex] = layerId;
            }

            // reverse, only from top layer to bottom layer
            for (String layerId : sortLayersInReverse) {
                logger.info("Checking {} for binary files and normal pkg mgrs", layerId);
                //todo: add default cache location if not provided

                File layerFile = layerDetails.getIndexesLayerFilePath().get(layerId);
                // Each layer is unpacked beside its own tar file, and that folder is what both the
                // binary search and layerDepFileScan later read.
                File workingDirForLayer = layerFile.getParentFile();

                // untar layer iteratevely
                FileUtil.untar(workingDirForLayer, layerFile);

                // Layers holding none of the default or user roots contribute no binaries.
                List<File> realBinRootFolder = getRealBinRootFolder(workingDirForLayer);
                if (!realBinRootFolder.isEmpty()) {
                    layerBinaryDiscovery(binaryFiles, realBinRootFolder);
                }
            }

            // Runs only after every layer has been unpacked by the loop above, since each resolver
            // walks all the layer folders again.
            layerDepFileScan(layerDetails, sbdProjects, sortLayersInReverse);
            logger.info("found sbdProjects: {}", sbdProjects.size());

            imageTarResult.setBinaryFiles(binaryFiles);
            imageTarResult.setSbdProjects(sbdProjects);
            // cleaning up workingFolder ==> outside the scope of this function

            return imageTarResult;
        } catch (IOException e) {
            logger.error("failed to write to processImageTarFile: {}", ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
      for image layer like below, we should only trace back to /usr/lib

        ├── etc
        │  ├── ImageMagick-6
        │  ├── amazon-linux-extras
        │  ├── bash_completion.d
        │  ├── conf
        │  ├── default
        │  ├── robocode
        │  ├── selinux
        │  ├── sysconfig
        │  └── xinetd.d
        ├── home
        │  └── robocode
        ├── opt
        │  └── robocode
        ├── tmp
        │  └── build
        ├── usr
        │  └── lib
        └── var
           └── lib
     */
    private List<File> getRealBinRootFolder(File workingDirForLayer) {
        // Default roots come first, then the ones from dockerBinPath, each kept only if it is a
        // directory in this layer. Joining with the absolute layer path turns "/usr/lib" into a
        // path inside the layer. A user root equal to a default one is listed twice.
        List<File> checkingPaths = new ArrayList<>();
        for (String path : BIN_DEFAULT_PATH) {
            Path tmpPath = Paths.get(workingDirForLayer.getAbsolutePath(), path);
            if (Files.isDirectory(tmpPath)) {
                checkingPaths.add(new File(tmpPath.toString()));
            }
        }

        // check special bin path provided by users
        String binRoot = propertyMgr.getPropertyHashMap().get("dockerBinPath");
        // dockerBinPath is colon-separated, so "/opt/app:/srv" gives two candidate roots.
        if (StringUtils.isNotEmpty(binRoot)) {
            String[] binRoots = binRoot.split(":");
            for (String br : binRoots) {
                Path tmpPath = Paths.get(workingDirForLayer.getAbsolutePath(), br);
                if (Files.isDirectory(tmpPath)) {
                    checkingPaths.add(new File(tmpPath.toString()));
                }
            }
        }

        return checkingPaths;
    }

    /**
     * For each resolver type, in enum order, walks the layers top to bottom and merges their
     * dependency lists into at most one SBDProject per type. APK, DPKG and RPM stop at the highest
     * layer with a non-empty result. The other resolvers add results from every layer.
     */
    private void layerDepFileScan(LayerDetails layerDetails,
                                  ArrayList<SBDProject> sbdProjects,
                                  String[] sortLayersInReverse) {
        // process dependency status files
        for (DepFileResolverType resolverType : DepFileResolverType.values()) {
            logger.debug("processing on {} dependency file resolver", resolverType.name());
            // One resolver instance is reused for every layer. parseDependencyFiles takes no
            // folder, so it works on what the preceding getDependencyFiles call found for the
            // current layer.
            DepFileResolver depFileResolver = DepFileResolverFactory.getDepFileResolver(resolverType);
            // This check runs only when assertions are enabled.
            assert depFileResolver != null;

            ArrayList<DependencyNode> totalDepList = new ArrayList<>();
            for (String layerId : sortLayersInReverse) {
                logger.debug("Checking {} for dependency status files", layerId);
                File layerFile = layerDetails.getIndexesLayerFilePath().get(layerId);
                File workingDirForLayer = layerFile.getParentFile();

                depFileResolver.getDependencyFiles(workingDirForLayer);
                ArrayList<DependencyNode> dependencyList = depFileResolver.parseDependencyFiles();

                if (dependencyList != null && !dependencyList.isEmpty()) {
                    totalDepList.addAll(dependencyList);
                    // for os package manager, stop going to lower layers since one layer has this one os package manager
                    // for language package manager, still checking top layer till base layers
                    if (osPkgManagerResolver.contains(resolverType)) {
                        break;
                    }
                }
            }
            // Built even when totalDepList is empty; a null project from it is skipped below.
            DepFileResolverResult depFileResolverResult = new DepFileResolverResult(depFileResolver, totalDepList);
            SBDProject sbdProject = depFileResolverResult.getPkgMgrSBDProject();
            if (sbdProject != null) {
                sbdProjects.add(sbdProject);
            }
        }
    }

    /**
     * dockerExtsOfInterest is comma-separated, so "so,jar" searches "*.so" and then "*.jar" up to
     * 20 levels deep. A file matching both patterns is added once per match.
     */
    private void layerFileOfInterestScan(ArrayList<FileOfInterest> binaryFiles, File workingDirForLayer) {
        String[] fileExts = propertyMgr.getPropertyHashMap().get("dockerExtsOfInterest").split(",");
        for (String ext : fileExts) {
            String fileNamePattern = "*." + ext;
            logger.info("looking for binary files ending with: {}", fileNamePattern);
            // actual fileNamePattern in findFilesToDepth(workingDirForLayer) will be with "glob:" prefix
            List<File> possibleFiles = FileUtil.findFilesToDepth(workingDirForLayer, fileNamePattern, 20);
            logger.info("found: {}", possibleFiles.size());
            List<FileOfInterest> filesOfInterest = FileUtil.getFilesOfInterest(possibleFiles);

            binaryFiles.addAll(filesOfInterest);
        }
    }

    /**
     * dockerBinPattern is comma-separated, and each pattern is searched in every root up to 20
     * levels deep. Results are appended, so a file under overlapping roots or matching two
     * patterns appears more than once.
     */
    private void layerBinaryDiscovery(ArrayList<FileOfInterest> binaryFiles, List<File> realBinRootDir) {
        String[] binPatterns = propertyMgr.getPropertyHashMap().get("dockerBinPattern").split(",");
        // could be multiple /* in side one pattern pattern
        for (String pattern: binPatterns) {
            // convert to the real path
            for (File checkingFile : realBinRootDir) {
                List<File> possibleFiles = FileUtil.findFilesToDepth(checkingFile, pattern, 20);
                // filter binary files only
                logger.info("Found {} {} in {}", possibleFiles.size(), pattern, checkingFile);
                List<FileOfInterest> filesOfInterest = FileUtil.getFilesOfInterest(possibleFiles);

                binaryFiles.addAll(filesOfInterest);
            }
        }

    }

    /**
     * Runs the file command and counts output containing "ELF" as binary, so scripts or non-ELF
     * executables give false. Non-regular files and command failures also give false.
     */
    private boolean isBinary(File file) {
        if (!file.isFile()) {
            return false;
        }

        String output = "";
        // -b leaves the file name out of the output, so "ELF" can only match the type description,
        // not a file name.
        List<String> cmd = Arrays.asList("file", "-b", file.toPath().toString());
        try {
            output = ExecutableUtil.runExecutableWithArgs(cmd, file.getParentFile()).getStandardOutput();
        } catch (Exception e) {
            logger.error("get file info of {} failed.", file.toString());
            return false;
        }
        return output.contains("ELF"); //ELF 64-bit LSB shared object, x86-64
    }

    /**
     * Detects build tools in the layer folder up to recursiveDepth and converts each extracted
     * graph into SBDProjects. A tool whose graph is null or has no root nodes, or whose extraction
     * throws, is skipped and the rest continue. recursiveDepth and depth must be present integer
     * strings, or parseInt throws.
     */
    private void layerSCAScan(ArrayList<SBDProject> sbdProjects, File workingDirForLayer) {
        BomToolDetector bomToolDetector = new BomToolDetector();
        int recursiveDepth = Integer.parseInt(propertyMgr.getPropertyHashMap().get("recursiveDepth"));
        int depth = Integer.parseInt(propertyMgr.getPropertyHashMap().get("depth"));
        BomToolEnvironment environment = new BomToolEnvironment(propertyMgr, workingDirForLayer, depth, true, false);
        ArrayList<BomTool> applicableBomTools = bomToolDetector.detectBomToolToDepth(environment, recursiveDepth); // is the clean required?
        if (applicableBomTools != null && !applicableBomTools.isEmpty()) {
            for (BomTool bomTool : applicableBomTools) {
                DependencyGraph dependencyGraph;
                try {
                    dependencyGraph = bomTool.extract();
                    if (dependencyGraph == null || dependencyGraph.getRootNodes().isEmpty()) {
                        logger.info("failed to extract project dependencies of: {}.\n\tSkipping", bomTool.getEnvironment().getDirectory().getName());
                        continue;
                    }
                }catch (Exception e) {
                    logger.warn("error extracting info: \n{}", ExceptionUtils.getStackTrace(e));
                    continue;
                }

                sbdProjects.addAll(ProjectManager.convertDependencyGraphToSBDProject(bomTool, dependencyGraph));
            }
        }
    }

    /**
     * Builds but does not run the argument list; ("app:1.0", "/w", "abc") gives docker save
     * app:1.0 -o /w/abc.tar.
     */
    public List<String> saveImageTar(String nameTag, String targetDir, String tarName) {
        List<String> cmds = new ArrayList<String>();

        cmds.add("docker");
        cmds.add("save");
        cmds.add(nameTag);
        cmds.add("-o");
        cmds.add(targetDir.concat(File.separator).concat(tarName + ".tar"));

        return cmds;
    }

    /**
     * Asks dockerCmdUtils for the OS name and maps it to a package manager type. The manager's
     * list command is then run through dockerCmdUtils and its output parsed into dependencies.
     * Stderr text is only logged, and parsing proceeds on whatever output came back.
     */
    public ImageNametagResult processImageName(String dockerImageNameTag, File workingDirForDocker) {
        String osName = dockerCmdUtils.getOsInfo();
        // for list packages in image
        OSPkgManagerType osPkgManagerType = OSNamePkgMapping.getOSPkgManagerType(osName);
        OSPkgManager osPkgManager = OSPkgManagerFactory.getOSPkgManager(osPkgManagerType);
        // This check runs only when assertions are enabled.
        assert osPkgManager != null;
        ExecutableOutput output = dockerCmdUtils.getComponentsInfo(osPkgManager.getListCommand());
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }

        ArrayList<DependencyNode> results = osPkgManager.getDependenciesFromPkgMgrOutput(output);
        logger.info("found osPkgManager dependences: {}", results.size());

        return new ImageNametagResult(osName, osPkgManagerType, results);
        // todo: for language package manager scanning on extracted directory
    }

    public DockerfileResult processDockerFilePath(String dockerFilePath) {
        //TODO: for further development
        return null;
    }
}
