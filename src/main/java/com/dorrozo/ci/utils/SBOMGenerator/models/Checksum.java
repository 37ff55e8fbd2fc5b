/*
 * Pairs a checksum algorithm with its value string; SBOMFile builds one for each SHA-1 it records.
 */
package com.dorrozo.ci.utils.SBOMGenerator.models;

import com.dorrozo.ci.models.ChecksumType;

public class Checksum {
    ChecksumType algorithm;
    String checksumValue;

    public Checksum(ChecksumType algorithm, String checksumValue) {
        this.algorithm = algorithm;
        this.checksumValue = checksumValue;
    }
}
