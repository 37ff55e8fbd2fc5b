package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

/**
 * One index record of an rpm header: the tag, the data type, the offset of the data in the
 * header's data area, and the count of values.
 */
public class EntryInfo {
    private final int tag;
    private final long type;
    private final int offset;
    private final long count;

    public EntryInfo(int tag, long type, int offset, long count) {
        this.tag = tag;
        this.type = type;
        this.offset = offset;
        this.count = count;
    }

    public int getTag() {
        return tag;
    }

    public long getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }
}
