/*
 * Static constants shared across the program: a success exit code, the three scan-type
 * identifiers, names of working directories and a help file, dependency-type labels, a
 * not-applicable marker, the application version, a default file extension, a default base URL, a
 * scan-name length limit and a list of ignore strings.
 */
package com.dorrozo.ci.utils;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final int SUCCESS_EXIT_CODE = 0;
    public static final String SOURCE_CODE_SCAN = "source_code";
    public static final String BINARY_SCAN = "binary";
    public static final String DOCKER_SCAN = "docker";
    public static final String DOCKER_SCAN_WORKING_DIR = ".dorrozoDocker";
    public static final String HELP_FILE = "help.txt";
    public static final String DEPENDENCY_TYPE_DEP = "dependency";
    public static final String DEPENDENCY_TYPE_USER = "user_module";
    public static final String NOT_APPLICABLE = "N.A.";
    /**
     * BuildCreationInfo copies this value into its version field in both of its constructors.
     */
    public static final String APP_VERSION = "2022/6/1";
    public static final String TEMP_DORROZO_DIR =  ".dorrozo";
    public static final String DEFAULT_FILE_EXT_FOR_DOCKER = "so";
    public static final String DEFAULT_BASE_URL = "https://api.sca-service.example/";
    public static final int MAX_SCAN_NAME_LENGTH = 100;

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throw UnsupportedOperationException;
     * final fixes only the reference, and set can still change an element.
     */
    public static final List<String> JAVA_IGNORE_LIST = Arrays.asList(
            "failed",
            "->"
    );
}
