/*
 * Finds the build tools that apply to a directory tree. detectBomTool asks BomToolFactory for one
 * tool per BomToolType and keeps those whose isApplicable is true. detectBomToolToDepth runs that
 * on the root, then on each subdirectory found down to recursiveDepth, and stops collecting below
 * any subdirectory that already produced tools.
 */
package com.dorrozo.ci.utils;

import com.dorrozo.ci.bomtools.BomTool;
import com.dorrozo.ci.bomtools.BomToolEnvironment;
import com.dorrozo.ci.bomtools.BomToolFactory;
import com.dorrozo.ci.bomtools.BomToolType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BomToolDetector {
  private final Logger logger = LogManager.getLogger(this.getClass());

  public ArrayList<BomTool> detectBomToolToDepth(BomToolEnvironment environment, int recursiveDepth) {
    ArrayList<BomTool> bomTools = new ArrayList<>();

    // check the root dir using default depth
    ArrayList<BomTool> bomToolsForRootDir = detectBomTool(environment);
    bomTools.addAll(bomToolsForRootDir);

    // get list of other directories to scan, filter some folders
    ArrayList<File> dirsToScan = new ArrayList<>();
    // The root is left out of the walk because its tools were collected above. It is never added
    // to positiveDirs, so its subdirectories are still scanned even when the root has tools.
    Path dir = Paths.get(environment.getDirectory().getAbsolutePath());
    // Filtering is plain substring matching on the lower-cased absolute path: /repo/build is kept
    // because "/build/" needs a trailing slash, while /repo/build/libs is dropped.
    try (Stream<Path> walk = Files.walk(dir, recursiveDepth)) {
      walk
              .filter( p ->
                      Files.isDirectory(p) && !p.equals(dir) && !StringUtils.containsAny(p.toFile().getAbsolutePath().toLowerCase(),
                              "/dorrozo", "/gradle-wrapper", "/maven-wrapper", "/.gradle", "/.maven", "/build/", "/out/", "/bin/", "/node_modules/"))
              .forEach(p -> dirsToScan.add(p.toFile()));
    } catch (IOException e) {
      // If the walk cannot be opened, dirsToScan stays empty and only the root's tools are
      // returned.
      logger.error("failed to get directory list: {}", ExceptionUtils.getStackTrace(e));
    }

    // for positive directories only
    ArrayList<File> positiveDirs = new ArrayList<>();
    // for each sub dir, create new environment with default depth
    for (File directory : dirsToScan) {
      // Each subdirectory reuses the root's depth, airgap and internet settings, not
      // recursiveDepth.
      BomToolEnvironment directoryEnvironment = new BomToolEnvironment(environment.getPropertyManager(), directory, environment.getDepth(), environment.isAirgap(), environment.hasInternetAccess());
      ArrayList<BomTool> bomToolsForDir = detectBomTool(directoryEnvironment);
      logger.debug("positiveDirs: {}", positiveDirs);
      // Files.walk lists a directory before its contents, so a positive parent is recorded first.
      // With /repo/a positive, /repo/a/b is skipped even if it has tools of its own.
      if (positiveDirs.stream().anyMatch(processedDir -> FileUtil.isSubDirectory(processedDir, directory))) {
        logger.debug("parent directory is processed, ignore: {}", directory);
      } else {
        // Only directories with at least one tool shadow their subtrees; empty ones leave their
        // descendants eligible.
        if (bomToolsForDir.size() > 0) {
          positiveDirs.add(directory);
        }
        bomTools.addAll(bomToolsForDir);
      }

    }
    return bomTools;
  }

  public ArrayList<BomTool> detectBomTool(BomToolEnvironment environment) {
    ArrayList<BomTool> bomTools = new ArrayList<>();
    logger.debug("BomToolDetector|checking directory: {} ", environment.getDirectory().getAbsolutePath());
    for (BomToolType bomToolType : BomToolType.values()) {
      BomTool bomTool = BomToolFactory.getBomTool(bomToolType, environment);
      if (bomTool.isApplicable()) {
        logger.debug("BomToolDetector: {} is applicable", bomTool.getPackage_manager());
        bomTools.add(bomTool);
      }
    }
    return bomTools;
  }
}
