/*
 * Lists installed Debian and Ubuntu packages by running dpkg -l and parses its table into
 * dependency nodes. Rows after the header separator are split into columns, and only rows with
 * status ii become nodes, named by the package column, versioned by the version column and typed
 * by architecture.
 */
package com.dorrozo.ci.imageBomTools.packageManagers.dpkg;

import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManager;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * debian, ubuntu
 * working on debian
 * list package installed: dpkg -l
 * */
public class dpkgManager extends OSPkgManager {

    private final Logger logger = LogManager.getLogger(getClass());

    private static final String DPKG_EXE    = "dpkg";
    private final String PACKAGE_SECTION_SEPARATOR = "+++-===";

    /**
     * Kept on the instance and not cleared by the parser, so once set it carries into later calls
     * on the same object.
     */
    private boolean packageSection = false;

    private static final char INSTALLED = 'i';

    public dpkgManager() {
        super();
    }

    @Override
    public ArrayList<String> getListCommand() {
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(DPKG_EXE);
        cmds.add("-l");
        return cmds;
    }

    @Override
    public ArrayList<DependencyNode> getDependenciesFromPkgMgrOutput(ExecutableOutput output) {

        ArrayList<DependencyNode> result = new ArrayList<DependencyNode>();
        String stdout = output.getStandardOutput();
        // Splits on the JVM's line separator.
        String[] stdoutLines = stdout.split(System.getProperty("line.separator"));
        for(String line : stdoutLines) {
            logger.debug("dpkg process line: {}", line);
            // The +++-=== row under the table header marks where package rows begin.
            if (line.startsWith(PACKAGE_SECTION_SEPARATOR)) {
                this.packageSection = true;
                continue;
            }

            if (this.packageSection) {
                // start parsing package lines
                ArrayList<String> packageInfo = new ArrayList<String>();
                // Columns are split on single spaces and empty tokens are dropped, so "ii  bash
                // 5.1-2  amd64  shell" gives ii, bash, 5.1-2, amd64, shell.
                String rawPackageInfo[] = line.split(" ");
                for(String info: rawPackageInfo) {
                    if (!info.equals("")) {
                        packageInfo.add(info);
                    }
                }

                // Checked only when assertions are enabled with -ea.
                assert (packageInfo.size() >= 4);
                String status = packageInfo.get(0); // field status
                // ii means selected for install and installed; rows in other states are skipped.
                if (status.equals("ii")) {
                    // this is an installed package
                    String name = packageInfo.get(1);
                    String version = packageInfo.get(2);
                    String architecture = packageInfo.get(3);
                    DependencyNode dependencyNode = new DependencyNode(name, name, version);
                    dependencyNode.setType(architecture);
                    result.add(dependencyNode);
                }
            }
        }
        return result;
    }
}
