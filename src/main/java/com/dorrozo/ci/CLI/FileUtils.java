/*
 * Helpers for the upload side of a CLI scan. One zips a folder so it can be sent as a single file,
 * which is what the scan command does with folders. The other two post a file to a project's file
 * list and find the id of what was uploaded for a version. Both use the same
 * /v1/projects/<id>/files/ endpoint and the token stored by --auth.
 */
package com.dorrozo.ci.CLI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The files a CLI scan uploads to a project.
 */
public class FileUtils {
    private static final Logger logger = LogManager.getLogger(FileUtils.class);

    /**
     * Uploads file to the project as the given version, for the user; the outcome is logged.
     */
    public static void uploadFileToProject(String serverUrl, File file, int projectId, int userId, String version) {
        HttpPost request = new HttpPost(serverUrl + String.format("/v1/projects/%d/files/", projectId));
        // The stored token goes into the Authorization header as it is, with no scheme prefix
        // added here.
        request.addHeader("Authorization", Utils.storedToken(null));
        // A multipart form carries the file under "file", with the version and the owner's id as
        // plain-text fields.
        request.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file)
                .addTextBody("version_name", version, ContentType.TEXT_PLAIN)
                .addTextBody("owner", String.valueOf(userId), ContentType.TEXT_PLAIN).build());
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse response = httpClient.execute(request);
            // The body is read before the status is checked, so a refusal can be logged with the
            // server's detail.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Only 201 counts as uploaded. Any other status, 200 included, is logged as a failure.
            if (response.getStatusLine().getStatusCode() == 201) {
                logger.info("Uploaded {} to project {}", file.getName(), projectId);
            } else {
                logger.error("Failed when upload file. Response status: {}, detail: {}", response.getStatusLine().getStatusCode(), result);
            }
        } catch (IOException e) {
            logger.error("Failed when upload file: \n{}", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * The id of the project's latest file uploaded as the given version, -1 when there is none.
     */
    public static int getUploadFileId(String serverUrl, int projectId, String version) {
        JSONObject response = Utils.getRequest(serverUrl + String.format("/v1/projects/%d/files/", projectId),
                "get uploaded file", true, new int[] {200}, null);
        // A failed request is treated as an empty list, which gives -1.
        JSONArray files = response == null ? new JSONArray() : response.getJSONArray("results");
        int latest = -1;
        for (int i = 0; i < files.length(); i++) {
            if (version.equals(files.getJSONObject(i).getString("version_name"))) {
                // Several files with the same version name resolve to the highest id; for example,
                // ids 4 and 9 give 9.
                latest = Math.max(latest, files.getJSONObject(i).getInt("id"));
            }
        }
        return latest;
    }

    /**
     * Zips the folder's files into "<folder name>.zip" in a new temporary folder and gives that
     * zip's path.
     */
    public static String getUploadZipFile(String folderPath) {
        Path folder = Path.of(folderPath);
        try (Stream<Path> walk = Files.walk(folder)) {
            // Only regular files are zipped, so an empty folder leaves no entry.
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            // A new temporary folder on each call keeps repeated zips of the same folder from
            // overwriting each other.
            File zip = Files.createTempDirectory("dorrozo-upload").resolve(folder.getFileName() + ".zip").toFile();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (Path file : files) {
                    // Entry names are relative to the folder and always use '/'. For example,
                    // C:\src\app\lib\a.js zipped from C:\src\app becomes lib/a.js.
                    out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            return zip.getAbsolutePath();
        } catch (IOException e) {
            logger.error("failed to zip {}: {}", folderPath, ExceptionUtils.getStackTrace(e));
            // On failure the folder path itself is returned, so the caller still receives a path.
            return folderPath;
        }
    }
}
