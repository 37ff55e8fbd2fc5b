package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

import java.util.Collection;
import java.util.List;

/**
 * Values of the Berkeley DB files and rpm headers that RPMBDBParser reads.
 */
public class Constants {
    /**
     * The page sizes Berkeley DB allows: the powers of two from 512 to 65536.
     */
    public static final Collection<Integer> VALID_PAGE_SIZE = List.of(512, 1024, 2048, 4096, 8192, 16384, 32768, 65536);

    /**
     * Header tags that carry no package information: the header image, signature and immutable
     * regions (61, 62, 63), whose data sits apart from the rest, and the i18n table (100).
     */
    public static final Collection<Integer> PRIVATE_RPM_TAGS = List.of(61, 62, 63, 100);
}
