/*
 * Lists OS package manager kinds by lowercase name, with NULL as an extra value named "null".
 */
package com.dorrozo.ci.imageBomTools.packageManagers;

public enum OSPkgManagerType {

    DPKG("dpkg"),
    RPM("rpm"),
    APK("apk"),
    NULL("null");

    private String name;

    OSPkgManagerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
