package com.dorrozo.ci.imageBomTools.depFileResolvers;

/**
 * The OS package databases read from an image's layers; each has its resolver.
 */
public enum DepFileResolverType {
    /**
     * A constant without its own factory case gets the RPM resolver.
     */
    APK,
    DPKG,
    RPM
}
