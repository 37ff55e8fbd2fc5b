/*
 * Detects a Python project from setup.py or requirement files and builds its dependency graph with
 * a bundled pipdeptree.py script, falling back to parsing the requirement files. The constructor
 * copies that script from the classpath into the environment directory. finalize deletes it, and
 * is called when the project is not applicable and at the end of extract. isApplicable collects
 * setup.py and the valid requirement files; extract uses those files both to name the root
 * dependencies and for the offline parse. extract runs the script with python, hands its JSON to
 * PipParser, keeps only root dependencies named in the requirement files, and registers the
 * requirement files the parser visited as characteristic files.
 */
package com.dorrozo.ci.bomtools.pip;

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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PipBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(this.getClass());
    private static final String package_manager = "pip";
    private static final String language = "Python";
    public static final String SETUPTOOLS_DEFAULT_FILE_NAME = "setup.py";
    public static final String PIP_DEP_TREE_SCRIPT = "pipdeptree.py";
    /**
     * A file name pattern passed to FileUtil.findFilesToDepth; the pipRequirementFile property
     * replaces it unless that property is an empty string.
     */
    public String REQUIREMENTS_FILE_NAME = "*requirement*";

    public static final String PYTHON_EXE_NAME = "python";
    public static final String PYTHON3_EXE_NAME = "python3";
    public static final String PIP_EXE_NAME = "pip";
    public static final String PIP3_EXE_NAME = "pip3";

    public PipParser pipParser;
    private File pipDepTreeScript;
    private File setupFile;
    private List<File> requirementFiles;
    public ArrayList<DependencyNode> requirementDepNodes = new ArrayList<>();
    public String pipFullPath = "";
    public String pythonFullPath = "";

    public PipBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
        // Runs before pipParser exists and writes into the project directory, so the script is on
        // disk from construction until finalize deletes it.
        getPipDepGraphScript();
        pipParser = new PipParser();
        String requirementFileName = environment.getPropertyManager().getPropertyHashMap().getOrDefault("pipRequirementFile",this.REQUIREMENTS_FILE_NAME);
        if(!requirementFileName.isEmpty()){
            this.REQUIREMENTS_FILE_NAME = requirementFileName;
        }
    }
    @Override
    public void finalize() {
        FileUtils.deleteQuietly(pipDepTreeScript);
    }

    @Override
    public boolean isApplicable() {
        setupFile = FileUtil.findFile(environment.getDirectory(), SETUPTOOLS_DEFAULT_FILE_NAME);
        addCharacteristicFile(setupFile);
        boolean hasRequirementFiles = hasRequirementFile();
        // setup.py alone is enough; otherwise at least one requirement file must survive the
        // checks in hasRequirementFile. When neither holds, the extracted script is removed right
        // away.
        boolean isApplicable = (setupFile != null && setupFile.isFile()) || hasRequirementFiles;
        if(!isApplicable){
            finalize();
        }
        return isApplicable;
    }
    private boolean hasRequirementFile() {
        // Searches down to the environment depth. The list is then replaced by only the files that
        // pass the checks below, so after a non-empty search requirementFiles holds no rejected
        // files.
        requirementFiles = FileUtil.findFilesToDepth(environment.getDirectory(), REQUIREMENTS_FILE_NAME, environment.getDepth());
        logger.debug("looking for requirements.txt: {}", REQUIREMENTS_FILE_NAME);
        if(requirementFiles != null && requirementFiles.size()!=0){
            ArrayList<File> validRequirementFiles = new ArrayList<>();
            for (File reqFile : requirementFiles) {
                // if file is file && [req].txt or [req*].pip
                if(reqFile.isFile() &&
                        ("txt".equals(FilenameUtils.getExtension(reqFile.getPath()).toLowerCase())
                                ||"pip".equals(FilenameUtils.getExtension(reqFile.getPath()).toLowerCase()))
                ){
                    // Only files with a txt or pip extension in any case reach this check, e.g.
                    // requirements.TXT; others such as requirements.in are dropped without a log
                    // line. Only files whose contents pass isValidRequirementTxt become
                    // characteristic files.
                    if(!isValidRequirementTxt(reqFile)){
                        logger.debug("find invalid requirement file: {}",reqFile.getAbsolutePath());
                        continue;
                    }
                    addCharacteristicFile(reqFile);
                    validRequirementFiles.add(reqFile);
                }
            }
            requirementFiles = validRequirementFiles;
            // some requirement files are invalid
            return requirementFiles.size()>0;
        }
        return false;
    }

    public void getPipDepGraphScript(){
        // The script is read from the classpath root; on an IOException pipDepTreeScript stays
        // null, which makes isExtractable return false.
        try (InputStream depGraphFileStream = this.getClass().getResourceAsStream(String.format("/%s", PIP_DEP_TREE_SCRIPT))) {
            String depGraphScriptContents = IOUtils.toString(depGraphFileStream, StandardCharsets.UTF_8);
            File depGraphScriptFile  = new File(environment.getDirectory(), PIP_DEP_TREE_SCRIPT);
            depGraphScriptFile.setWritable(true);
            depGraphScriptFile.setReadable(true);
            FileUtils.write(depGraphScriptFile,depGraphScriptContents,StandardCharsets.UTF_8);
            pipDepTreeScript = depGraphScriptFile;
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("error creating dep graph script: \n{}", ExceptionUtils.getStackTrace(e));
        }
    }

    @Override
    public boolean isExtractable() {
        // Tries pip then pip3, and python then python3; extraction needs both executables plus the
        // script written by the constructor.
        pipFullPath = ExecutableUtil.getExecutablePath(PIP_EXE_NAME,true,environment.getDirectory().toString());
        pythonFullPath = ExecutableUtil.getExecutablePath(PYTHON_EXE_NAME,true,environment.getDirectory().toString());
        if(StringUtils.isEmpty(pythonFullPath)){
            pythonFullPath = ExecutableUtil.getExecutablePath(PYTHON3_EXE_NAME,true,environment.getDirectory().toString());
        }
        if(StringUtils.isEmpty(pipFullPath)){
            pipFullPath = ExecutableUtil.getExecutablePath(PIP3_EXE_NAME,true,environment.getDirectory().toString());
        }
        return StringUtils.isNotEmpty(pipFullPath)&&StringUtils.isNotEmpty(pythonFullPath)&&null!=pipDepTreeScript;
    }

    @Override
    public DependencyGraph extract() {
        DependencyGraph result = new DependencyGraph();
        if(environment.isAirgap()){
            this.setRunning_mode("airgap");
            result = getDependencyGraphAirgap();
        }else if (this.isExtractable()){
            // Names read from the requirement files before the tool runs; a null or empty set
            // skips the filtering below.
            HashSet<String> rootDepNames = pipParser.getRootDependencyNameSet(requirementFiles);
            List<String> cmds = this.buildPipTreeCmds();
            ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds,environment.getDirectory());
            if(!StringUtils.isEmpty(output.getErrorOutput())){
                logger.error("error running command: "+output.getErrorOutput());
            }

            // With a setup.py, each call runs it through python once more; without one, the name
            // is the directory name and the version is empty.
            LibraryVersion projectLibraryVersion = new LibraryVersion(
                    getProjectName(pythonFullPath, environment.getDirectory(), setupFile),
                    getProjectVersion(pythonFullPath, environment.getDirectory(), setupFile)
            );
            DependencyNode rootNode = new DependencyNode(projectLibraryVersion);
            rootNode.setType("user_module");
            result = pipParser.parseDepGraphJson(output, rootNode);
            if(rootDepNames!=null && !rootDepNames.isEmpty()){
                logger.info("start filtering deps");
                //filter dependencies
                ArrayList<DependencyNode> rawRootDependencies = rootNode.getDependencies();
                rootNode.setDependencies(new ArrayList<>());
                for(DependencyNode rootDep:rawRootDependencies){
                    if(rootDepNames.contains(rootDep.getArtifactId().toLowerCase())){
                        rootNode.addDependencyNode(rootDep);
                    }
                }
            }
        }else{
            logger.warn("no valid executable was found");
        }
        // Also reached after airgap mode has already run or when no executable was found, so the
        // offline parse can run a second time.
        if(result==null || result.getDependenciesCount()<2){
            logger.info("Failed to get dependencies, try airgap mode now...");
            this.setRunning_mode("airgap");
            result = getDependencyGraphAirgap();
        }
        if(result!=null && result.getDependenciesCount()>0){
            // add requirement files to pip project files
            HashSet<String> visitedReqFiles = pipParser.getVisitedReqFilePaths();
            for(String visitedReqFilePath:visitedReqFiles){
                boolean isExist = false;
                for(File charaFile:this.getCharacteristicFiles()){
                    if(visitedReqFilePath.equals(charaFile.getAbsolutePath())){
                        isExist = true;
                        break;
                    }
                }
                if(!isExist){
                    this.addCharacteristicFile(new File(visitedReqFilePath));
                }
            }
        }
        // Deletes the script on every path through extract, including when result is null.
        this.finalize();
        return result;
    }

    private DependencyGraph getDependencyGraphAirgap(){
        // The offline root is named after the project directory with an empty version, unlike the
        // setup.py-derived name used by the online path.
        DependencyNode rootNode = new DependencyNode(new LibraryVersion(environment.getDirectory().getName(), ""));
        rootNode.setType("user_module");
        return pipParser.parseRequirementFile(requirementFiles, rootNode);
    }

    private List<String> buildPipTreeCmds(){
        List<String> cmds = new ArrayList<>();
        // pipDepTreeScript is non-null here because isExtractable checks it first; the catch
        // returns whatever was added before a failure.
        try {
            cmds.add(pythonFullPath);
            cmds.add(pipDepTreeScript.getAbsolutePath());
            cmds.add("--warn");
            cmds.add("silence");
            cmds.add("--json-tree");
        }catch(Exception e){
            logger.debug("Build cmd fail, maybe lack requirement.txt");
        }
        return cmds;
    }

    public static String getProjectName(String pythonFullPath, File rootFolder, File setupFile) {
        String projectName = rootFolder.getName();
        if (null != setupFile && setupFile.exists()) {
            List<String> cmds = new ArrayList<>();
            cmds.add(pythonFullPath);
            cmds.add(setupFile.getAbsolutePath());
            cmds.add("--name");
            ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds,rootFolder);
            if (StringUtils.isEmpty(output.getErrorOutput())) {
                List<String> outputList = output.getStandardOutputAsList();
                // Takes the last line of setup.py --name output with underscores turned into
                // hyphens, e.g. my_pkg becomes my-pkg. Any stderr text, or a line starting with
                // failed, keeps the directory name.
                String candidate_projectName = outputList.get(outputList.size() - 1).replace('_', '-').trim();
                if(!StringUtils.startsWith(candidate_projectName,"failed ")){
                    projectName = candidate_projectName;
                }
            }
        }
        return projectName;
    }

    public static String getProjectVersion(String pythonFullPath, File rootFolder, File setupFile) {
        String projectVersion = "";
        if (null != setupFile && setupFile.exists()) {
            List<String> cmds = new ArrayList<>();
            cmds.add(pythonFullPath);
            cmds.add(setupFile.getAbsolutePath());
            cmds.add("--version");
            ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmds,rootFolder);
            if (StringUtils.isEmpty(output.getErrorOutput())) {
                List<String> outputList = output.getStandardOutputAsList();
                // Same rule as getProjectName without the underscore swap: the last stdout line,
                // ignored when stderr is non-empty or the line starts with failed, which leaves
                // the empty version.
                String candidate_projectVersion = outputList.get(outputList.size() - 1).trim();
                if(!StringUtils.startsWith(candidate_projectVersion,"failed ")){
                    projectVersion = candidate_projectVersion;
                }
            }
        }
        return projectVersion;
    }

    // a file is rejected when a non-comment line holds three or more whitespace-separated words
    public static boolean isValidRequirementTxt(File file){
        // Example: pip install flask has three words and rejects the file, while flask==2.0 and -r
        // base.txt have at most two runs of word characters separated by spaces or tabs and pass.
        // Trailing comments count too: flask # pinned web server rejects the file. A missing file,
        // or one with no such line, counts as valid.
        Pattern textPattern = Pattern.compile("[a-zA-Z0-9_]+([ \t]+[a-zA-Z0-9_]+){2,}");
        if (file.isFile()) {
            List<String> fileContentArray = FileUtil.getFileContentAsStringArray(file);
            for (String line:fileContentArray){
                line = line.trim();
                if(line.startsWith("#")){
                    // is comment
                    continue;
                }
                Matcher matcher = textPattern.matcher(line);
                if (matcher.find()) {
                    return false;
                }
            }
        }
        return true;
    }

}
