/*
 * Runs real shell commands in /tmp through ExecutableUtil and checks three things: that standard
 * output and error output come back separately, that a command which cannot start is reported
 * through error output, and what the path lookups return.
 */
package com.dorrozo.ci.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrozo.ci.utils.Executable.ExecutableOutput;
import com.dorrozo.ci.utils.Executable.ExecutableUtil;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExecutableUtilTest {
    @Test
    void outputAndErrorOutputAreKeptApart() {
        // pwd shows that the given folder becomes the working directory. The _JAVA_OPTIONS notice
        // on stderr is expected to be left out of the error output.
        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(
                List.of("sh", "-c", "pwd; echo two; echo oops >&2; echo 'Picked up _JAVA_OPTIONS: -X' >&2"), new File("/tmp"));
        assertEquals(List.of("/tmp", "two"), output.getStandardOutputAsList());
        assertEquals("oops" + System.lineSeparator(), output.getErrorOutput());
    }

    @Test
    void aMissingCommandGivesItsReasonAsErrorOutput() {
        ExecutableOutput output = ExecutableUtil.runExecutableWithArgs(List.of("no-such-command-here"), new File("/tmp"));
        assertEquals("", output.getStandardOutput());
        assertTrue(output.getErrorOutput().contains("no-such-command-here"));
        assertFalse(ExecutableUtil.isExecutableExist("no-such-command-here"));
        // Expects a full path for sh under /bin with true, and an empty string rather than null
        // under /tmp with false.
        assertEquals("/bin/sh", ExecutableUtil.getExecutablePath("sh", true, "/bin"));
        assertEquals("", ExecutableUtil.getExecutablePath("sh", false, "/tmp"));
    }
}
