/*
 * Wraps the OS package list found for one package manager in the project model. getSBDProject
 * builds a single synthetic project whose root is named after the manager, with placeholder
 * versions, and attaches the whole list as that project's dependencies.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

import com.dorrozo.ci.models.DependencyNode;
import com.dorrozo.ci.models.LibraryVersion;
import com.dorrozo.ci.models.SBDPackageManager;
import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

import static com.dorrozo.ci.utils.Constants.NOT_APPLICABLE;

public class OSPMResult {
    private ArrayList<DependencyNode> OSDepList;
    private String managerName;
    private String OSRelease;

    public OSPMResult(ArrayList<DependencyNode> OSDepList, String OSRelease, String managerName) {
        this.OSDepList = OSDepList;
        this.managerName = managerName;
        this.OSRelease = OSRelease;
    }

    public ArrayList<SBDProject> getSBDProject(){
        ArrayList<SBDProject> projects = new ArrayList<>();
        // A missing or empty list returns null rather than an empty list, so callers must check
        // for null.
        if (OSDepList == null || OSDepList.isEmpty()){
            return null;
        }else{
            DependencyNode rootNode =new DependencyNode(new LibraryVersion(managerName, NOT_APPLICABLE));
            SBDPackageManager sbdPackageManager =new SBDPackageManager(managerName, OSRelease, NOT_APPLICABLE, NOT_APPLICABLE);
            SBDProject sbdProject = new SBDProject(rootNode, sbdPackageManager);
            sbdProject.setDependencies(OSDepList);
            projects.add(sbdProject);
        }
        return projects;
    }

    public String getScanName() {
        // For example, release "r1" with manager "dpkg" gives "r1 - dpkg".
        return OSRelease + " - " + this.managerName;
    }
}
