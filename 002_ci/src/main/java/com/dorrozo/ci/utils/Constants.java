/*
 * Gathers shared constants: the success exit code, scan-type names, working and temporary
 * directory names, dependency type labels, a not-applicable placeholder and a scan-name length
 * limit. APP_VERSION is the value BuildCreationInfo copies into its SBD_version.
 */
package com.dorrozo.ci.utils;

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
  public static final String APP_VERSION = "2021/1/5";
  public static final String TEMP_DORROZO_DIR = ".dorrozo";
  public static final String DEFAULT_FILE_EXT_FOR_DOCKER = "so";
  // Scan Name
  public final static int MAX_SCAN_NAME_LENGTH = 100;
}
