/*
 * Lists four checksum kinds as constants and defines nothing else.
 */
package com.dorrozo.ci.models;

public enum ChecksumType {
    SHA1, SHA256, MD5, GO_SUM
}
