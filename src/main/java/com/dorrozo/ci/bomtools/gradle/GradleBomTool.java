/*
 * Finds Gradle build scripts under the scanned directory, decides which dependency configurations
 * (scopes) to query, and builds a dependency graph by running the Gradle wrapper or an installed
 * gradle executable. isApplicable must run before extract, because it fills the build-file lists
 * and scope_list that extract and airgapExtract read. extract resolves the root project and
 * subprojects through `gradle properties`, falling back to `gradle projects`, then runs one
 * `dependencies --configuration` command per scope and project and hands each output to
 * GradleResultParser. When no graph is produced or it counts fewer than two dependencies,
 * build.gradle files are parsed statically through BuildGradleAirgapParser instead.
 */
package com.dorrozo.ci.bomtools.gradle;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GradleBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Gradle";
    private static final String language = "Java";

    public static final String BUILD_GRADLE_FILENAME = "build.gradle";
    public static final String BUILD_GRADLE_KTS_FILENAME = "build.gradle.kts";

    public static final String GRADLE_EXENAME = "gradle";
    /**
     * Instance field rather than constant because the constructor swaps it to gradlew.bat on
     * Windows.
     */
    public String GRADLEW_EXENAME = "gradlew";
    /**
     * Scopes queried when the gradleScope property is empty: these for Groovy scripts,
     * DEFAULT_KOTLIN_SCOPE for Kotlin scripts.
     */
    public List<String> DEFAULT_GRADLE_SCOPE = Arrays.asList("runtimeClasspath", "default");
    public List<String> DEFAULT_KOTLIN_SCOPE = Arrays.asList("kotlinCompilerClasspath");

    /**
     * Filled by isApplicable, which appends without clearing, and read by extract and
     * airgapExtract in list order.
     */
    public ArrayList<String> scope_list = new ArrayList<>();
    public GradleResultParser gradleResultParser;

    private List<File> buildGradleFileList;
    private List<File> buildGradleKTSFileList;

    /**
     * Set by isExtractable and used as the first element of every command; it stays empty until
     * that method succeeds.
     */
    public String gradleFullPath = "";

    public GradleBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);

        this.gradleResultParser = new GradleResultParser();

        if (SystemUtils.IS_OS_WINDOWS) {
            this.GRADLEW_EXENAME = "gradlew.bat";
        }
    }

    @Override
    public boolean isApplicable() {
        // Searches two levels deeper than the configured depth, so nested module scripts are found
        // too.
        buildGradleFileList = FileUtil.findFilesToDepth(environment.getDirectory(), BUILD_GRADLE_FILENAME,
                environment.getDepth() + 2);
        buildGradleKTSFileList = FileUtil.findFilesToDepth(environment.getDirectory(), BUILD_GRADLE_KTS_FILENAME,
                environment.getDepth() + 2);

        // inspect with filter or not
        String gradleScope = this.environment.getPropertyManager().getPropertyHashMap()
                .getOrDefault("gradleScope", "");

        // Three cases: no property uses defaults for each script type found; "all" unions the
        // scopes declared in every build.gradle with the defaults; anything else is a comma list
        // taken verbatim, so "compileClasspath,testRuntimeClasspath" gives two scopes and "a, b"
        // keeps the leading space in " b".
        if (StringUtils.isEmpty(gradleScope)) {
            if (buildGradleFileList != null && !buildGradleFileList.isEmpty()) {
                this.scope_list.addAll(DEFAULT_GRADLE_SCOPE);
            }

            if (buildGradleKTSFileList != null && !buildGradleKTSFileList.isEmpty()) {
                this.scope_list.addAll(DEFAULT_KOTLIN_SCOPE);
            }
        } else if (gradleScope.equals("all")) {
            BuildGradleAirgapParser bp = new BuildGradleAirgapParser();
            Set<String> buildGradleScopes = new HashSet<>();

            if (!buildGradleFileList.isEmpty()) {
                for (File buildGradle : buildGradleFileList) {
                    buildGradleScopes.addAll(bp.getValidScopes(buildGradle));
                }
            }
            // add default gradle scope to the set
            buildGradleScopes.addAll(DEFAULT_GRADLE_SCOPE);
            // The HashSet removes duplicates but gives no defined order, so scope order in "all"
            // mode is unspecified.
            this.scope_list.addAll(Arrays.asList(buildGradleScopes.toArray(new String[0])));
        } else {
            this.scope_list.addAll(Arrays.asList(gradleScope.split(",")));
        }

        // Applicable when either a Groovy or a Kotlin build script exists, independent of which
        // scope branch ran.
        return (buildGradleFileList != null && !buildGradleFileList.isEmpty())
                || (buildGradleKTSFileList != null && !buildGradleKTSFileList.isEmpty());
    }

    @Override
    public boolean isExtractable() {
        // The wrapper in the scanned directory is preferred over any gradle on the PATH.
        File gradleWrapper = FileUtil.findFile(environment.getDirectory(), GRADLEW_EXENAME);
        if (gradleWrapper != null && gradleWrapper.isFile()) {
            // Outside Windows the relative ./gradlew is used, which only resolves when commands
            // run from the scanned directory, as every command here passes that directory.
            if (!SystemUtils.IS_OS_WINDOWS) {
                this.gradleFullPath = "./" + GRADLEW_EXENAME;
            } else {
                this.gradleFullPath = gradleWrapper.getAbsolutePath();
            }
            return true;
        }

        // Fallback to a gradle executable found on the system, resolved relative to the scanned
        // directory.
        if (ExecutableUtil.isExecutableExist(GRADLE_EXENAME)) {
            this.gradleFullPath = ExecutableUtil.getExecutablePath(GRADLE_EXENAME, true, environment.getDirectory().toString());
            return true;
        }

        return false;
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = new DependencyGraph();
        // Both script lists come from isApplicable; calling extract first leaves them unset.
        for (File buildGradle : this.buildGradleFileList) {
            addCharacteristicFile(buildGradle);
        }

        for (File ktsFile : this.buildGradleKTSFileList) {
            addCharacteristicFile(ktsFile);
        }

        // Airgap environments never run Gradle and go straight to static parsing.
        if (environment.isAirgap()) {
            return airgapExtract(result);
        }

        logger.info("looking for scopes: {}", Arrays.toString(this.scope_list.toArray()));
        // When no executable is found the empty graph created above passes through to the count
        // check, which then chooses the airgap fallback.
        if (isExtractable()) {
            logger.debug("resolved executable path: {}", this.gradleFullPath);

            List<String> projPropsCmd = buildProjectCmds();
            ExecutableOutput projPropsOutput = ExecutableUtil.runExecutableWithArgs(projPropsCmd, environment.getDirectory());
            GradleRootProject gradleProject = gradleResultParser.parseGradleProperties(projPropsOutput,
                    this.environment.getDirectory().getName());

            // parseGradleProperties returns null on any parse failure; the `projects` output is
            // then tried, which yields names but no versions.
            if (gradleProject == null || StringUtils.isBlank(gradleProject.getRootProject().getName())) {
                // try gradle projects
                List<String> projProjCmd = buildProjectListCmds();
                ExecutableOutput projProjOutput = ExecutableUtil.runExecutableWithArgs(projProjCmd, environment.getDirectory());
                gradleProject = gradleResultParser.parseGradleProjects(projProjOutput,
                        this.environment.getDirectory().getName());
            }

            // Each scope becomes a child node of the root holding its full tree; scopes whose
            // command fails or lists nothing are skipped.
            if (gradleProject != null && !StringUtils.isBlank(gradleProject.getRootProject().getName())) {
                result.addToRootNodes(gradleProject.getRootProject());
                logger.info("extract|Process RootProject: {}", gradleProject.getRootProject().getName());

                for (String scope : this.scope_list) {
                    DependencyNode scopeNode = getFullDepsByScope("", scope);
                    if (scopeNode == null || scopeNode.getDependencies().size() == 0) {
                        continue;
                    }

                    result.getRootNodes().get(0).addDependencyNode(scopeNode);
                }
            } else {
                // A null result forces the airgap fallback below.
                result = null;
            }

            // resolve the scopes of each sub project
            if (result != null) {
                DependencyNode rootProject = result.getRootNodes().get(0);

                // Subproject names keep Gradle's leading colon, e.g. ":app", so the dependency
                // task becomes ":app:dependencies" for each scope.
                if (!StringUtils.isBlank(gradleProject.getRootProject().getName())
                        && gradleProject.getSubProjects().size() > 0) {
                    for (SBDProject sub : gradleProject.getSubProjects()) {
                        logger.info("Process SubProject: {}", sub.getName());
                        // A placeholder node with version "N.A." groups that subproject's scope
                        // nodes under the root.
                        SBDProject subModule = new SBDProject(sub.getName(), sub.getName(), "N.A.");
                        rootProject.addDependencyNode(subModule);

                        for (String scope : this.scope_list) {
                            DependencyNode scopeNode = getFullDepsByScope(sub.getName(), scope);
                            if (scopeNode == null || scopeNode.getDependencies().size() == 0) {
                                continue;
                            }
                            subModule.addDependencyNode(scopeNode);
                        }
                    }
                }
            }
        }


        boolean needAirgapExtract = false;
        if (result == null) {
            needAirgapExtract = true;
        } else {
            // Fewer than two dependencies is treated as a failed run, so a nearly empty result
            // also triggers static parsing.
            long totalSize = result.getDependenciesCount();
            if (totalSize < 2) {
                needAirgapExtract = true;
            }
        }

        if (needAirgapExtract) {
            result = airgapExtract(result);
        }
        return result;
    }

    /**
     * Parses each build.gradle with the current scope list; the first parsed graph becomes the
     * result when none exists or it has no roots, and later graphs merge their root nodes'
     * dependencies into the first root node. Kotlin scripts are never parsed here.
     */
    private DependencyGraph airgapExtract(DependencyGraph result) {

        // Records that this tool produced its result in airgap mode.
        this.setRunning_mode("airgap");
        logger.info("Running in airgap mode for gradle");

        // airgap no kts file!
        BuildGradleAirgapParser bp = new BuildGradleAirgapParser();

        // airgap scan - support groovy for now.
        // not support buildGradleKTS yet.
        List<File> targetFileList = buildGradleFileList;
        if (targetFileList == null || targetFileList.isEmpty()) {
            logger.warn("kotlin airgap not supported!");
        } else {
            for (File targetFile : targetFileList) {
                DependencyGraph subresult = bp.parse(targetFile, this.scope_list);
                if (result == null || result.getRootNodes().isEmpty()) {
                    result = subresult;
                } else {
                    for (DependencyNode subrootNode : subresult.getRootNodes()) {
                        result.getRootNodes().get(0).getDependencies().addAll(subrootNode.getDependencies());
                    }
                }
            }
        }

        return result;
    }

    /**
     * For project ":app" and configuration "runtimeClasspath" this yields [gradleFullPath,
     * ":app:dependencies", "--configuration", "runtimeClasspath", "--configure-on-demand"]; an
     * empty project targets the root's "dependencies" task.
     */
    private List<String> buildDependencyCmds(String project, String configuration) {
        List<String> cmds = new ArrayList<>();
        cmds.add(this.gradleFullPath);
        if (StringUtils.isNotEmpty(project)) {
            cmds.add(String.format("%s:dependencies", project));
        } else {
            cmds.add("dependencies");
        }
        if (StringUtils.isNotEmpty(configuration)) {
            cmds.add("--configuration");
            cmds.add(configuration);
        }
        cmds.add("--configure-on-demand");
        return cmds;
    }

    /**
     * Its key/value output is what parseGradleProperties reads; the configuration cache is
     * disabled for this run.
     */
    private List<String> buildProjectCmds() {
        List<String> cmds = new ArrayList<>();
        cmds.add(this.gradleFullPath);
        cmds.add("properties");
        cmds.add("--no-configuration-cache");
        return cmds;
    }

    /**
     * Output is the project tree that parseGradleProjects reads.
     */
    private List<String> buildProjectListCmds() {
        List<String> cmds = new ArrayList<>();
        cmds.add(this.gradleFullPath);
        cmds.add("projects");
        cmds.add("--no-configuration-cache");
        return cmds;
    }

    /**
     * Returns the root node of the parsed tree, a node named after the scope, or null when Gradle
     * prints nothing on standard output.
     */
    private DependencyNode getFullDepsByScope(String project, String scope) {
        SBDProject scopeNode = new SBDProject(
                scope,
                scope,
                "N.A.");
        List<String> cmds = buildDependencyCmds(project, scope);
        logger.debug(cmds);

        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, environment.getDirectory());
        if (StringUtils.isEmpty(output.getStandardOutput())) {
            logger.info("No standard output from {}", cmds.toString());
            // A missing configuration is expected because default scopes need not exist in every
            // project, so only other errors are logged as warnings.
            if (!output.getErrorOutput().contains(String.format("Configuration with name '%s' not found.", scope))) {
                logger.warn("Check error output: {}", output.getErrorOutput());
            }

            return null;
        }

        DependencyGraph scopeResult = gradleResultParser.parseGradleDependencyOutput(scopeNode, output, scope);
        return scopeResult.getRootNodes().get(0);
    }
}
