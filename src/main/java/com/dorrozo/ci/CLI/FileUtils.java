package com.dorrozo.ci.CLI;

import java.io.File;

/**
 * Placeholder until issue #8 writes the CLI file uploads.
 */
public class FileUtils {
    public static void uploadFileToProject(String serverUrl, File file, int projectId, int userId, String version) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static int getUploadFileId(String serverUrl, int projectId, String version) {
        throw new UnsupportedOperationException("issue #8");
    }

    public static String getUploadZipFile(String folderPath) {
        throw new UnsupportedOperationException("issue #8");
    }
}
