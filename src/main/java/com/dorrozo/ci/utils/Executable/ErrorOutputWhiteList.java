/*
 * Strips known harmless lines from a process's error output. Each enum constant holds a substring.
 * getPatternsList gathers those substrings in declaration order, and purifyErrorOutput splits the
 * text on the platform line separator and rebuilds it from the lines that don't contain a pattern.
 */
package com.dorrozo.ci.utils.Executable;

public enum ErrorOutputWhiteList {
    PICKED_JAVA_OPTION("Picked up _JAVA_OPTIONS");

    private final String patterns;

    ErrorOutputWhiteList(String pattern) {
        this.patterns = pattern;
    }

    public String getPatterns() {
        return patterns;
    }

    public static String[] getPatternsList() {
        ErrorOutputWhiteList[] valueList = ErrorOutputWhiteList.values();
        String[] patternList = new String[valueList.length];

        for (int i = 0; i < patternList.length; i++) {
            patternList[i] = valueList[i].getPatterns();
        }
        return patternList;
    }

    public static String purifyErrorOutput(String errorOutput) {
        // Empty input is returned unchanged; null input throws NullPointerException here.
        if (errorOutput.isEmpty()) {
            return errorOutput;
        }

        StringBuilder errorOutputBuilder = new StringBuilder();

        // split treats the separator as a regex and drops trailing empty strings, so blank final
        // lines are lost. Each kept line gets a separator appended, so with a "\n" separator
        // "a\nb" becomes "a\nb\n".
        for (String line : errorOutput.split(System.lineSeparator())) {

            for (String pattern : getPatternsList()) {
                if (!line.contains(pattern)) {
                    errorOutputBuilder.append(line);
                    errorOutputBuilder.append(System.lineSeparator()); // Add Separator only error output does not in filtering list.
                }
            }

        }

        return errorOutputBuilder.toString();
    }
}
