/*
 * Abstract base for package-manager detectors: each subclass decides isApplicable and
 * isExtractable and builds a DependencyGraph in extract. The base holds the tool type, the shared
 * environment, package-manager and language labels, a running mode and the characteristic files it
 * found.
 */
package com.dorrozo.ci.bomtools;

import com.dorrozo.ci.models.DependencyGraph;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BomTool {
	protected BomToolEnvironment environment;
	private final BomToolType bomToolType;
	private final List<File> characteristicFiles;
	private String package_manager;
	private String language;
	private String running_mode;

	public BomTool(BomToolType bomToolType, BomToolEnvironment environment, String package_manager, String language) {
		// Both constructors start in "normal" mode; only setRunning_mode changes it.
		this.running_mode = "normal";
		this.characteristicFiles = new ArrayList<>();

		this.environment = environment;
		this.bomToolType = bomToolType;
		this.package_manager = package_manager;
		this.language = language;
	}

	public BomTool(BomToolType bomToolType, BomToolEnvironment environment) {
		this.running_mode = "normal";

		this.characteristicFiles = new ArrayList<File>();

		this.environment = environment;
		this.bomToolType = bomToolType;

		// Without explicit labels, package manager and language read "N.A.".
		this.package_manager = "N.A.";
		this.language = "N.A.";
	}

	public abstract boolean isApplicable();

	public abstract boolean isExtractable();

	public abstract DependencyGraph extract();

	public BomToolType getBomToolType() {
		return bomToolType;
	}

	/**
	 * Records only existing regular files; null and directories are skipped silently.
	 */
	protected void addCharacteristicFile(final File file) {
		if ((null != file) && file.isFile()) {
			characteristicFiles.add(file);
		}
	}

	/**
	 * Returns the live list, so callers see files added later.
	 */
	public List<File> getCharacteristicFiles() {
		return characteristicFiles;
	}

	public BomToolEnvironment getEnvironment() {
		return environment;
	}

	public String getPackage_manager() {
		return package_manager;
	}

	public String getLanguage() {
		return language;
	}

	public String getRunningMode() {
		return running_mode;
	}

	public void setRunning_mode(String running_mode) {
		this.running_mode = running_mode;
	}

	@Override
	public String toString() {
		// Prints the enum constant name, e.g. "MAVEN".
		return bomToolType.toString();
	}
}
