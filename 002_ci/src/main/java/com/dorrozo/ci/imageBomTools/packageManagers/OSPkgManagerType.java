/*
 * Package manager kinds an OS maps to; NULL marks none known.
 */
package com.dorrozo.ci.imageBomTools.packageManagers;

public enum OSPkgManagerType {
    DPKG, RPM, APK, NULL
}
