/*
 * Shared constants: scan type names, working directory names, dependency type labels, a
 * placeholder for absent values, the tool version and the default service base address.
 */
package com.dorrozo.ci.utils;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public final static String SOURCE_CODE_SCAN = "source_code";
    public final static String BINARY_SCAN = "binary";
    public final static String DOCKER_SCAN = "docker";
    public final static String SYSTEM_SCAN = "system";

    public final static String DOCKER_SCAN_WORKING_DIR = ".dorrozoDocker";
    public final static String LINUX = "Linux";

    public final static String DEPENDENCY_TYPE_DEP = "dependency";
    public final static String DEPENDENCY_TYPE_USER = "user_module";
    /**
     * Placeholder for versions and fields that have no value, as OSPMResult uses when it builds
     * its synthetic project.
     */
    public final static String NOT_APPLICABLE = "N.A.";

    public final static String APP_VERSION = "2023/05/08";
    public final static String TEMP_DORROZO_DIR = ".dorrozo";

    public final static String DEFAULT_FILE_EXT_FOR_DOCKER = "so";

    public final static String DEFAULT_BASE_URL = "https://api.sca-platform.example/";
    public final static int MAX_SCAN_NAME_LENGTH = 100;

    /**
     * Arrays.asList returns a fixed-size list: elements can be replaced, but adding or removing
     * throws UnsupportedOperationException.
     */
    public final static List<String> JAVA_IGNORE_LIST = Arrays.asList("failed", "->");


}
