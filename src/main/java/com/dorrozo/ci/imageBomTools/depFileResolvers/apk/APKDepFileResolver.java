/*
 * Finds the apk installed-package database inside an extracted image layer and turns its lettered
 * fields into DependencyNode entries. getDependencyFiles must run first, and it records the file
 * only if it exists as a regular file. parseDependencyFiles returns null while nothing is recorded
 * or when reading fails. The actual parsing is a line-by-line state machine in
 * getApkStatusFileParse.
 */
package com.dorrozo.ci.imageBomTools.depFileResolvers.apk;

import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolver;
import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolverType;
import com.dorrozo.ci.models.DependencyNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APKDepFileResolver extends DepFileResolver {
  private final Logger logger = LogManager.getLogger(getClass());
  private static final String APKStatusFilePath = "/lib/apk/db/installed";
  private static final String platform = "APK";
  private static final DepFileResolverType depFileResolverType = DepFileResolverType.APK;

  /**
   * Set only by getDependencyFiles; while it stays null, parseDependencyFiles returns null.
   */
  File apkStatusFile = null;

  public APKDepFileResolver() {
    super(depFileResolverType, platform);
  }

  public void getDependencyFiles(File layerWorkingDir) {
    // The absolute-looking constant is joined onto the layer path, so layer dir /tmp/l resolves to
    // /tmp/l/lib/apk/db/installed rather than a path on the host root.
    String apkStatusFilePath = Paths.get(layerWorkingDir.getPath(), APKStatusFilePath).toString();
    File tmpStatusFile = new File(apkStatusFilePath);
    if (tmpStatusFile.isFile()) {
      apkStatusFile = tmpStatusFile;
      logger.info("locate dpkg status file at {}", apkStatusFile.getAbsolutePath());
    }
  }

  public ArrayList<DependencyNode> parseDependencyFiles() {
    if (apkStatusFile == null) {
      return null;
    } else {
      ArrayList<DependencyNode> apkStatusDep;
      try {
        String fileContent = FileUtils.readFileToString(apkStatusFile, StandardCharsets.UTF_8);
        apkStatusDep = getApkStatusFileParse(fileContent);
      } catch (Exception e) {
        logger.error("fail to read apk status file. {}", e.toString());
        return null;
      }
      logger.info("finish parsing status file, {} dependencies in totall", apkStatusDep.size());
      return apkStatusDep;
    }
  }

  /**
   * A record becomes a node only once a C: line has been seen, P:, V: and A: are all filled, and
   * then some other line arrives. For example, C:x, P:musl, V:1.2.3-r0, A:x86_64, S:100 yields a
   * node named musl, version 1.2.3-r0, type x86_64, emitted at the S: line.
   */
  public ArrayList<DependencyNode> getApkStatusFileParse(String fileContent) {
    ArrayList<DependencyNode> dependencyNodeArrayList = new ArrayList<>();
    boolean startToParse = false;
    String linePrefix;
    String packageName = "";
    String packageVersion = "";
    String packageArch = "";
    // Splitting on System.lineSeparator() makes the line delimiter follow the host OS.
    for (String line : fileContent.split(System.lineSeparator())) {
      logger.debug("apk process line: {}", line);
      if (StringUtils.startsWith(line, "C:")) {
        startToParse = true;
      } else if (startToParse && StringUtils.startsWith(line, "P:")) {
        linePrefix = "P:";
        // StringUtils.replace strips every occurrence of the prefix in the line, not only the
        // leading one.
        packageName = StringUtils.replace(line, linePrefix, "").trim();
      } else if (startToParse && StringUtils.startsWith(line, "V:")) {
        linePrefix = "V:";
        packageVersion = StringUtils.replace(line, linePrefix, "").trim();
      } else if (startToParse && StringUtils.startsWith(line, "A:")) {
        linePrefix = "A:";
        packageArch = StringUtils.replace(line, linePrefix, "").trim();
      } else {
        if (startToParse && !StringUtils.isAnyEmpty(packageName, packageVersion, packageArch)) {
          logger.debug("apk process DependencyNode: {}:{}", packageName, packageVersion);
          DependencyNode dependencyNode =
              new DependencyNode(packageName, packageName, packageVersion);
          dependencyNode.setType(packageArch);
          dependencyNodeArrayList.add(dependencyNode);
          startToParse = false;
          packageName = "";
          packageVersion = "";
          packageArch = "";
        }

        // A blank line ends the record and clears name and version, while arch is kept until the
        // next node is emitted.
        if (StringUtils.isEmpty(line)) {
          startToParse = false;
          packageName = "";
          packageVersion = "";
        }
      }
    }
    return dependencyNodeArrayList;
  }
}
