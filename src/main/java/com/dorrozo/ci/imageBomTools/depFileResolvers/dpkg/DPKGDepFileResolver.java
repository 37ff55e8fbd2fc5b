/*
 * Finds the dpkg status file inside an extracted image layer and turns each blank-line-separated
 * stanza into a DependencyNode built from a name/version LibraryVersion. getDependencyFiles must
 * run first. parseDependencyFiles returns null when no file was found or reading fails.
 */
package com.dorrozo.ci.imageBomTools.depFileResolvers.dpkg;

import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolver;
import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolverType;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DPKGDepFileResolver extends DepFileResolver {

  private final Logger logger = LogManager.getLogger(getClass());
  private static final String DPKGStatusFilePath = "/var/lib/dpkg/status";
  private static final String platform = "DPKG";
  private static final DepFileResolverType depFileResolverType = DepFileResolverType.DPKG;

  /**
   * Null until getDependencyFiles finds /var/lib/dpkg/status as a regular file under the layer.
   */
  File dpkgStatusFile = null;

  public DPKGDepFileResolver() {
    super(depFileResolverType, platform);
  }

  public void getDependencyFiles(File layerWorkingDir) {
    String dpkgStatusFilePath = Paths.get(layerWorkingDir.getPath(), DPKGStatusFilePath).toString();
    File tmpStatusFile = new File(dpkgStatusFilePath);
    if (tmpStatusFile.isFile()) {
      dpkgStatusFile = tmpStatusFile;
      logger.info("locate dpkg status file at {}", dpkgStatusFile.getAbsolutePath());
    }
  }

  public ArrayList<DependencyNode> parseDependencyFiles() {
    if (dpkgStatusFile == null) {
      return null;
    } else {
      ArrayList<DependencyNode> dpkgStatusDep;
      try {
        String fileContent = FileUtils.readFileToString(dpkgStatusFile, StandardCharsets.UTF_8);
        dpkgStatusDep = getDpkgStatusFileParse(fileContent);
      } catch (Exception e) {
        logger.error("fail to read dpkg status file. {}", e.toString());
        return null;
      }
      logger.info("finish parsing status file, {} dependencies in totall", dpkgStatusDep.size());
      return dpkgStatusDep;
    }
  }

  public ArrayList<DependencyNode> getDpkgStatusFileParse(String fileContent) {
    ArrayList<DependencyNode> result = new ArrayList<>();
    // The line delimiter is System.lineSeparator(), so it depends on the host OS.
    String[] stdoutLines = fileContent.split(System.lineSeparator());
    String packageName = "";
    String packageVersion = "";
    for (String line : stdoutLines) {
      if (line.isEmpty()) {
        // Flushes the current stanza only when a field is set, so repeated blank lines add
        // nothing.
        if (!packageName.equals("") || !packageVersion.equals("")) {
          result.add(new DependencyNode(new LibraryVersion(packageName, packageVersion)));
          packageName = "";packageVersion = "";
        }
      } else if (line.startsWith("Package")) {
        // Takes the text after the first colon, so Package: libc6 gives libc6.
        packageName = line.split(":")[1].trim();
      } else if (line.startsWith("Version")) {
        packageVersion = line.replace("Version: ", "").trim();
          // Cuts the version at the first ubuntu marker, so 2.31-0ubuntu9.2 becomes 2.31-0.
          if (packageVersion.contains("ubuntu")) {
              int uindex = packageVersion.indexOf("ubuntu");
              packageVersion = packageVersion.substring(0, uindex);
          }
      }
    }
    // The last stanza is appended here without the non-empty check, since the file need not end
    // with a blank line to flush it.
    result.add(new DependencyNode(new LibraryVersion(packageName, packageVersion)));
    return result;
  }
}
