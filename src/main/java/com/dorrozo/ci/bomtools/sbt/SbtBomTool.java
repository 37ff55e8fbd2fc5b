/*
 * isApplicable collects every build.sbt up to the environment's depth, and it must run before
 * isExtractable and extract. For each file, extract reads the scalaVersion, name, organization and
 * version settings through setting. It then scans the whole text for module expressions and adds
 * each one as a direct dependency of that file's root. All roots go into one graph, and no
 * transitive dependencies are read.
 */
package com.dorrozo.ci.bomtools.sbt;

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

import org.apache.commons.lang3.StringUtils;

/**
 * SBT projects, read from build.sbt: the modules written as "group" % "name" % "version", or with
 * %% for a Scala module, whose name then takes the binary suffix of scalaVersion (such as _2.13).
 * A trailing % Test or % "provided" is the scope, else "compile". The project is named by its
 * name := setting, else after its folder.
 */
public class SbtBomTool extends BomTool {
    private static final String package_manager = "SBT";
    private static final String language = "Scala";
    public static final String BUILD_SBT = "build.sbt";
    /**
     * Group 1 is the organization, group 2 is % or %%, then come the name, the version and an
     * optional configuration word, quoted or not. Only string literals match, so a version held in
     * a val is not picked up.
     */
    private static final Pattern MODULE = Pattern.compile(
            "\"([^\"]+)\"\\s*(%%?)\\s*\"([^\"]+)\"\\s*%\\s*\"([^\"]+)\"(?:\\s*%\\s*\"?([A-Za-z]+)\"?)?");

    private List<File> buildFiles;

    public SbtBomTool(BomToolType bomToolType, BomToolEnvironment environment) {
        super(bomToolType, environment, package_manager, language);
    }

    @Override
    public boolean isApplicable() {
        buildFiles = FileUtil.findFilesToDepth(environment.getDirectory(), BUILD_SBT, environment.getDepth());
        buildFiles.forEach(this::addCharacteristicFile);
        return !buildFiles.isEmpty();
    }

    @Override
    public boolean isExtractable() {
        return buildFiles != null && !buildFiles.isEmpty();
    }

    @Override
    public DependencyGraph extract() {
        setRunning_mode("airgap");
        DependencyGraph result = new DependencyGraph();
        for (File buildFile : buildFiles) {
            // "//.*" stops at the end of each line, so a commented-out module line is not matched.
            String build = String.join("\n", FileUtil.getFileContentAsStringArray(buildFile)).replaceAll("//.*", "");
            String scalaVersion = setting(build, "scalaVersion");
            // "2.13.12" gives "_2.13", "3.3.1" gives "_3", and no scalaVersion gives "", leaving
            // %% names without a suffix.
            String binarySuffix = scalaVersion.startsWith("3") ? "_3" : scalaVersion.isEmpty() ? "" : "_" + scalaVersion.replaceAll("^(\\d+\\.\\d+).*", "$1");
            String name = StringUtils.defaultIfEmpty(setting(build, "name"), buildFile.getAbsoluteFile().getParentFile().getName());
            DependencyNode root = new SBDProject(name, setting(build, "organization"), setting(build, "version"));
            Matcher module = MODULE.matcher(build);
            while (module.find()) {
                String artifact = module.group(3) + (module.group(2).equals("%%") ? binarySuffix : "");
                // % Test becomes "test" and % "provided" stays "provided".
                String scope = module.group(5) == null ? "compile" : module.group(5).toLowerCase();
                // LibraryVersion receives the name (with any suffix), then the version, then the
                // organization.
                root.addDependencyNode(new DependencyNode(new LibraryVersion(artifact, module.group(4), module.group(1)), scope));
            }
            result.addToRootNodes(root);
        }
        return result;
    }

    /**
     * The value of a key := "value" setting, "" when there is none.
     */
    private static String setting(String build, String key) {
        // (?m) lets ^ match at each line start, so only a setting that begins its line, optionally
        // after ThisBuild /, is found, and the first one wins. ThisBuild / scalaVersion :=
        // "2.13.12" gives "2.13.12"; a value that is not a quoted literal gives "".
        Matcher setting = Pattern.compile("(?m)^\\s*(?:ThisBuild\\s*/\\s*)?" + key + "\\s*:=\\s*\"([^\"]*)\"").matcher(build);
        return setting.find() ? setting.group(1) : "";
    }
}
