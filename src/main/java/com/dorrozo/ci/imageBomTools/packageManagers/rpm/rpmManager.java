/*
 * Lists installed RPM packages with an rpm query whose output follows the apk record layout, then
 * parses those records into dependency nodes. The parser uses the same state machine as the apk
 * one, with a Start: line opening each record.
 */
package com.dorrozo.ci.imageBomTools.packageManagers.rpm;

import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManager;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class rpmManager extends OSPkgManager {

    private final Logger logger = LogManager.getLogger(getClass());

    private static final String STANDARD_PKG_MGR_DIR_PATH = "/var/lib/rpm";

    /**
     * The query format prints each package as a Start: line, then P: name, V: version-release and
     * A: arch lines, and a blank line; rpm turns the \n escapes into newlines.
     */
    private static final ArrayList<String> LIST_PACKAGES_COMMAND = new ArrayList<>(Arrays.asList(
            "rpm", "-qa", "--qf", "Start:\\nP:%{NAME}\\nV:%{VERSION}-%{RELEASE}\\nA:%{ARCH}\\n\\n"));

    public rpmManager() {
        super();
    }

    @Override
    public ArrayList<String> getListCommand() {
        // Returns the shared static list itself, so a caller that changes it changes it for every
        // instance.
        return LIST_PACKAGES_COMMAND;
    }

    @Override
    public ArrayList<DependencyNode> getDependenciesFromPkgMgrOutput(ExecutableOutput output) {
        ArrayList<DependencyNode> dependencyNodeArrayList = new ArrayList<>();

        // Error output is only logged, and standard output is still parsed afterwards.
        if (!StringUtils.isEmpty(output.getErrorOutput())) {
            logger.error("error running command: " + output.getErrorOutput());
        }

        boolean startToParse = false;
        String packageName = "";
        String packageVersion = "";
        String packageArch = "";
        for (String line : output.getStandardOutputAsList()) {
            logger.debug("rpm process line: {}", line);
            if (StringUtils.startsWith(line, "Start:")) {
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

            // With the query format above, the blank line after A: triggers emission: Start:,
            // P:bash, V:5.1-2, A:x86_64, then a blank line gives a node bash 5.1-2 of type x86_64.
            if (startToParse && !StringUtils.isAnyEmpty(packageName, packageVersion, packageArch)) {
                logger.debug("rpm process DependencyNode: {}:{}",packageName, packageVersion);
                DependencyNode dependencyNode =  new DependencyNode(packageName, packageName, packageVersion);
                dependencyNode.setType(packageArch);
                dependencyNodeArrayList.add(dependencyNode);
                startToParse = false;
                packageName = "";
                packageVersion = "";
                packageArch = "";
            }

            // Runs after the emission check, so the closing blank line first emits the record and
            // then clears it.
            if (StringUtils.isEmpty(line)) {
                startToParse = false;
                packageName = "";
                packageVersion = "";
            }
        }

        return dependencyNodeArrayList;
    }
}
