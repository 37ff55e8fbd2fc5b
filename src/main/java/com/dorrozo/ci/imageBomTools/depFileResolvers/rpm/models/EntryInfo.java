package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

/**
 * Placeholder until issue #6 writes the rpm header index record.
 */
public class EntryInfo {
    public EntryInfo(int tag, long type, int offset, long count) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int getTag() {
        throw new UnsupportedOperationException("issue #6");
    }

    public long getType() {
        throw new UnsupportedOperationException("issue #6");
    }

    public int getOffset() {
        throw new UnsupportedOperationException("issue #6");
    }
}
