package com.dorrozo.ci.utils.Executable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a command printed on its standard output and its error output; both are "" when it printed
 * nothing.
 */
public class ExecutableOutput {
    private final String standardOutput;
    private final String errorOutput;

    public ExecutableOutput(String standardOutput, String errorOutput) {
        this.standardOutput = standardOutput;
        this.errorOutput = errorOutput;
    }

    public String getStandardOutput() {
        return standardOutput;
    }

    public String getErrorOutput() {
        return errorOutput;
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
