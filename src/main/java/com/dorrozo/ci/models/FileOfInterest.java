/*
 * Gson-serialisable record of one discovered file: its name, path, SHA-1 and the scope under which
 * it was found.
 */
package com.dorrozo.ci.models;

import com.google.gson.annotations.SerializedName;

public class FileOfInterest {
	@SerializedName("filename")
	public String filename;
	@SerializedName("filepath")
	public String filepath;
	@SerializedName("sha1")
	public String sha1;

	@SerializedName("scope")
	public String scope;

	/**
	 * A null name, path or hash becomes an empty string, and the scope defaults to "suffix
	 * discovery".
	 */
	public FileOfInterest(String filename, String filepath, String sha1) {
		this.filename = filename != null ? filename : "";
		this.filepath = filepath != null ? filepath : "";
		this.sha1 = sha1 != null ? sha1 : "";
		this.scope = "suffix discovery";
	}

	/**
	 * Applies the same null handling to the first three values, but stores the scope as given,
	 * null included.
	 */
	public FileOfInterest(String filename, String filepath, String sha1, String scope) {
		this.filename = filename != null ? filename : "";
		this.filepath = filepath != null ? filepath : "";
		this.sha1 = sha1 != null ? sha1 : "";
		this.scope = scope;
	}

	public String getFilename() {
		return filename;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getSha1() {
		return sha1;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
