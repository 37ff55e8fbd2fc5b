/*
 * Detects an npm project and builds its dependency graph, preferring the output of npm ls and
 * falling back to lock files or package.json. isApplicable locates package.json, the lock files,
 * node_modules and yarn.lock under the environment directory and reads the jsScope property.
 * extract depends on those fields, so it must run after isApplicable. extract parses package.json
 * with Gson into npmPackage and picks the dependency maps for the scope. It then either goes
 * straight to the offline path in airgap mode, or runs npm and hands the output to
 * NPMOutputParser, using the offline path when that result is null or holds fewer than two
 * dependencies.
 */
package com.dorrozo.ci.bomtools.npm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NPMBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(this.getClass());
    private static final String package_manager = "NPM";
    private static final String language = "JavaScript";
    public String NODE_PACKAGE_FILE_NAME = "package.json";
    public static final String NODE_MODULES = "node_modules";
    public static final String NODE_PACKAGE_LOCK_FILE_NAME = "package-lock.json";
    public static final String NPM_SHRINKWRAP_JSON = "npm-shrinkwrap.json";

    //for JavaScript. Detect if yarn.lock exist.
    private static final String YARN_LOCK_FILE = "yarn.lock";

    public static final String NPM_EXE_NAME = "npm";

    private File packageJson;
    private File nodeModules;
    private File packageLockJson;
    private File shrinkwrapJson;
    private File yarnLockFile;
    public String npmFullPath = "";
    /**
     * Filled by extract from package.json according to jsScope; a map stays null when its scope is
     * excluded, and the parser always receives both.
     */
    public Map<String,String> userDeps;
    public Map<String,String> userDevDeps;
    public String jsScope;
    public NPMOutputParser npmOutputParser = new NPMOutputParser();
    public NPMPackage npmPackage;

    public NPMBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
        // The property may point to a package.json anywhere; a relative path, including the
        // default, resolves against the process working directory, not the environment directory.
        // If it is not a regular file, packageJson stays null and isApplicable searches for one.
        String packageJsonFilePath = environment.getPropertyManager().getPropertyHashMap().getOrDefault("npmPackageJsonFilePath",this.NODE_PACKAGE_FILE_NAME);
        File customePackageJsonFile = new File(packageJsonFilePath);
        if(customePackageJsonFile.isFile()){
            packageJson = customePackageJsonFile;
        }
    }

    @Override
    public boolean isApplicable() {
        if(packageJson==null || !packageJson.isFile()){
            packageJson = FileUtil.findFile(environment.getDirectory(), NODE_PACKAGE_FILE_NAME);
        }
        packageLockJson = FileUtil.findFile(environment.getDirectory(), NODE_PACKAGE_LOCK_FILE_NAME);
        shrinkwrapJson = FileUtil.findFile(environment.getDirectory(), NPM_SHRINKWRAP_JSON);
        nodeModules = FileUtil.findFile(environment.getDirectory(), NODE_MODULES);
        yarnLockFile = FileUtil.findFile(environment.getDirectory(), YARN_LOCK_FILE);
        jsScope = environment.getPropertyManager().getPropertyHashMap().getOrDefault("jsScope","all");

        // Applicable only with a package.json and either no yarn.lock or lock files ignored, so a
        // project with yarn.lock is declined unless ignoreLock is set.
        return (packageJson != null) && ((yarnLockFile==null || environment.ignoreLock()));
    }

    @Override
    public boolean isExtractable() {
        if(ExecutableUtil.isExecutableExist(NPM_EXE_NAME)){
            // Stores the resolved npm path, which buildDependencyCmds uses as the first element of
            // the command.
            npmFullPath = ExecutableUtil.getExecutablePath(NPM_EXE_NAME,true,environment.getDirectory().toString());
            return true;
        }
        return false;
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = new DependencyGraph();
        addCharacteristicFile(packageJson);
        addCharacteristicFile(packageLockJson);
        addCharacteristicFile(shrinkwrapJson);
        try {
            String packageJsonContent = FileUtils.readFileToString(packageJson,"UTF-8");
            // parse the JSON data into Java object
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            npmPackage = gson.fromJson(packageJsonContent, NPMPackage.class);
        } catch (Exception e) {
            logger.error("error when reads package json: \n{}",ExceptionUtils.getStackTrace(e));
            return null;
        }
        // Any jsScope other than prod or dev, such as the default all, loads both maps; for prod,
        // userDevDeps keeps whatever it held before.
        if(jsScope.equals("prod")){
            userDeps = npmPackage.getDependencies();
        }else if(jsScope.equals("dev")){
            userDevDeps = npmPackage.getDevDependencies();
        }else{
            userDeps = npmPackage.getDependencies();
            userDevDeps = npmPackage.getDevDependencies();
        }
        // Stops with null when every selected map is null or empty, e.g. scope prod with only
        // devDependencies declared.
        if((userDeps==null || userDeps.isEmpty()) && (userDevDeps==null || userDevDeps.isEmpty())){
            logger.warn("current scope: {}\n package.json devDependencies or dependencies or both are empty. Please check.",jsScope);
            return null;
        }
        else if(environment.isAirgap()){
            this.setRunning_mode("airgap");
            return getDependencyGraphAirgap();
        }
        if(this.isExtractable()){
            List<String> cmds = this.buildDependencyCmds();
            ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds,environment.getDirectory());

            // this will put error in warn mode, but not affect normal parsing
            if(!StringUtils.isEmpty(output.getErrorOutput())){
                logger.warn("error running command, find details in '--debug'");
                logger.debug("error running command: "+output.getErrorOutput());
            }

            try{
                result = npmOutputParser.parseNpmOutput(output,userDeps,userDevDeps);
            }catch (Exception e){
                logger.warn("parsing npm json error, normal mode failed. Find details in debug mode");
                logger.debug("error extracting info: \n{}",ExceptionUtils.getStackTrace(e));
                result = null;
            }
        }
        // if fails then try airgap mode
        if(result==null || result.getDependenciesCount()<2){
            logger.info("Failed to get dependencies, try airgap mode now...");
            this.setRunning_mode("airgap");
            result = getDependencyGraphAirgap();
        }
        return result;
    }

    private DependencyGraph getDependencyGraphAirgap(){
        String lockJsonContent = "";
        String packageJsonContent = "";
        try {
            // read lockfile
            if(isShrinkwrapJsonExtractable()){
                lockJsonContent = FileUtils.readFileToString(shrinkwrapJson,"UTF-8");
            }
            else if(isPackageLockJsonExtractable()){
                lockJsonContent = FileUtils.readFileToString(packageLockJson,"UTF-8");
            }
            //json files
            if(packageJson!=null && packageJson.isFile()){
                packageJsonContent = FileUtils.readFileToString(packageJson,"UTF-8");
            }
        } catch (IOException e) {
            logger.error("error reading file: \n{}",ExceptionUtils.getStackTrace(e));
        }
        if(!lockJsonContent.isEmpty()){
            return npmOutputParser.parseLockFile(lockJsonContent,userDeps,userDevDeps);
        }else if(!packageJsonContent.isEmpty()){
            // packageJsonContent only shows that the file was readable; the parser works from
            // npmPackage, which extract has already parsed.
            return npmOutputParser.parsePackageJson(npmPackage,userDeps,userDevDeps);
        }else{
            logger.error("no lock files found for npm project");
            return null;
        }
    }

    private List<String> buildDependencyCmds(){
        List<String> cmds = new ArrayList<>();
        cmds.add(npmFullPath);
        cmds.add("ls");
        cmds.add("-json");
        cmds.add("-all");
        // Example: scope dev gives npm ls -json -all -dev, while the default scope passes both
        // -prod and -dev.
        if(jsScope.equals("prod")){
            cmds.add("-prod");
        }else if(jsScope.equals("dev")){
            cmds.add("-dev");
        }else{
            cmds.add("-prod");
            cmds.add("-dev");
        }
        return cmds;
    }

    private boolean isPackageLockJsonExtractable() {
        if (environment.ignoreLock()) {
            logger.info("will ignore package-lock.json");
            return false;
        }
        return (packageLockJson != null) && (packageLockJson.isFile());
    }
    private boolean isShrinkwrapJsonExtractable() {
        if (environment.ignoreLock()) {
            logger.info("will ignore npm-shrinkwrap.json");
            return false;
        }
        return (shrinkwrapJson != null) && (shrinkwrapJson.isFile());
    }
}
