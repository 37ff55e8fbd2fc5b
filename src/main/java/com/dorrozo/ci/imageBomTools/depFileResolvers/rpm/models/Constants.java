package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

import java.util.Collection;
import java.util.List;

/**
 * Placeholder until issue #6 writes the rpm database constants.
 */
public class Constants {
    public static final Collection<Integer> VALID_PAGE_SIZE = List.of();
    public static final Collection<Integer> PRIVATE_RPM_TAGS = List.of();
}
