package com.dorrozo.ci.imageBomTools.packageManagers;

import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.utils.Executable.ExecutableOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class that knows how to extract dependencyNodes from related OS package manager output
 * */
public abstract class OSPkgManager {
    /**
     * Only set by the two-argument constructor; the shown subclasses call the no-argument one, so
     * these stay null.
     */
    private OSPkgManagerType osPkgManagerType;
    private String packageManager;
    private String applicationDir;
    private List<String> listCmd;
    private String architecture;

    public OSPkgManager() {}

    /**
     * Stores the type and architecture only; packageManager, applicationDir and listCmd are never
     * assigned here.
     */
    public OSPkgManager(OSPkgManagerType osPkgManagerType, String architecture) {
        this.osPkgManagerType = osPkgManagerType;
        this.architecture = architecture;
    }

    /**
     * list related package installed command
     * */
    public abstract ArrayList<String> getListCommand();

    /**
     * from an identified os package manager type and list cmd output , extract package list information and generate dependency nodes
     * */
    public abstract ArrayList<DependencyNode> getDependenciesFromPkgMgrOutput(ExecutableOutput output);

}
