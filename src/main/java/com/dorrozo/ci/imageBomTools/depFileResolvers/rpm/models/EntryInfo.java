package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

/**
 * One index record of an rpm header: the tag, the data type and the offset of the data in the
 * header's data area. The record's count of values is not needed, as the data's length is taken
 * from the next record's offset.
 */
public class EntryInfo {
    private final int tag;
    private final long type;
    private final int offset;

    /**
     * count is taken but not stored, so no getter returns it.
     */
    public EntryInfo(int tag, long type, int offset, long count) {
        this.tag = tag;
        this.type = type;
        this.offset = offset;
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
