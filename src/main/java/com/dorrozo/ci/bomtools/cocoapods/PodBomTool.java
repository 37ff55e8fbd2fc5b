/*
 * Builds a dependency graph for each Podfile found under the scan directory, with one root node
 * per Podfile named after its folder. isApplicable must run first, since extract walks the list it
 * fills. When a Podfile.lock exists, readLock indexes every PODS entry by pod name, recording its
 * version and the names it needs. It then adds each DEPENDENCIES entry as a direct child and
 * expands its needs recursively. Without a lock, each Podfile line that starts with pod and a
 * quoted name gives a direct child with no version.
 */
package com.dorrozo.ci.bomtools.cocoapods;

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
import java.util.ArrayList;
import java.util.HashMap;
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
 * CocoaPods projects, read from Podfile.lock: its DEPENDENCIES are the project's direct pods, each
 * with the pods it depends on, at the versions of the PODS tree. Without a lock file the pods the
 * Podfile declares are taken, with no version.
 */
public class PodBomTool extends BomTool {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String package_manager = "CocoaPods";
    private static final String language = "Objective-C";
    public static final String PODFILE = "Podfile";
    public static final String PODFILE_LOCK = "Podfile.lock";
    /**
     * Matches a line like pod 'Example', '~> 5.0' and captures Example; a line whose name is held
     * in a variable does not match.
     */
    private static final Pattern POD_LINE = Pattern.compile("^\\s*pod\\s+['\"]([^'\"]+)['\"]");

    private List<File> podfiles;

    public PodBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        podfiles = FileUtil.findFilesToDepth(environment.getDirectory(), PODFILE, environment.getDepth());
        for (File podfile : podfiles) {
            addCharacteristicFile(podfile);
            // The lock file beside each Podfile is recorded whether or not it exists.
            addCharacteristicFile(new File(podfile.getParentFile(), PODFILE_LOCK));
        }
        return !podfiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return podfiles != null && !podfiles.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File podfile : podfiles) {
            DependencyNode root = new SBDProject(podfile.getAbsoluteFile().getParentFile().getName(), "", "");
            File lock = new File(podfile.getParentFile(), PODFILE_LOCK);
            try {
                if (lock.isFile()) {
                    // When a lock exists, the Podfile itself is not read.
                    readLock(lock, root);
                } else {
                    for (String line : FileUtil.getFileContentAsStringArray(podfile)) {
                        Matcher pod = POD_LINE.matcher(line);
                        if (pod.find()) {
                            root.addDependencyNode(new DependencyNode(pod.group(1), "", ""));
                        }
                    }
                }
                result.addToRootNodes(root);
            } catch (Exception e) {
                // A lock or Podfile that cannot be read skips only this project.
                logger.warn("skipping {}: {}", lock, ExceptionUtils.getRootCauseMessage(e));
            }
        }
        return result;
    }

    /**
     * PODS entries are "Name (version)", or a map from that to the pods it needs; DEPENDENCIES
     * entries are "Name" or "Name (constraint)".
     */
    private static void readLock(File lock, DependencyNode root) throws Exception {
        Map<String, Object> podfileLock;
        try (InputStream in = new FileInputStream(lock)) {
            podfileLock = new Yaml().load(in);
        }
        Map<String, String> versions = new HashMap<>();
        Map<String, List<String>> requires = new HashMap<>();
        for (Object pod : (List<?>) podfileLock.get("PODS")) {
            // A pod that needs others appears as a one-key map whose value lists them; the key is
            // used as the pod's spec.
            String spec = pod instanceof Map ? ((Map<?, ?>) pod).keySet().iterator().next().toString() : pod.toString();
            String name = podName(spec);
            // For "Example/Core (1.2.0)" the name is Example/Core and the version 1.2.0. An entry
            // without parentheses stores a null version, which addPod turns into an empty string.
            versions.put(name, StringUtils.substringBetween(spec, "(", ")"));
            List<String> needs = new ArrayList<>();
            if (pod instanceof Map) {
                for (Object need : (List<?>) ((Map<?, ?>) pod).get(spec)) {
                    // Needs carry constraints, such as "Example/Core (~> 1.2)", so only the name
                    // is kept and the version comes from the PODS map.
                    needs.add(podName(need.toString()));
                }
            }
            requires.put(name, needs);
        }
        // Direct pods are added under the project root in DEPENDENCIES order.
        for (Object direct : (List<?>) podfileLock.get("DEPENDENCIES")) {
            addPod(podName(direct.toString()), versions, requires, root);
        }
    }

    private static String podName(String spec) {
        // Cuts at the first " (" and trims, so "Example (~> 1.0)" gives Example.
        return StringUtils.substringBefore(spec, " (").trim();
    }

    private static void addPod(String pod, Map<String, String> versions, Map<String, List<String>> requires, DependencyNode parent) {
        DependencyNode node = new DependencyNode(pod, "", StringUtils.defaultString(versions.get(pod)));
        // The pod's needs are added beneath it only when addDependencyNode returns true. A need
        // that is absent from PODS gets an empty version and no children.
        if (parent.addDependencyNode(node)) {
            for (String need : requires.getOrDefault(pod, List.of())) {
                addPod(need, versions, requires, node);
            }
        }
    }
}
