/*
 * Finds the rpm Packages database inside an extracted image layer, reads it whole as bytes and
 * hands it to RPMBDBParser. That parser walks the Berkeley DB hash pages, decodes each rpm header
 * and keeps only packages with name, version and release. getDependencyFiles must run first.
 * parseDependencyFiles returns null when no file was found or reading fails.
 */
package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm;

import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolver;
import com.dorrozo.ci.imageBomTools.depFileResolvers.DepFileResolverType;
import com.dorrozo.ci.imageBomTools.utils.Buffer;
import com.dorrozo.ci.models.DependencyNode;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RPMDepFileResolver extends DepFileResolver {
    private final Logger logger = LogManager.getLogger(getClass());
    private static final String RPMStatusFilePath = "/var/lib/rpm/Packages";
    private static final String platform = "RPM";
    private static final DepFileResolverType depFileResolverType = DepFileResolverType.RPM;

    /**
     * Null until getDependencyFiles finds the database as a regular file under the layer.
     */
    File rpmStatusFile = null;

    public RPMDepFileResolver() {
        super(depFileResolverType, platform);
    }

    public void getDependencyFiles(File layerWorkingDir) {
        String rpmStatusFilePath = Paths.get(layerWorkingDir.getPath(), RPMStatusFilePath).toString();
        File tmpStatusFile = new File(rpmStatusFilePath);
        if (tmpStatusFile.isFile()) {
            rpmStatusFile = tmpStatusFile;
            logger.info("locate rpm status file at {}", rpmStatusFile.getAbsolutePath());
        }
    }

    public ArrayList<DependencyNode> parseDependencyFiles() {
        if (rpmStatusFile == null) {
            return null;
        } else {
            ArrayList<DependencyNode> rpmStatusDep;
            Buffer fileBuffer;
            try {
                // Only the read is guarded; exceptions raised while parsing the bytes propagate to
                // the caller.
                byte[] fileByte = FileUtils.readFileToByteArray(rpmStatusFile);
                fileBuffer = new Buffer(fileByte);
            } catch (Exception e) {
                logger.error("fail to read apk status file. {}", e.toString());
                return null;
            }
            rpmStatusDep = getRpmStatusFileParse(fileBuffer);
            logger.info("finish parsing status file, {} dependencies in totall", rpmStatusDep.size());
            return rpmStatusDep;
        }
    }

    /**
     * Builds a fresh parser per call; a file that fails the Berkeley DB metadata checks yields an
     * empty list rather than null.
     */
    public ArrayList<DependencyNode> getRpmStatusFileParse(Buffer fileContent) {
        RPMBDBParser rpmbdbParser = new RPMBDBParser();
        return rpmbdbParser.getRPMBDBParseResult(fileContent);
    }
}
