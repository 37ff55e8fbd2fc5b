/*
 * Lists the packages installed on the machine running this code, using the given OS package
 * manager. The parsed dependencies are returned with the OS release and package manager type taken
 * from properties.
 */
package com.dorrozo.ci.imageBomTools;

import com.dorrozo.ci.PropertyManager;
import com.dorrozo.ci.imageBomTools.models.processedResults.OSPMResult;
import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManager;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OSPMParser {
    private final Logger logger = LogManager.getLogger(this.getClass());
    PropertyManager propertyMgr;

    public OSPMParser(PropertyManager propertyMgr) {
        this.propertyMgr = propertyMgr;
    }

    /**
     * The list command runs from the user's home directory. Stderr text is only logged and parsing
     * continues. Missing OSRelease or OSPMType values become "N.A.".
     */
    public OSPMResult processScan(OSPkgManager osPkgManager) {
        // list installed packages
        List<String> cmd = osPkgManager.getListCommand();
        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(cmd,
                new File(System.getProperty("user.home")));
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }

        ArrayList<DependencyNode> depList = osPkgManager.getDependenciesFromPkgMgrOutput(output);
        String release = propertyMgr.getPropertyHashMap().getOrDefault("OSRelease", "N.A.");
        String pkgManager = propertyMgr.getPropertyHashMap().getOrDefault("OSPMType", "N.A.");

        return new OSPMResult(depList, release, pkgManager);
    }
}
