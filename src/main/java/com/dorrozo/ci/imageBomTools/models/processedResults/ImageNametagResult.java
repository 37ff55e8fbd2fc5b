/*
 * Holds what was found for an image name and tag: the OS name, the OS package manager type and the
 * dependencies that manager listed. getPkgMgrSBDProject wraps them in an SBDProject whose root
 * node is named after the OS and whose package manager is named after the type.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.imageBomTools.packageManagers.OSPkgManagerType;
import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

public class ImageNametagResult {
    private String osName;
    private OSPkgManagerType pkgMgrType;
    private ArrayList<DependencyNode> pkgMgrDependencies;

    public ImageNametagResult(String osName, OSPkgManagerType pkgMgrType, ArrayList<DependencyNode> pkgMgrDependencies) {
        this.osName = osName;
        this.pkgMgrType = pkgMgrType;
        this.pkgMgrDependencies = pkgMgrDependencies;
    }

    public String getOsName() {
        return osName;
    }

    public OSPkgManagerType getPkgMgrType() {
        return pkgMgrType;
    }

    public ArrayList<DependencyNode> getPkgMgrDependencies() {
        return pkgMgrDependencies;
    }

    /**
     * Unlike DepFileResolverResult, this never returns null: a null or empty dependency list is
     * still attached, and a null pkgMgrType fails on name().
     */
    public SBDProject getPkgMgrSBDProject(){
        DependencyNode rootNode = new DependencyNode(new LibraryVersion(osName, "N.A."));
        SBDPackageManager sbdPackageManager = new SBDPackageManager(pkgMgrType.name(), "N.A.", "N.A.", "N.A.");
        SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
        sbdProject.setDependencies(pkgMgrDependencies);
        return sbdProject;
    }
}
