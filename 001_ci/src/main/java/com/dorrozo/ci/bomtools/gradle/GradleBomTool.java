/*
 * Detects a Gradle build and turns its dependency reports into one DependencyGraph. isApplicable
 * finds build.gradle and sets the scope, and isExtractable picks the wrapper or an installed
 * gradle and stores its path; extract depends on both. extract runs "properties" to learn the root
 * and subproject names, then runs "dependencies --configuration <scope>" for the root and for each
 * subproject. Each subproject's tree is hung under the root project node. isApplicable must run
 * before extract, because extract reads buildGradleFile and the scope that isApplicable sets.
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
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GradleBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Gradle";
    private static final String language = "Java";
    public static final String BUILD_GRADLE_FILENAME = "build.gradle";
    public static final String GRADLE_EXENAME = "gradle";
    /**
     * Instance field, not a constant, because the constructor switches it to "gradlew.bat" on
     * Windows.
     */
    public String GRADLEW_EXENAME = "gradlew";
    /**
     * Configuration passed to --configuration and used by the parser to find the section header;
     * isApplicable may overwrite it from the "gradleScope" property.
     */
    public String DEFAULT_SCOPE = "default";
    
    public GradleResultParser gradleResultParser;
    private File buildGradleFile;

	/**
	 * Empty until isExtractable resolves a command; it becomes the first argument of every command
	 * list built below.
	 */
	public String gradleFullPath = "";

    public GradleBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
        this.gradleResultParser = new GradleResultParser();
        if (SystemUtils.IS_OS_WINDOWS) {
			GRADLEW_EXENAME = "gradlew.bat";
		}
    }

	@Override
	public boolean isApplicable() {
		this.buildGradleFile = FileUtil.findFile(environment.getDirectory(), BUILD_GRADLE_FILENAME);
		// A "gradleScope" property of "compileClasspath" gives "dependencies --configuration
		// compileClasspath"; an empty value keeps the current scope.
		String gradleScope = environment.getPropertyManager().getPropertyHashMap().getOrDefault("gradleScope", DEFAULT_SCOPE);
		if (StringUtils.isNotEmpty(gradleScope)) {
			this.DEFAULT_SCOPE = gradleScope;
		}
		return (this.buildGradleFile != null);
	}

	@Override
	public boolean isExtractable() {
        // A wrapper in the project directory is preferred over a gradle found by ExecutableUtil.
        File mvnWrapper = FileUtil.findFile(environment.getDirectory(), GRADLEW_EXENAME);
        if (mvnWrapper != null && mvnWrapper.isFile()) {
            if (!SystemUtils.IS_OS_WINDOWS) {
                // The "./" prefix makes the wrapper path resolve against the working directory,
                // which every run below sets to the environment directory.
                this.gradleFullPath = "./" + GRADLEW_EXENAME;
            } else {
                this.gradleFullPath = GRADLEW_EXENAME;
            }
			return true;
		} else if (ExecutableUtil.isExecutableExist(GRADLE_EXENAME)) {
            this.gradleFullPath = ExecutableUtil.getExecutablePath(GRADLE_EXENAME, true, environment.getDirectory().toString());
			return true;
		} else {
			return false;
		}
    }

	@Override
	public DependencyGraph extract() { 
        // Calling isExtractable again refreshes gradleFullPath before any command is built.
        if (isExtractable()) {
            logger.debug("resolved executable path: {}", this.gradleFullPath);
			// buildGradleFile is set only by isApplicable, so isApplicable has to run first.
			addCharacteristicFile(buildGradleFile);
			List<String> projPropsCmd = this.buildProjectCmds();
        	ExecutableOutput projPropsOutput = ExecutableUtil.runExecutableWithArgs(projPropsCmd, environment.getDirectory());
			// If the properties output can't be parsed, the parser falls back to the directory
			// name as the root project name.
			GradleRootProject gradleProject = gradleResultParser.parseGradleProperties(projPropsOutput, environment.getDirectory().getName());
			DependencyGraph gradleProjectRootGraph = new DependencyGraph();
			// A blank root name makes extract return null before any dependency command runs.
			if (StringUtils.isBlank(gradleProject.getRootProject().getName())) {
				return null;
			}
			
			logger.info("Process RootProject: {}", gradleProject.getRootProject().getName());
			// The empty prefix targets the root project, giving the plain "dependencies" task.
			List<String> cmds = this.buildDependencyCmds("");
			DependencyGraph result;
        	ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds, environment.getDirectory());
			if (StringUtils.isEmpty(output.getStandardOutput())) {
				logger.warn("No standard output from {}", cmds.toString());
				logger.warn("Check error output: {}", output.getErrorOutput());
				// With no output, the bare root project is still added, so the get(0) below finds
				// a node.
				gradleProjectRootGraph.addToRootNodes(gradleProject.getRootProject());
			} else {
				result = gradleResultParser.parseGradleDependencyOutput(gradleProject.getRootProject(), output, DEFAULT_SCOPE);
				gradleProjectRootGraph.combine(result);
			}
			
			// Subproject trees are attached under this node, so they end up inside the returned
			// graph.
			DependencyNode rootProject = gradleProjectRootGraph.getRootNodes().get(0);
			if (!StringUtils.isBlank(gradleProject.getRootProject().getName()) && gradleProject.getSubProjects().size() > 0){
				for(SBDProject sub : gradleProject.getSubProjects()) {
					logger.info("Process SubProject: {}" , sub.getName());
					// Subproject "b:c" yields the task "b:c:dependencies".
					List<String> cmds1 = this.buildDependencyCmds(sub.getName() + ":");
					ExecutableOutput output1 = ExecutableUtil.runExecutableWithArgs(cmds1, environment.getDirectory());
					// Any text on the error stream makes this subproject skip, leaving it out of
					// the graph.
					if (!StringUtils.isEmpty(output1.getErrorOutput())) {
						logger.info("error running command: {}", output1.getErrorOutput());
						continue;
					}
					result = gradleResultParser.parseGradleDependencyOutput(sub, output1, DEFAULT_SCOPE);
					// The parser puts the subproject itself as the first root, so the whole
					// subproject tree is attached.
					rootProject.addDependencyNode(result.getRootNodes().get(0));
				} 
			}

			
			return gradleProjectRootGraph;
			

		} else {
            logger.error("error finding gradle executable file.");
		}
		return null;
    }

    /**
     * For subproject "app" and scope "default", gives [gradleFullPath, "app:dependencies",
     * "--configuration", "default"].
     */
    private List<String> buildDependencyCmds(String project) {
        List<String> cmds = new ArrayList<String>();
        cmds.add(this.gradleFullPath);
        cmds.add(project + "dependencies");
        cmds.add("--configuration");
        cmds.add(this.DEFAULT_SCOPE);
        return cmds;
    }

	private List<String> buildProjectCmds() {
        List<String> cmds = new ArrayList<String>();
        cmds.add(this.gradleFullPath);
        cmds.add("properties");
        return cmds;
    }
    

}
