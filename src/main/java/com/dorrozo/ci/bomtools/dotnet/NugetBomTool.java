/*
 * Detects NuGet-based .NET projects and builds their dependency graph from the manifest and lock
 * files it finds. isApplicable must run first: it scans the directory tree, registers each hit as
 * a characteristic file, fills the per-kind file lists and picks rootFile, and extract reads all
 * of these. extract tries a fixed chain of NuGetOutputParser methods and stops at the first one
 * that yields root nodes. isExtractable downloads and unpacks a platform-specific helper archive
 * into a hidden folder under the scanned directory, and that step sets exeFullPath, which
 * buildCmds uses.
 */
package com.dorrozo.ci.bomtools.dotnet;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NugetBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());

    private static final String package_manager = "nuget";
    private static final String language = "C#";

    public static final String NUGET_SOLUTION_EXTENSION = "*.sln";
    public static final String NUGET_PROJECT_EXTENSION = "*.csproj";
    public static final String NUGET_PROJECT_JSON = "project.json";
    public static final String NUGET_PROJECT_LOCK_JSON = "project.lock.json";
    public static final String NUGET_ASSETS_FILE = "project.assets.json";
    public static final String NUGET_NUSPEC_FILE = "packages.config";
    public static final String NUGET_PACKAGES_LOCK_FILE = "packages.lock.json";

    /**
     * These lists are filled by isApplicable and are only ever appended to. Each call adds
     * whatever it finds again, and nothing clears them.
     */
    private List<File> solutionFiles = new ArrayList<>();
    /**
     * Holds the first solution file if one exists. Otherwise it holds the first file found in the
     * fixed order used in isApplicable. Its parent folder names the root node.
     */
    private File rootFile;
    private List<File> packagesLockFiles = new ArrayList<>();
    private List<File> projFiles = new ArrayList<>();
    private List<File> assetsFiles = new ArrayList<>();
    private List<File> packagesConfigFiles = new ArrayList<>();
    private List<File> projectLockJsonFiles = new ArrayList<>();
    private List<File> projectJsonFiles = new ArrayList<>();

    /**
     * Empty until prepareFile unpacks the archive. It then holds the absolute path
     * tools/<EXECUTABLE_NAME> inside targetDirPath.
     */
    public String exeFullPath = "";
    public String EXECUTABLE_NAME = "DorrozoNugetCrawler";

    public NugetOutputParser nugetOutputParser = new NugetOutputParser();
    /**
     * Both paths are fixed at construction. The archive is saved into a hidden folder inside the
     * scanned directory itself.
     */
    Path targetDirPath, targetFilePath;

    public NugetBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
        targetDirPath = Paths.get(environment.getDirectory().getAbsolutePath(), ".dorrozo");
        targetFilePath = Paths.get(targetDirPath.toAbsolutePath().toString(), "DorrozoNugetCrawler.zip");
        // The running mode is set to airgap here, for every instance, before any detection or
        // extraction runs.
        setRunning_mode("airgap");
    }

    @Override
    public boolean isApplicable() {

        //Find solution file
        final List<File> solutionFiles = FileUtil.findFilesToDepth(environment.getDirectory(), NUGET_SOLUTION_EXTENSION,
                environment.getDepth());
        // Solution files are searched only to the configured depth. Every other kind below is
        // searched two levels deeper.
        for (File file : solutionFiles) {
            addCharacteristicFile(file);
            this.solutionFiles.add(file);
        }

        //find packages.lock.json
        final List<File> packagesLockFiles = FileUtil.findFilesToDepth(environment.getDirectory(),
                NUGET_PACKAGES_LOCK_FILE,
                environment.getDepth() + 2);
        for (File packagesLockFile : packagesLockFiles) {
            addCharacteristicFile(packagesLockFile);
            this.packagesLockFiles.add(packagesLockFile);
        }

        //find project.json
        final List<File> projectJsonFiles = FileUtil.findFilesToDepth(environment.getDirectory(),
                NUGET_PROJECT_JSON,
                environment.getDepth() + 2);

        //find project.lock.json
        final List<File> projectLockJsonFiles = FileUtil.findFilesToDepth(environment.getDirectory(),
                NUGET_PROJECT_LOCK_JSON,
                environment.getDepth() + 2);
        // project.lock.json files take precedence. project.json files are recorded only when no
        // lock file is found. The local projectJsonFiles list still counts toward the
        // applicability check below either way.
        if (projectLockJsonFiles.size() > 0) {
            for (File projectLockJsonFile : projectLockJsonFiles) {
                addCharacteristicFile(projectLockJsonFile);
                this.projectLockJsonFiles.add(projectLockJsonFile);
            }
        } else if (projectJsonFiles.size() > 0) {
            for (File projectJsonFile : projectJsonFiles) {
                addCharacteristicFile(projectJsonFile);
                this.projectJsonFiles.add(projectJsonFile);
            }
        }

        //find project file
        final List<File> projFiles = FileUtil.findFilesToDepth(environment.getDirectory(),
                NUGET_PROJECT_EXTENSION,
                environment.getDepth() + 2);
        for (File projFile : projFiles) {
            addCharacteristicFile(projFile);
            this.projFiles.add(projFile);
        }

        //find project.assets.json
        final List<File> assetsFiles = FileUtil.findFilesToDepth(environment.getDirectory(),
                NUGET_ASSETS_FILE,
                environment.getDepth() + 2);
        for (File assetsFile : assetsFiles) {
            addCharacteristicFile(assetsFile);
            this.assetsFiles.add(assetsFile);
        }

        //find packages.config
        final List<File> packagesConfigFiles = FileUtil.findFilesToDepth(environment.getDirectory(),
                NUGET_NUSPEC_FILE,
                environment.getDepth() + 2);
        for (File packagesConfigFile : packagesConfigFiles) {
            addCharacteristicFile(packagesConfigFile);
            this.packagesConfigFiles.add(packagesConfigFile);
        }

        // Returns false when none of these kinds was found. Any characteristic files added above
        // stay registered.
        if (solutionFiles.size() == 0
                && packagesLockFiles.size() == 0
                && projectJsonFiles.size() == 0
                && projFiles.size() == 0
                && assetsFiles.size() == 0
                && packagesConfigFiles.size() == 0
        ) {
            return false;
        }

        if (solutionFiles.size() > 0) {
            rootFile = solutionFiles.get(0);
        } else {
            // solutionFiles is empty on this branch, so the list starts with packages.lock.json
            // files, then project.json, .csproj, project.assets.json and packages.config files.
            // The check above guarantees at least one of these lists is non-empty, so get(0) is in
            // range.
            ArrayList<File> totalLists = new ArrayList<>(solutionFiles);
            totalLists.addAll(packagesLockFiles);
            totalLists.addAll(projectJsonFiles);
            totalLists.addAll(projFiles);
            totalLists.addAll(assetsFiles);
            totalLists.addAll(packagesConfigFiles);
            rootFile = totalLists.get(0);
        }
        return true;
    }

    @Override
    public boolean isExtractable() {
        // Short-circuits in order. The helper is downloaded only when not in airgap mode and
        // internet access is reported, so calling this has a download side effect.
        return !environment.isAirgap() && environment.hasInternetAccess() && prepareFile();
    }

    @Override
    public DependencyGraph extract() {
        // Extraction works only from the files gathered by isApplicable. Without a prior call
        // rootFile is null.
        return getDependencyGraphAirgap();
    }

    private DependencyGraph getDependencyGraphAirgap()  {
        DependencyGraph result = new DependencyGraph();
        //add the root package node
        DependencyNode rootNode = parseNugetRootProject(rootFile);
        rootNode.setArtifactId(rootNode.getArtifactId() + "-rootnode");
        // Sources are tried in this order: packages.lock.json, project.assets.json, .csproj,
        // project.lock.json, project.json, packages.config. Each later parser runs only while the
        // current result has no root nodes, so the first source that yields roots wins.
        if (isPackagesLockJsonExtractable()) {
            result = nugetOutputParser.parsePackagesLockJosnFiles(rootNode, packagesLockFiles);
        }
        if (result.getRootNodes().isEmpty() && isAssetsFilesExtractable()) {
            result = nugetOutputParser.parseAssetsFiles(rootNode, assetsFiles);

        }
        if (result.getRootNodes().isEmpty() && projFiles.size() > 0) {
            result = nugetOutputParser.parseProjectFiles(rootNode, projFiles);
        }
        if (result.getRootNodes().isEmpty() && isProjectLockJsonFilesExtractable()) {
            result = nugetOutputParser.parseProjectLockJsonFiles(rootNode, projectLockJsonFiles);
        }
        if (result.getRootNodes().isEmpty() && projectJsonFiles.size() > 0) {
            result = nugetOutputParser.parseProjectJsonFiles(rootNode, projectJsonFiles);
        }
        if (result.getRootNodes().isEmpty() && packagesConfigFiles.size() > 0) {
            result = nugetOutputParser.parsePackagesConfigFiles(rootNode, packagesConfigFiles);
        }

        // When no source yields roots, or none applies, the result is the last parser's output or
        // the empty graph created at the start.
        return result;
    }



    /**
     * Only the artifact id and package manager details are filled in. The two other constructor
     * values are empty strings.
     */
    private SBDProject parseNugetRootProject(File solutionFile) {
        String artifactId = solutionFile.getParentFile().getName();
        SBDPackageManager sbdPackageManager = new SBDPackageManager(getPackage_manager(), getLanguage(),
                getEnvironment().getDirectory().getAbsolutePath(), getRunningMode());
        return new SBDProject(artifactId, "", "", sbdPackageManager);
    }

    /**
     * Relies on prepareFile having set exeFullPath. Before that call, the first element is an
     * empty string.
     */
    private List<String> buildCmds() {
        List<String> cmds = new ArrayList<>();
        cmds.add(exeFullPath);
        cmds.add("--ignore_failure=true");
        logger.debug("build cmds: " + cmds.toString());
        return cmds;
    }

    /**
     * Returns true only when the archive was downloaded, found on disk and unpacked. A download
     * IOException is logged and returns false before any unzip is attempted.
     */
    public Boolean prepareFile() {
        String targetUrl = "https://downloads.crawler.example/staging/win.zip";
        try {
            // createDirectory creates only the final folder. Its parent, the scanned directory,
            // already exists.
            if (Files.notExists(targetDirPath)) {
                Files.createDirectory(targetDirPath);
            }

            // Windows keeps the default archive and only appends .exe to the executable name.
            // Other systems keep the name and switch the archive.
            if (SystemUtils.IS_OS_WINDOWS) {
                EXECUTABLE_NAME = EXECUTABLE_NAME + ".exe";
            } else if (SystemUtils.IS_OS_MAC) {
                targetUrl = "https://downloads.crawler.example/staging/mac.zip";
            } else {
                targetUrl = "https://downloads.crawler.example/staging/linux.zip";
            }

            logger.info("Start to download file: " + targetUrl);
            // The stream is closed by try-with-resources. REPLACE_EXISTING overwrites an archive
            // left by an earlier run.
            try (InputStream download = new URL(targetUrl).openStream()) {
                Files.copy(download, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
            logger.info("Download to: " + targetFilePath);
        } catch (IOException e) {
            logger.error("Download IOException: " + "\n{}", ExceptionUtils.getStackTrace(e));
            return false;
        }
        if (targetFilePath.toFile().isFile()) {
            logger.info("Start to unzip file : " + targetFilePath.getFileName());
            FileUtil.unzip(targetDirPath.toAbsolutePath().toString(), targetFilePath.toAbsolutePath().toString());
            // The archive is expected to contain the executable under a tools folder.
            exeFullPath = Paths.get(targetDirPath.toAbsolutePath().toString(), "tools", EXECUTABLE_NAME).toAbsolutePath().toString();
            File executable = new File(exeFullPath);
            executable.setExecutable(true);
            //remove zip
            targetFilePath.toFile().delete();

            logger.info("Finished unzipping file");
            return true;
        } else {
            logger.error("target file not found:  " + targetFilePath);
            return false;
        }

    }

    /**
     * When lock files are ignored, this check and the two below turn off the packages.lock.json,
     * project.lock.json and project.assets.json sources. The .csproj, project.json and
     * packages.config parsers can still run.
     */
    private boolean isPackagesLockJsonExtractable() {
        if (environment.ignoreLock()) {
            logger.info("will ignore packages.lock.json");
            return false;
        }
        return packagesLockFiles.size() > 0;
    }

    private boolean isProjectLockJsonFilesExtractable() {
        if (environment.ignoreLock()) {
            logger.info("will ignore project.lock.json");
            return false;
        }
        return projectLockJsonFiles.size() > 0;
    }

    private boolean isAssetsFilesExtractable() {

        if (environment.ignoreLock()) {
            logger.info("will ignore project.assets.json");
            return false;
        }
        return assetsFiles.size() > 0;
    }

}
