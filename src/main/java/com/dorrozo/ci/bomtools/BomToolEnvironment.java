/*
 * Holds the settings passed to every BomTool: scan directory, depth, airgap and internet flags,
 * and a PropertyManager whose map answers lookups such as ignoreLock. The three constructors
 * chain, each one adding a value to the one before.
 */
package com.dorrozo.ci.bomtools;

import com.dorrozo.ci.PropertyManager;

import java.io.File;
import java.util.HashMap;

public class BomToolEnvironment {
	private File directory;
	private int depth;
	private boolean isAirgap;
	private boolean hasInternetAccess;
	private PropertyManager propertyManager;
	
	public BomToolEnvironment(File directory, int depth, boolean isAirgap) {
		super();
		this.directory = directory;
		this.depth = depth;
		this.isAirgap = isAirgap;
		// Internet access is assumed unless a longer constructor passes false.
		this.hasInternetAccess = true;
		// An empty map by default, so ignoreLock returns false instead of failing.
		this.propertyManager = new PropertyManager(new HashMap<String, String>());
	}
	
	public BomToolEnvironment(File directory, int depth, boolean isAirgap, boolean hasInternetAccess) {
		this(directory, depth, isAirgap);
		this.hasInternetAccess = hasInternetAccess;
	}
	
	public BomToolEnvironment(PropertyManager propertyManager, File rootDir, int depth, boolean isAirgap,
			boolean hasInternetAccess) {
		this(rootDir, depth, isAirgap, hasInternetAccess);
		this.propertyManager = propertyManager;
	}

	public File getDirectory() {
		return directory;
	}
	
	public void setDirectory(File directory) {
		this.directory= directory;
	};

	public int getDepth() {
		return depth;
	}
	
	public void setDepth(int depth) {
		this.depth = depth;
	}
	
	public boolean isAirgap() {
		return isAirgap;
	}
	
	public boolean hasInternetAccess() {
		return hasInternetAccess;
	}
	
	public PropertyManager getPropertyManager() {
		return propertyManager;
	}

	public boolean ignoreLock() {
		// Only the exact string "true" enables it; a missing key, null or "TRUE" all give false.
		return "true".equals(propertyManager.getPropertyHashMap().get("ignoreLock"));
	}
}
