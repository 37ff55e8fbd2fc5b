/*
 * Gives packages and files a shared BOMRef accessor, so SBOMRelation can link either kind.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public interface SBOMGraphNode {
    String getBOMRef();
}
