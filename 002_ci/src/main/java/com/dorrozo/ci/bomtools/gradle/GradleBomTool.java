/*
 * Finds Gradle build scripts under the scanned directory and builds a dependency graph for them,
 * preferring real Gradle runs and falling back to parsing the scripts. isApplicable must run
 * first: it fills the build file lists and the scope list that extract and airgapExtract later
 * read. isExtractable picks the wrapper in the directory or a gradle executable and stores it in
 * gradleFullPath, which starts every command built here. extract runs the properties task to learn
 * the root and subprojects, then one dependencies run per scope per project, handing each output
 * to GradleResultParser. Airgap mode, a blank root name or too few dependencies send it to
 * airgapExtract instead.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GradleBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(this.getClass());

    private static final String package_manager = "Gradle";
    private static final String language = "Java";
    public static final String BUILD_GRADLE_FILENAME = "build.gradle";
    public static final String BUILD_GRADLE_KTS_FILENAME = "build.gradle.kts";
    public static final String GRADLE_EXENAME = "gradle";
    /**
     * Not final: the constructor replaces it with "gradlew.bat" on Windows.
     */
    public String GRADLEW_EXENAME = "gradlew";
    /**
     * Comma-separated configuration names used when the gradleScope property is absent or empty.
     */
    public String RAW_DEFAULT_SCOPE = "implementation,compile,kotlinCompilerClasspath";

    /**
     * Filled by isApplicable from the property; extract then narrows it to scopes declared in the
     * build files, so it holds the configurations actually queried.
     */
    public List<String> scope_list;

    public GradleResultParser gradleResultParser;
    private List<File> buildGradleFileList;
    private List<File> buildGradleKTSFileList;
    /**
     * Stays empty until isExtractable finds a wrapper or a gradle executable.
     */
    public String gradleFullPath = "";

    public GradleBomTool(BomToolType type, BomToolEnvironment environment) {
        super(type, environment, package_manager, language);
        gradleResultParser = new GradleResultParser();

        if (SystemUtils.IS_OS_WINDOWS) {
            GRADLEW_EXENAME = "gradlew.bat";
        }
    }

    @Override
    public boolean isApplicable() {
        // Searches two levels deeper than the configured depth for both Groovy and Kotlin scripts;
        // the lists stay on the instance for extract and airgapExtract.
        buildGradleFileList = FileUtil.findFilesToDepth(environment.getDirectory(), BUILD_GRADLE_FILENAME, environment.getDepth() + 2);
        buildGradleKTSFileList = FileUtil.findFilesToDepth(environment.getDirectory(), BUILD_GRADLE_KTS_FILENAME, environment.getDepth() + 2);

        String gradleScope = environment.getPropertyManager().getPropertyHashMap().getOrDefault("gradleScope", RAW_DEFAULT_SCOPE);

        // getOrDefault only covers a missing key, so a present but empty value falls back to the
        // default here.
        if (StringUtils.isEmpty(gradleScope)) {
            gradleScope = RAW_DEFAULT_SCOPE;
        }

        // Example: the default becomes [implementation, compile, kotlinCompilerClasspath]; entries
        // are split on commas only, without trimming.
        scope_list = Arrays.asList(gradleScope.split(","));


        // Either kind of build script is enough to make the tool applicable.
        return (buildGradleFileList != null && !buildGradleFileList.isEmpty()) || (buildGradleKTSFileList != null && !buildGradleKTSFileList.isEmpty());
    }

    @Override
    public boolean isExtractable() {
        File gradleWrapper = FileUtil.findFile(environment.getDirectory(), GRADLEW_EXENAME);
        // A wrapper in the scanned directory takes precedence over a gradle executable found
        // elsewhere.
        if (gradleWrapper != null && gradleWrapper.isFile()) {
            if (!SystemUtils.IS_OS_WINDOWS) {
                gradleFullPath = "./" + GRADLEW_EXENAME;
            } else {
                gradleFullPath = gradleWrapper.getAbsolutePath();
            }
            return true;
        }else if (ExecutableUtil.isExecutableExist(GRADLE_EXENAME)){
            // Falls back to gradle located through ExecutableUtil; false is returned when neither
            // is found.
            gradleFullPath = ExecutableUtil.getExecutablePath(GRADLE_EXENAME, true, environment.getDirectory().toString());
            return true;
        }
        return false;
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = new DependencyGraph();
        // addCharacteristicFiles
        for (File buildGradle : buildGradleFileList) {
            addCharacteristicFile(buildGradle);
        }

        for (File ktsFile : buildGradleKTSFileList) {
            addCharacteristicFile(ktsFile);
        }

        // Airgap mode skips every Gradle run and parses only the build files, using the scope list
        // without the filtering below.
        if (environment.isAirgap()) {
            result = airgapExtract(result);
            return result;
        }

        BuildGradleAirgapParser bp = new BuildGradleAirgapParser();
        // Union of the configurations declared across all characteristic files, Groovy and Kotlin
        // alike.
        HashSet<String> validScopes = new HashSet<>();
        for (File charFiles : getCharacteristicFiles()) {
            validScopes.addAll(bp.getValidScopes(charFiles));
        }

        // keep only the configured scopes declared in the build files
        ArrayList<String> tmp_scope_list = new ArrayList<>();
        for (String scope : scope_list) {
            if (validScopes.contains(scope)) {
                tmp_scope_list.add(scope);
            }
        }
        // Captured before scope_list is replaced so the warning can show what was originally
        // configured.
        String configScope =  Arrays.toString(scope_list.toArray());
        scope_list = tmp_scope_list;

        // An empty list only warns; extraction continues but no per-scope dependencies run
        // happens.
        if (scope_list.size() == 0) {
            String validScope =  Arrays.toString(validScopes.toArray());
            logger.warn("no valid scope in current scope configuration: {}\n valid scopes are: {}\n please config by -gradleScope", configScope, validScope);
        } else {
            String finalScopes = Arrays.toString(scope_list.toArray());
            logger.info("looking for scopes: {}", finalScopes);
        }

        // Re-resolves gradleFullPath before any command is built; when it returns false no command
        // runs and result stays the empty graph.
        if (this.isExtractable()) {
            logger.debug("resolved executable path: {}", gradleFullPath);
            List<String> projPropsCmd = buildProjectCmds();
            ExecutableOutput projPropsOutput = ExecutableUtil.runExecutableWithArgs(projPropsCmd, environment.getDirectory());
            // The directory name becomes the root name when the properties output cannot be
            // parsed.
            GradleRootProject gradleProject = gradleResultParser.parseGradleProperties(projPropsOutput,environment.getDirectory().getName());
            // A blank root name makes the result null, which the final check turns into an airgap
            // extraction.
            if (StringUtils.isBlank(gradleProject.getRootProject().getName())) {
                result = null;
            } else {
                result.addToRootNodes(gradleProject.getRootProject());
                logger.info("Process RootProject: {}", gradleProject.getRootProject().getName());
    
                for (String scope : scope_list) {
                    DependencyNode scopeNode = getFullDepsByScope("", scope);  //for the rootnode of gradle, project name is empty
                    // Scopes with no output (null) or an empty tree are left out rather than
                    // attached as empty nodes.
                    if ((scopeNode != null) && (scopeNode.getDependencies().size() != 0)) {
                        // add scope dependency information to root node with scope info
                        result.getRootNodes().get(0).addDependencyNode(scopeNode);
                    }
                }
            }
    
            if(result!= null){  // if the root name is not blank
                //process subproject
                DependencyNode rootProject = result.getRootNodes().get(0);
                if (!StringUtils.isBlank(gradleProject.getRootProject().getName()) && gradleProject.getSubProjects().size() > 0){
                    for (SBDProject sub : gradleProject.getSubProjects()){
                        logger.info("Process SubProject: {}",sub.getName());
                        // Each subproject gets a fresh node with version "N.A." under the root,
                        // and its scope nodes attach to that node; the parsed SBDProject is used
                        // only for its name.
                        SBDProject subModule = new SBDProject(sub.getName(),sub.getName(),"N.A.");
                        rootProject.addDependencyNode(subModule);
                        for (String scope : scope_list) {
                            // Passing the subproject name makes the command "<name>:dependencies".
                            DependencyNode scopeNode = getFullDepsByScope(sub.getName(), scope);
                            if ((scopeNode != null) && (scopeNode.getDependencies().size() != 0)) {
                                // add scope dependency information to the sub-module node
                                subModule.addDependencyNode(scopeNode);
                            }
                        }
                        
                    }
                }
                
            }
        }

        // Also covers a run that yielded too few dependencies; airgapExtract then merges
        // file-parsed dependencies into the existing first root node if there is one.
        if (result == null || result.getDependenciesCount() < 2) {
            result = airgapExtract(result);
        }

        return result;
    }

    /**
     * Kotlin scripts are parsed only when no build.gradle was found. When result is null or has no
     * root nodes the first parsed graph replaces it; after that each file's root-level
     * dependencies are appended to the first root node. Example: files A and B with no prior
     * result give A's graph with B's top-level entries added under A's root.
     */
    private DependencyGraph airgapExtract(DependencyGraph result) {
        // Set before parsing, including when reached as a fallback after Gradle runs.
        setRunning_mode("airgap");  //downgrade to airgap
        logger.info("Running in airgap mode for gradle");

        BuildGradleAirgapParser bp = new BuildGradleAirgapParser();

        List<File> targetFileList = buildGradleFileList;

        if((targetFileList == null || targetFileList.isEmpty()) && buildGradleKTSFileList != null && buildGradleKTSFileList.size()>0){
            targetFileList = buildGradleKTSFileList;
        }
        for (File targetFile : targetFileList) {
            DependencyGraph subresult = bp.parse(targetFile, scope_list);
            if (result == null || result.getRootNodes().isEmpty()) {
                result = subresult;
            } else {
                for (DependencyNode subrootNode : subresult.getRootNodes()) {
                    result.getRootNodes().get(0).getDependencies().addAll(subrootNode.getDependencies());
                }
            }
        }
        return result;
    }


    /**
     * Example: project "app" and configuration "compile" give [gradleFullPath, "app:dependencies",
     * "--configuration", "compile"]; an empty project gives plain "dependencies" for the root, and
     * an empty configuration drops the option.
     */
    private List<String> buildDependencyCmds(String project, String configuration) {
        List<String> cmds = new ArrayList<>();
        cmds.add(gradleFullPath);
        if (StringUtils.isNotEmpty(project)) {
            cmds.add(String.format("%s:dependencies", project));
        } else {
            cmds.add("dependencies");
        }

        if (StringUtils.isNotEmpty(configuration)) {
            cmds.add("--configuration");
            cmds.add(configuration);
        }

        return cmds;
    }

    /**
     * Command for the properties task, whose "key: value" output parseGradleProperties reads.
     */
    private List<String> buildProjectCmds() {
        List<String> cmds = new ArrayList<>();
        cmds.add(gradleFullPath);
        cmds.add("properties");
        return cmds;
    }

    /**
     * Runs one dependencies report and returns the scope node filled with its tree, or null when
     * Gradle wrote nothing to standard output. The parser places the passed node first among the
     * root nodes, so get(0) returns this same scopeNode.
     */
    private DependencyNode getFullDepsByScope(String project, String scope) {
        SBDProject scopeNode = new SBDProject(scope, scope,
                "N.A.");
        List<String> cmds;
        cmds = buildDependencyCmds(project, scope);
        logger.debug(cmds);
        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, environment.getDirectory());
        if (StringUtils.isEmpty(output.getStandardOutput())) {
            logger.info("No standard output from {}", cmds.toString());
            if (!output.getErrorOutput().contains(String.format("Configuration with name '%s' not found.", scope))) {
                //print output if error does not match expected errormsg, which will cause repetitive log
                logger.warn("Check error output: {}", output.getErrorOutput());
            }
            return null;
        }
        DependencyGraph scopeResult = gradleResultParser.parseGradleDependencyOutput(scopeNode, output, scope);
        return scopeResult.getRootNodes().get(0);
    }
}
