/*
 * Builds a dependency graph for a JavaScript project that has both a yarn.lock and a package.json.
 * isApplicable finds those two files and must run first, because extract and the airgap path read
 * them. isExtractable stores the path of the yarn executable, which buildDependencyCmds puts first
 * in the command. extract runs "yarn list" and passes its output, the lock file and a root node
 * built from package.json to YarnParser. It uses the lock file alone when the environment is
 * airgapped or the command route gives too small a graph.
 */
package com.dorrozo.ci.bomtools.yarn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.bomtools.yarn.models.PackageJson;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YarnBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Yarn";
    private static final String language = "JavaScript";
    private static final String YARN_LOCK_FILE = "yarn.lock";
    public static final String PACKAGE_FILE_NAME = "package.json";

    private File yarnLockFile;
    private File packageFile;

    private String yarnExe = "";

    public static final String YARN_EXE_NAME = "yarn";

    public YarnParser yarnParser = new YarnParser();

    public YarnBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        // Both searches start from the environment directory, and the files found are kept in
        // fields for the later extraction steps.
        yarnLockFile = FileUtil.findFile(environment.getDirectory(), YARN_LOCK_FILE);
        packageFile = FileUtil.findFile(environment.getDirectory(), PACKAGE_FILE_NAME);
        return yarnLockFile != null && packageFile != null;
    }

    @Override
    public boolean isExtractable() {
        // yarnExe is filled in only when yarn is found, so the command built later never starts
        // with the empty default.
        if (ExecutableUtil.isExecutableExist(YARN_EXE_NAME)) {
            yarnExe = ExecutableUtil.getExecutablePath(YARN_EXE_NAME, true, environment.getDirectory().toString());
            return true;
        }
        return false;
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = new DependencyGraph();
        // In airgap environments the executable is skipped entirely, and yarn.lock is parsed
        // without any command output.
        if (environment.isAirgap()) {
            setRunning_mode("airgap");
            return getDependencyGraphAirgap();
        }

        if (isExtractable()) {
            addCharacteristicFile(yarnLockFile);
            List<String> cmds = buildDependencyCmds();
            ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, environment.getDirectory());
            // Error output is only logged, and parsing still goes ahead with whatever standard
            // output was produced.
            if (!StringUtils.isEmpty(output.getErrorOutput())) {
                logger.error("error running command: " + output.getErrorOutput());
            }

            // The project's own name and version from package.json become the root node that the
            // parsed dependencies hang under.
            DependencyNode rootNode = getProjectNameVersion();
            rootNode.setType("user_module");
            result = yarnParser.parseYarnProject(yarnLockFile, output.getStandardOutput(), rootNode);
        }

        // A null result from the parser, or a dependency count below two such as 0 or 1, switches
        // to the lock-file route and sets the running mode to airgap.
        if (result == null || result.getDependenciesCount() < 2) {
            logger.info("Failed to get dependencies, try airgap mode now...");
            setRunning_mode("airgap");
            result = getDependencyGraphAirgap();
        }

        return result;
    }

    private DependencyGraph getDependencyGraphAirgap() {
        DependencyNode rootNode = getProjectNameVersion();
        rootNode.setType("user_module");
        return yarnParser.parseYarnProjectByLockFile(yarnLockFile, rootNode);
    }

    private List<String> buildDependencyCmds() {
        List<String> cmds = new ArrayList<>();
        // The command is "<yarn path> list --emoji false", run in the project directory, and the
        // flag keeps emoji out of the tree lines the parser reads.
        cmds.add(yarnExe);
        cmds.add("list");
        cmds.add("--emoji");
        cmds.add("false");
        return cmds;
    }

    private DependencyNode getProjectNameVersion() {
        try (JsonReader reader = new JsonReader(new FileReader(packageFile.getAbsolutePath()))) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            PackageJson packageJson = gson.fromJson(reader, PackageJson.class);
            return new DependencyNode(new LibraryVersion(packageJson.getName(), packageJson.getVersion()));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only after an IOException, so the caller gets null instead of a node.
        return null;
    }

}
