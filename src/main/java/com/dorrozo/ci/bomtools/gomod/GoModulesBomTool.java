/*
 * Detects Go module projects and builds their dependency graph, using either a go mod graph
 * listing or, in airgap mode, the go.mod and go.sum files directly. The constructor picks up an
 * optional saved graph listing named by the goModGraphOutput property. isApplicable first runs go
 * mod init when older Go dependency-manager files are present, then locates go.mod and go.sum.
 * extract prefers the graph listing, which comes from the saved file or from running go mod graph,
 * and parses it with GoModulesParser. It falls back to reading go.mod and go.sum when running in
 * airgap mode or when the graph yields fewer than two dependencies. isExtractable must run before
 * any command is built because it sets goFullPath.
 */
package com.dorrozo.ci.bomtools.gomod;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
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
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GoModulesBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "go mod";
    private static final String language = "Go";

    public static final String GO_MOD_FILENAME = "go.mod";
    public static final String GO_SUM_FILENAME = "go.sum";
    public static final String GOPKG_FILENAME = "Gopkg.lock";
    public static final String GLIDE_FILENAME = "glide.lock";
    public static final String GODEP_FILENAME = "Godeps.json";
    public static final String GO_VENDOR_FILENAME = "vendor.json";

    public final static String GO_EXENAME = "go";

    public GoModulesParser goModulesParser;

    private File goModFile;
    private File goSumFile;
    /**
     * Set only when the property names an existing regular file. The default empty path is not a
     * file, so the field then stays null.
     */
    private File goModGraphOutput;
    /**
     * Filled by isExtractable and used as the first element of every command list below.
     */
    public String goFullPath = "";


    public GoModulesBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
        goModulesParser = new GoModulesParser();
        String goModGraphOutputFilePath = environment.getPropertyManager().getPropertyHashMap()
                .getOrDefault("goModGraphOutput", "");
        File goModGraphOutputFile = new File(goModGraphOutputFilePath);
        if (goModGraphOutputFile.isFile()) {
            logger.info("detected goModGraphOutput");
            goModGraphOutput = goModGraphOutputFile;
        }
    }

    /**
     * Converts other golang dependency manager configs to go mod when present,
     * then checks for go.mod or a provided go mod graph output.
     **/
    @Override
    public boolean isApplicable() {
        // These files are checked only at fixed spots: the scanned directory and its Godeps and
        // vendor subfolders. No deeper search is done.
        final Path gopkgPath = Paths.get(environment.getDirectory().getAbsolutePath(), GOPKG_FILENAME);
        final Path glidePath = Paths.get(environment.getDirectory().getAbsolutePath(), GLIDE_FILENAME);
        final Path godepPath = Paths.get(environment.getDirectory().getAbsolutePath(), "Godeps", GODEP_FILENAME);
        final Path govendorPath = Paths.get(environment.getDirectory().getAbsolutePath(), "vendor", GO_VENDOR_FILENAME);

        if (Files.exists(gopkgPath) || Files.exists(glidePath) || Files.exists(godepPath) || Files.exists(govendorPath)) {
            // This call also resolves goFullPath, which buildConversionCmd needs.
            if (!isExtractable()) {
                logger.warn("Found go characteristic files but go executable is not present, ignore.");
            } else {
                try {
                    List<String> cmds = buildConversionCmd();
                    final ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, environment.getDirectory());
                    // A conversion failure or error output is only logged. Applicability is still
                    // decided by the files found afterwards.
                    if (!StringUtils.isEmpty(output.getErrorOutput())) {
                        logger.debug("running command: " + output.getErrorOutput());
                    }
                } catch (Exception e) {
                    logger.warn("Exception converting to go.mod: {}", ExceptionUtils.getStackTrace(e));
                }
            }
        }

        // The lookup runs after the conversion attempt, so a go.mod that go mod init just created
        // is picked up.
        goModFile = FileUtil.findFile(environment.getDirectory(), GO_MOD_FILENAME);
        goSumFile = FileUtil.findFile(environment.getDirectory(), GO_SUM_FILENAME);
        return goModFile != null || (goModGraphOutput != null && goModGraphOutput.isFile());
    }

    @Override
    public boolean isExtractable() {
        // Returns false only when there is neither a go executable nor a saved graph file.
        // Otherwise it resolves the go path, even when only the saved file is present.
        if ((!ExecutableUtil.isExecutableExist(GO_EXENAME)) && (goModGraphOutput == null  || !goModGraphOutput.isFile())) {
            return false;
        } else {
            goFullPath = ExecutableUtil.getExecutablePath(GO_EXENAME, true, environment.getDirectory().toString());
            return true;
        }
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = new DependencyGraph();
        addCharacteristicFile(goModFile);
        // Without a go.mod only the given go mod graph output can be read, so it is read here too.
        if (environment.isAirgap() && goModFile != null) {
            setRunning_mode("airgap");
            return getDependencyGraphAirgap();
        } else if (isExtractable()) {
            // Starts as an empty string, so after an IOException the parser receives an empty
            // listing.
            String goModGraphOutputString = "";
            // The root node is named after the scanned directory and gets the placeholder version
            // N.A.
            DependencyNode projectRootNode = new DependencyNode(new LibraryVersion(environment.getDirectory().getName(), "N.A."));
            try {
                // A saved graph file takes priority over running go mod graph in the project
                // directory.
                if (goModGraphOutput != null && goModGraphOutput.isFile()) {
                    goModGraphOutputString = FileUtils.readFileToString(goModGraphOutput, StandardCharsets.UTF_8);
                    logger.debug("read go mod graph from file");
                } else {
                    List<String> cmds = this.buildDependencyCmds();
                    final ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, environment.getDirectory());
                    if (!StringUtils.isEmpty(output.getErrorOutput())) {
                        logger.error("error running command: " + output.getErrorOutput());
                    }
                    logger.debug("read go mod graph from command");
                    goModGraphOutputString = output.getStandardOutput();

                }
            } catch (IOException e) {
                logger.error("IOException: {}", ExceptionUtils.getStackTrace(e));
            } finally {
                logger.debug("goModGraphOutputString: {}", goModGraphOutputString);
            }

            result = goModulesParser.parseModGraphOutput(goModGraphOutputString, projectRootNode);


        }
        // On this path the result is never null. It is either a freshly parsed graph or the empty
        // graph created at the start.
        logger.info("go mod dep count {}", result.getDependenciesCount());

        // if we got no results, let's try the airgap way, which needs a go.mod
        if ((result == null || result.getDependenciesCount() < 2) && goModFile != null) {
            logger.info("Failed to get dependencies, try airgap mode now...");
            setRunning_mode("airgap");
            result = getDependencyGraphAirgap();
        }

        return result;
    }

    /**
     * Callers must ensure goModFile is non-null. go.sum, when present, is preferred and registered
     * as a characteristic file. A read error returns null, and extract passes that null back to
     * its caller.
     */
    private DependencyGraph getDependencyGraphAirgap() {
        try {
            List<String> goModDetails = FileUtils.readLines(goModFile, "UTF-8");
            if (goSumFile != null && goSumFile.isFile()) {
                // process go.sum
                logger.debug("getDependencyGraphAirgap|process go.sum");
                List<String> goSumDetails = FileUtils.readLines(goSumFile, "UTF-8");
                addCharacteristicFile(goSumFile);
                return goModulesParser.parseGoSumDetails(goModDetails, goSumDetails);
            } else {
                // process go.mod
                logger.debug("getDependencyGraphAirgap|process go.mod");
                return goModulesParser.parseGoModDetails(goModDetails);
            }

        } catch (IOException e) {
            logger.error("error reading file command: " + "\n{}", ExceptionUtils.getStackTrace(e));
        }

        return null;
    }
    /**
     * Run in the scanned directory, this prints the module requirement graph that
     * parseModGraphOutput reads.
     */
    private List<String> buildDependencyCmds() {
        List<String> cmds = new ArrayList<>();
        cmds.add(goFullPath);
        cmds.add("mod");
        cmds.add("graph");
        return cmds;
    }

    /**
     * go list -m prints the main module of the working directory.
     */
    private List<String> buildProjectCmds() {
        List<String> cmds = new ArrayList<>();
        cmds.add(goFullPath);
        cmds.add("list");
        cmds.add("-m");
        return cmds;
    }

    /**
     * The module path is the scanned directory's name. For example, /work/myapp gives go mod init
     * myapp.
     */
    private List<String> buildConversionCmd() {
        List<String> cmds = new ArrayList<>();
        cmds.add(goFullPath);
        cmds.add("mod");
        cmds.add("init");
        cmds.add(environment.getDirectory().getName());
        return cmds;
    }

}
