package com.dorrozo.ci.imageBomTools.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A read-only view of bytes with the reads of a Node.js Buffer: LE and BE are the byte order,
 * UInt the unsigned reads, and slice(start, end) a view of [start, end) that shares the bytes.
 * A read past the end throws IndexOutOfBoundsException.
 */
public class Buffer {
    public ByteBuffer bb;

    public Buffer(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    private Buffer(ByteBuffer bb) {
        this.bb = bb;
    }

    public int getLength() {
        return bb.capacity();
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    /**
     * As in Node.js, start and end are clamped to the buffer, and an end before start gives an
     * empty view.
     */
    public Buffer slice(long start, long end) {
        // For length 10, slice(-3, 20) gives [0, 10) and slice(7, 4) gives the empty [7, 7).
        int from = (int) Math.max(0, Math.min(start, getLength()));
        int to = (int) Math.max(from, Math.min(end, getLength()));
        // duplicate leaves this buffer's position and limit alone. slice rebases the view so its
        // index 0 is byte from, and its capacity is to - from.
        return new Buffer(bb.duplicate().position(from).limit(to).slice());
    }

    public int readUInt8(long offset) {
        return bb.get((int) offset) & 0xFF;
    }

    public int readUInt16LE(int offset) {
        return readUInt8(offset) | readUInt8(offset + 1) << 8;
    }

    public int readInt16LE(int offset) {
        // The short cast sign-extends, so bytes FF FF give -1.
        return (short) readUInt16LE(offset);
    }

    public long readUInt32LE(int offset) {
        // A long keeps values from 2^31 up positive, so bytes FF FF FF FF give 4294967295.
        return (long) readUInt16LE(offset) | (long) readUInt16LE(offset + 2) << 16;
    }

    public long readUInt32LE() {
        return readUInt32LE(0);
    }

    public long readUInt32BE(int offset) {
        return readInt32BE(offset) & 0xFFFFFFFFL;
    }

    public int readInt32BE(int offset) {
        return readUInt8(offset) << 24 | readUInt8(offset + 1) << 16 | readUInt8(offset + 2) << 8 | readUInt8(offset + 3);
    }

    public int readInt32BE() {
        return readInt32BE(0);
    }

    /**
     * The bytes as UTF-8 text, up to the first NUL, as a C string ends.
     */
    @Override
    public String toString() {
        int end = 0;
        while (end < getLength() && bb.get(end) != 0) {
            end++;
        }
        byte[] text = new byte[end];
        bb.duplicate().get(text);
        return new String(text, StandardCharsets.UTF_8);
    }
}
