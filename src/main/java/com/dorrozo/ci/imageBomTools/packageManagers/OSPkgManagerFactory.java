/*
 * Builds the package manager that lists and parses installed packages for a given kind, returning
 * a new instance on each call.
 */
package com.dorrozo.ci.imageBomTools.packageManagers;

import com.dorrozo.ci.imageBomTools.packageManagers.apk.apkManager;
import com.dorrozo.ci.imageBomTools.packageManagers.dpkg.dpkgManager;
import com.dorrozo.ci.imageBomTools.packageManagers.rpm.rpmManager;

public class OSPkgManagerFactory {
    public static OSPkgManager getOSPkgManager(OSPkgManagerType osPkgManagerType) {
        switch (osPkgManagerType) {
            case APK:
                return new apkManager();
            case DPKG:
                return new dpkgManager();
            case RPM:
                return new rpmManager();
            // NULL yields null, so callers must check the result before use; a null argument
            // throws NullPointerException in the switch.
            default:
                return null;
        }
    }
}
