/*
 * Finds Ant projects under the scan directory and turns each one into a root node of a dependency
 * graph without running Ant. isApplicable searches for build.xml files and keeps the list, so it
 * must run before extract, which walks that list. Each project is named by its root element's name
 * attribute, or else by its folder. An ivy.xml, when present, is used instead of the lib folder. A
 * build file that cannot be parsed is skipped with a warning, and the other projects still count.
 */
package com.dorrozo.ci.bomtools.ant;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ant projects (build.xml, named by its project element): the dependencies an ivy.xml beside it
 * declares, else the jars of its lib folder, with name and version taken from the file name, such
 * as commons-lang3-3.12.0.jar.
 */
public class AntBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "Ant";
    private static final String language = "Java";
    public static final String BUILD_XML = "build.xml";
    public static final String IVY_XML = "ivy.xml";
    /**
     * The name is matched lazily up to the first "-" that is followed by a digit. The version runs
     * from that digit to the next "-", plus one optional suffix. For commons-lang3-3.12.0.jar this
     * gives commons-lang3 and 3.12.0, because that 3 follows a letter, not "-". For
     * guava-31.1-jre.jar it gives guava and 31.1-jre.
     */
    private static final Pattern JAR_NAME = Pattern.compile("^(.+?)-(\\d[^-]*(?:-[A-Za-z0-9.]+)?)\\.jar$");

    private List<File> buildFiles;

    public AntBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        buildFiles = FileUtil.findFilesToDepth(environment.getDirectory(), BUILD_XML, environment.getDepth());
        for (File buildFile : buildFiles) {
            addCharacteristicFile(buildFile);
            // The ivy.xml beside each build file is recorded whether or not it exists.
            addCharacteristicFile(new File(buildFile.getParentFile(), IVY_XML));
        }
        return !buildFiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return buildFiles != null && !buildFiles.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        // In airgap mode the graph comes only from the files on disk.
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File buildFile : buildFiles) {
            File projectDir = buildFile.getAbsoluteFile().getParentFile();
            try {
                String name = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(buildFile).getDocumentElement().getAttribute("name");
                DependencyNode root = new SBDProject(StringUtils.defaultIfEmpty(name, projectDir.getName()), "", "");
                File ivy = new File(projectDir, IVY_XML);
                if (ivy.isFile()) {
                    NodeList dependencies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ivy).getElementsByTagName("dependency");
                    for (int i = 0; i < dependencies.getLength(); i++) {
                        Element dependency = (Element) dependencies.item(i);
                        // Ivy's name, rev and org attributes are passed in that order. A missing
                        // attribute reads as an empty string.
                        root.addDependencyNode(new DependencyNode(new LibraryVersion(dependency.getAttribute("name"),
                                dependency.getAttribute("rev"), dependency.getAttribute("org"))));
                    }
                } else {
                    // Jars are searched in lib to the same depth that was used to find the build
                    // files.
                    for (File jar : FileUtil.findFilesToDepth(new File(projectDir, "lib"), "*.jar", environment.getDepth())) {
                        Matcher nameAndVersion = JAR_NAME.matcher(jar.getName());
                        // A jar name the pattern does not match, such as tools.jar, becomes a node
                        // named tools with no version.
                        root.addDependencyNode(nameAndVersion.find() ? new DependencyNode(nameAndVersion.group(1), "", nameAndVersion.group(2))
                                : new DependencyNode(StringUtils.removeEnd(jar.getName(), ".jar"), "", ""));
                    }
                }
                result.addToRootNodes(root);
            } catch (Exception e) {
                logger.warn("skipping {}: {}", projectDir, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }
}
