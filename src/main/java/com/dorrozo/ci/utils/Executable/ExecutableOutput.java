package com.dorrozo.ci.utils.Executable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a command printed on its standard output and its error output, both "" when it printed
 * nothing, and its exit status.
 */
public class ExecutableOutput {
    private final String standardOutput;
    private final String errorOutput;
    private final int exitCode;

    public ExecutableOutput(String standardOutput, String errorOutput, int exitCode) {
        this.standardOutput = standardOutput;
        this.errorOutput = errorOutput;
        this.exitCode = exitCode;
    }

    public String getStandardOutput() {
        return standardOutput;
    }

    public String getErrorOutput() {
        return errorOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * The standard output split into lines; empty output gives an empty list.
     */
    public List<String> getStandardOutputAsList() {
        if (standardOutput.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(standardOutput.split(System.lineSeparator())));
    }
}
