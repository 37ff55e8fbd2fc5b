/*
 * Pairs an entry's EntryInfo with a Buffer of its data and an int length, all set by the
 * constructor and replaceable through setters. Nothing here checks that the length matches the
 * buffer's contents; the code that builds the entry must keep them consistent.
 */
package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models;

import com.dorrozo.ci.imageBomTools.utils.Buffer;

public class EntryIndex {
    private EntryInfo info;
    private Buffer data;
    private int length;

    public EntryIndex(EntryInfo entryInfo, Buffer data, int length) {
        this.info = entryInfo;
        this.data = data;
        this.length = length;
    }

    public EntryInfo getInfo() {
        return info;
    }

    public void setInfo(EntryInfo info) {
        this.info = info;
    }

    public Buffer getData() {
        return data;
    }

    public void setData(Buffer data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
