/*
 * Lists installed Alpine packages by reading the apk database file and turns its records into
 * dependency nodes. getListCommand gives the command to run, and its output is then handed to
 * getDependenciesFromPkgMgrOutput, which scans the lines as a small state machine.
 */
package com.dorrozo.ci.imageBomTools.packageManagers.apk;

import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManager;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * working on alpine
 * list package installed: "cat /lib/apk/db/installed"
 * */
public class apkManager extends OSPkgManager {

    private final Logger logger = LogManager.getLogger(getClass());

    private static final String STANDARD_PKG_MGR_DIR_PATH = "/lib/apk";
    public static final String STANDARD_PKG_MGR_DB_INSTALLED_PATH = STANDARD_PKG_MGR_DIR_PATH + "/db/installed";

    public apkManager() {
        super();
    }

    @Override
    public ArrayList<String> getListCommand() {
        // The command reads the installed database directly with cat instead of calling apk.
        ArrayList<String> catInstalled = new ArrayList<String>();
        catInstalled.add("cat");
        catInstalled.add(STANDARD_PKG_MGR_DB_INSTALLED_PATH);

        return catInstalled;
    }

    @Override
    public ArrayList<DependencyNode> getDependenciesFromPkgMgrOutput(ExecutableOutput output) {
        ArrayList<DependencyNode> dependencyNodeArrayList = new ArrayList<>();

        // Error output is only logged, and standard output is still parsed afterwards.
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }

        // A record opens at a C: line, so P:, V: and A: lines seen before the first C: line are
        // ignored.
        boolean startToParse = false;
        String packageName = "";
        String packageVersion = "";
        String packageArch = "";
        for (String line : output.getStandardOutputAsList()) {
            logger.debug("apk process line: {}", line);
            if (StringUtils.startsWith(line, "C:")) {
                startToParse = true;
                continue;
            }

            if (startToParse && StringUtils.startsWith(line, "P:")) {
                packageName = StringUtils.replace(line, "P:", "").trim();
                continue;
            }

            if (startToParse && StringUtils.startsWith(line, "V:")) {
                packageVersion = StringUtils.replace(line, "V:", "").trim();
                continue;
            }

            if (startToParse && StringUtils.startsWith(line, "A:")) {
                packageArch = StringUtils.replace(line, "A:", "").trim();
                continue;
            }

            // A node is emitted on the first other line after P:, V: and A: are all set. For
            // example, C:..., P:musl, V:1.2.4-r2, A:x86_64, then S:... gives a node musl 1.2.4-r2
            // of type x86_64, while a record missing any field yields nothing.
            if (startToParse && !StringUtils.isAnyEmpty(packageName, packageVersion, packageArch)) {
                logger.debug("apk process DependencyNode: {}:{}",packageName, packageVersion);
                DependencyNode dependencyNode =  new DependencyNode(packageName, packageName, packageVersion);
                dependencyNode.setType(packageArch);
                dependencyNodeArrayList.add(dependencyNode);
                startToParse = false;
                packageName = "";
                packageVersion = "";
                packageArch = "";
            }

            // A blank line ends the record; this check runs after emission, so a record closed by
            // a blank line is still emitted first.
            if (StringUtils.isEmpty(line)) {
                startToParse = false;
                packageName = "";
                packageVersion = "";
            }
        }
        return dependencyNodeArrayList;
    }
}
