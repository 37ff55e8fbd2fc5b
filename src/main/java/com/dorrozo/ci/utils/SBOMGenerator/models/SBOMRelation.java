/*
 * Records a typed edge from one BOMRef to another with a free-form scope string, built from raw
 * references or from two graph nodes.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public class SBOMRelation {

    String BOMRef;
    String relatedBOMRef;
    RelationEnum type;
    String scope;

    public SBOMRelation(String BOMRef, String relatedBOMRef, RelationEnum type, String scope) {
        this.BOMRef = BOMRef;
        this.relatedBOMRef = relatedBOMRef;
        this.type = type;
        this.scope = scope;
    }

    /**
     * Copies both references at construction, so later BOMRef changes on either node are not
     * reflected here.
     */
    public SBOMRelation(SBOMGraphNode source, SBOMGraphNode target, RelationEnum type, String scope) {
        this.BOMRef = source.getBOMRef();
        this.relatedBOMRef = target.getBOMRef();
        this.type = type;
        this.scope = scope;
    }

}
