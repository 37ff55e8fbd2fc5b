/*
 * Names a person, organization and contact; SBOMPackage uses it for supplier and originator,
 * SBOMFile for contributors.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public class ProducerInfo {
    private String person;
    private String organization;
    private String contact;
}
