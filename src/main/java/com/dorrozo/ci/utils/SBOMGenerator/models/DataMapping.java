/*
 * Holds matching identifiers for a package; SBOMPackage keeps one, null until setDataMapping is
 * called.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public class DataMapping {
    private String matchedLibId;
    private String matchedVersion;
    private String matchedLibName;
    private String matchedLibVerId;
    private String scanLibraryVersionId;
}
