/*
 * Holds the root project and subproject list that GradleResultParser.parseGradleProperties
 * produces and GradleBomTool.extract walks to run one dependency report per project.
 */
package com.dorrozo.ci.bomtools.gradle;

import com.dorrozo.ci.models.SBDProject;

import java.util.ArrayList;

public class GradleRootProject {
	public SBDProject rootProject;
	public ArrayList<SBDProject> subProjects;
	public GradleRootProject(SBDProject rootProject, ArrayList<SBDProject> subProjects){
		this.rootProject = rootProject;
		this.subProjects = subProjects;
	}

	public SBDProject getRootProject() {
		return rootProject;
	}

	public ArrayList<SBDProject> getSubProjects() {
		return subProjects;
	}
}
