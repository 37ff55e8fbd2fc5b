/*
 * Kinds an SBOMFile can be classified as, set by its constructor or setFileType.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

public enum FileTypeEnum {
    SOURCE,
    ARCHIVE,
    BINARY,
    APPLICATION,
    AUDIO,
    IMAGE,
    TEXT,
    VIDEO,
    DOCUMENTATION,
    SPDX,
    OTHER,
}
