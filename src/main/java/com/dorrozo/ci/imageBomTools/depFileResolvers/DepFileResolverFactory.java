/*
 * Maps a resolver type to a fresh resolver instance: APK and DPKG get their own resolvers, and
 * every other value, which here is RPM, falls to the default branch; a null type throws
 * NullPointerException at the switch.
 */
package com.dorrozo.ci.imageBomTools.depFileResolvers;

import com.dorrozo.ci.imageBomTools.depFileResolvers.apk.APKDepFileResolver;
import com.dorrozo.ci.imageBomTools.depFileResolvers.dpkg.DPKGDepFileResolver;
import com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.RPMDepFileResolver;

public class DepFileResolverFactory {

    /**
     * A new resolver of the given type.
     */
    public static DepFileResolver getDepFileResolver(DepFileResolverType type) {
        switch (type) {
            case APK:
                return new APKDepFileResolver();
            case DPKG:
                return new DPKGDepFileResolver();
            default:
                return new RPMDepFileResolver();
        }
    }
}
