/*
 * Turns each Conda environment file under the scanned directory into dependency roots, without
 * running conda. isApplicable must run first, because it fills the file list that isExtractable
 * and extract read. extract parses each file with SnakeYAML. String entries of the dependencies
 * list go through CONDA_SPEC into the environment's root. Map entries go through pip parsing into
 * a second root, which is kept only if it received a package.
 */
package com.dorrozo.ci.bomtools.conda;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.SBDProject;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Conda environments, read from environment.yml: its conda packages under the project (named as
 * the environment, else after its folder), and the packages of its "pip:" list under a root named
 * "Python", which is reported as a pip project.
 */
public class CondaBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "conda";
    private static final String language = "Python";
    public static final String PIP_ROOT_NAME = "Python";
    /**
     * A conda package after its optional "channel::": name, name=version, name==version or
     * name=version=build; a range such as "name>=1.0" gives no version.
     */
    private static final Pattern CONDA_SPEC = Pattern.compile("^\\s*([^=<>!\\s]+)\\s*(?:==?\\s*([^=\\s]+))?");

    /**
     * Null until isApplicable runs, so isExtractable is false before that.
     */
    private List<File> environmentFiles;

    public CondaBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        environmentFiles = FileUtil.findFilesToDepth(environment.getDirectory(), "environment.{yml,yaml}", environment.getDepth());
        environmentFiles.forEach(this::addCharacteristicFile);
        return !environmentFiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return environmentFiles != null && !environmentFiles.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File environmentFile : environmentFiles) {
            try (InputStream in = new FileInputStream(environmentFile)) {
                // A file whose top level is not a mapping fails here, and an empty file (loaded as
                // null) fails on the next line; the catch skips either one.
                Map<String, Object> env = new Yaml().load(in);
                String name = env.get("name") == null ? environmentFile.getAbsoluteFile().getParentFile().getName() : env.get("name").toString();
                DependencyNode project = new SBDProject(name, "", "");
                DependencyNode python = new SBDProject(PIP_ROOT_NAME, "", "");
                // A missing dependencies list throws here, so the whole file is skipped.
                for (Object dependency : (List<?>) env.get("dependencies")) {
                    if (dependency instanceof Map) {
                        // Every map entry is read as the pip list, and a map without one makes the
                        // file fail. For "numpy==1.21.0 ; extra" the name is "numpy" and the
                        // version "1.21.0". A requirement without "==", such as "requests>=2.0",
                        // gets an empty version.
                        for (Object pipRequirement : (List<?>) ((Map<?, ?>) dependency).get("pip")) {
                            String[] nameAndPin = pipRequirement.toString().split("\\s*[\\[<>=!~;]", 2);
                            String pin = StringUtils.substringAfter(pipRequirement.toString(), "==").trim();
                            python.addDependencyNode(new DependencyNode(nameAndPin[0].trim(), "", pin.split("[\\s;,]")[0]));
                        }
                    } else {
                        // Prefixing "::" keeps a spec with no channel whole, because
                        // substringAfterLast gives an empty string when the separator is absent.
                        // "conda-forge::numpy=1.21=py39_0" becomes "numpy=1.21=py39_0", which is
                        // read as name numpy, version 1.21.
                        Matcher spec = CONDA_SPEC.matcher(StringUtils.substringAfterLast("::" + dependency, "::"));
                        // Only a blank spec fails to match and is dropped.
                        if (spec.find()) {
                            project.addDependencyNode(new DependencyNode(spec.group(1), "", StringUtils.defaultString(spec.group(2))));
                        }
                    }
                }
                // The environment root is added even when it has no conda packages.
                result.addToRootNodes(project);
                if (!python.getDependencies().isEmpty()) {
                    result.addToRootNodes(python);
                }
            } catch (Exception e) {
                logger.warn("skipping {}: {}", environmentFile, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }
}
