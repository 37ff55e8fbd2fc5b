/*
 * Gson maps the JSON strings "Solution" and "Project" onto these two constants.
 */
package com.dorrozo.ci.bomtools.dotnet.models;

import com.google.gson.annotations.SerializedName;

public enum NugetContainerType {
	
	@SerializedName("Solution")
	SOLUTION,
	
	@SerializedName("Project")
	PROJECT;
}
