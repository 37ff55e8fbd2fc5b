package com.dorrozo.ci.utils.Executable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs external commands and finds executables.
 */
public class ExecutableUtil {
    private static final Logger logger = LogManager.getLogger(ExecutableUtil.class);

    /**
     * Runs cmd (cmd[0] is the executable) in workingDir and waits for it. A command that cannot be
     * started gives its reason as the error output. Lines of the error output that only carry a
     * whitelisted notice are dropped.
     */
    public static ExecutableOutput runExecutableWithArgs(List<String> cmd, File workingDir) {
        logger.debug("running {} in {}", cmd, workingDir);
        try {
            Process process = new ProcessBuilder(cmd).directory(workingDir).start();
            process.getOutputStream().close();
            CompletableFuture<String> errorOutput = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String standardOutput = read(process.getInputStream());
            int exitCode = process.waitFor();
            return new ExecutableOutput(standardOutput, ErrorOutputWhiteList.purifyErrorOutput(errorOutput.join()), exitCode);
        } catch (IOException e) {
            return new ExecutableOutput("", e.getMessage(), -1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ExecutableOutput("", e.getMessage(), -1);
        }
    }

    private static String read(InputStream stream) {
        try {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isExecutableExist(String exeName) {
        return StringUtils.isNotEmpty(getExecutablePath(exeName, true, null));
    }

    /**
     * The absolute path of exeName in workingDir, else, when searchPath is set, in the folders of
     * PATH; "" when it is in none of them.
     */
    public static String getExecutablePath(String exeName, boolean searchPath, String workingDir) {
        List<String> dirs = new ArrayList<>();
        if (workingDir != null) {
            dirs.add(workingDir);
        }
        if (searchPath) {
            dirs.addAll(List.of(StringUtils.defaultString(System.getenv("PATH")).split(File.pathSeparator)));
        }
        for (String dir : dirs) {
            File exe = new File(dir, exeName);
            if (exe.isFile() && exe.canExecute()) {
                return exe.getAbsolutePath();
            }
        }
        return "";
    }
}
