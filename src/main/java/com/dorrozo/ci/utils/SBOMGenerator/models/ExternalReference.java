/*
 * Holds a reference locator string with its type; SBOMPackage keeps a list of these.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public class ExternalReference {
    private String referenceLocator;
    private String referenceType;
}
