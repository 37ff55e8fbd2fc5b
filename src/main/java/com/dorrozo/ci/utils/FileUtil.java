package com.dorrozo.ci.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorrozo.ci.models.FileOfInterest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File searches, archives and file formats shared by the tools. Depths count as in Files.walk: the
 * folder's own entries are at depth 1, those of its subfolders at depth 2.
 */
public class FileUtil {
    private static final Logger logger = LogManager.getLogger(FileUtil.class);

    /**
     * The file or folder named name directly inside dir, or null when there is none.
     */
    public static File findFile(File dir, String name) {
        File file = new File(dir, name);
        return file.exists() ? file : null;
    }

    public static List<File> findFiles(File dir, String globPattern) {
        return findFilesToDepth(dir, globPattern, 1);
    }

    /**
     * The regular files down to depth whose name matches the glob pattern, such as "*.jar" or
     * "*requirement*", shallow first, then in path order; a link to a file counts as a file.
     * Folders that can't be read are passed over.
     */
    public static List<File> findFilesToDepth(File dir, String globPattern, int depth) {
        List<File> files = new ArrayList<>();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + globPattern);
        if (!dir.isDirectory()) {
            return files;
        }
        try {
            Files.walkFileTree(dir.toPath(), EnumSet.noneOf(FileVisitOption.class), depth, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (Files.isRegularFile(file) && matcher.matches(file.getFileName())) {
                        files.add(file.toFile());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.warn("failed to search {}: {}", dir, e.getMessage());
        }
        files.sort(Comparator.comparingInt((File file) -> file.toPath().getNameCount()).thenComparing(Comparator.naturalOrder()));
        return files;
    }

    public static List<File> findJarFiles(String rootPath, int fileOfInterestDepth, int jarInJavaBinaryDepth) {
        return findFilesToDepth(new File(rootPath), "*.jar", Math.max(fileOfInterestDepth, jarInJavaBinaryDepth));
    }

    public static List<File> findJsFiles(String rootPath, int fileOfInterestDepth) {
        return findFilesToDepth(new File(rootPath), "*.js", fileOfInterestDepth);
    }

    /**
     * Each file with its name, absolute path and SHA-1; a file that can't be read is left out.
     */
    public static List<FileOfInterest> getFilesOfInterest(List<File> files) {
        ArrayList<FileOfInterest> filesOfInterest = new ArrayList<>();
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                filesOfInterest.add(new FileOfInterest(file.getName(), file.getAbsolutePath(), DigestUtils.sha1Hex(in)));
            } catch (IOException e) {
                logger.warn("failed to read {}: {}", file, e.getMessage());
            }
        }
        return filesOfInterest;
    }

    /**
     * Whether candidate is parentDir itself or lies below it.
     */
    public static boolean isSubDirectory(File parentDir, File candidate) {
        Path parent = parentDir.toPath().toAbsolutePath().normalize();
        return candidate.toPath().toAbsolutePath().normalize().startsWith(parent);
    }

    public static JsonObject parseRawJsonFromFile(String path) throws FileNotFoundException {
        try (FileReader reader = new FileReader(path, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new com.google.gson.JsonIOException(e);
        }
    }

    /**
     * The lines of the file; none when it can't be read.
     */
    public static List<String> getFileContentAsStringArray(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("failed to read {}: {}", file, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * The folder that holds this program's jar (or its class folder).
     */
    public static String getAppLocationOnSystem() {
        try {
            File location = new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.getParentFile().getAbsolutePath();
        } catch (URISyntaxException e) {
            return System.getProperty("user.dir");
        }
    }

    /**
     * Unpacks the folders and regular files of tarFile into targetDir; links and devices are
     * passed over.
     */
    public static void untar(File targetDir, File tarFile) {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(tarFile))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (entry.isFile()) {
                    FileUtils.copyToFile(tar, out);
                }
            }
        } catch (IOException e) {
            logger.error("failed to untar {}: {}", tarFile, ExceptionUtils.getStackTrace(e));
        }
    }

    public static void unzip(String targetDir, String zipFilePath) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    FileUtils.copyToFile(zip, out);
                }
            }
        } catch (IOException e) {
            logger.error("failed to unzip {}: {}", zipFilePath, ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Writes a CSV file; a value holding a comma, quote or line break is quoted.
     */
    public static void writeCSV(String[] headers, List<String[]> rows, String outputPath) {
        try (BufferedWriter writer = Files.newBufferedWriter(new File(outputPath).toPath(), StandardCharsets.UTF_8)) {
            writer.write(toCsvLine(headers));
            for (String[] row : rows) {
                writer.write(toCsvLine(row));
            }
        } catch (IOException e) {
            logger.error("failed to write {}: {}", outputPath, ExceptionUtils.getStackTrace(e));
        }
    }

    private static String toCsvLine(String[] values) {
        List<String> cells = new ArrayList<>();
        for (String value : values) {
            String cell = value == null ? "" : value;
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\n")) {
                cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            cells.add(cell);
        }
        return String.join(",", cells) + "\n";
    }
}
