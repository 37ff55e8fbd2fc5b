/*
 * Edge kinds an SBOMRelation can carry between two BOMRef identifiers.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public enum RelationEnum {
    DEPENDS_ON,

    CONTAINS,

    DEPENDENCY_MANIFEST_OF,
}
