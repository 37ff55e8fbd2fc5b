/*
 * Maps a container OS name to the package manager kind used to list that OS's installed packages.
 */
package com.dorrozo.ci.imageBomTools.packageManagers;

public class OSNamePkgMapping {
    /**
     * get pkgManagerType from container OS name
     * */
    public static OSPkgManagerType getOSPkgManagerType(String osName) {
        // The match is exact and case-sensitive, so "Ubuntu" gives NULL, and a null name throws
        // NullPointerException as any string switch does.
        switch (osName) {
            case "alpine":
                return OSPkgManagerType.APK;
            case "debian":
            case "ubuntu":
                return OSPkgManagerType.DPKG;
            case "centos":
                return OSPkgManagerType.RPM;
            default:
                return OSPkgManagerType.NULL;
        }
    }
}
