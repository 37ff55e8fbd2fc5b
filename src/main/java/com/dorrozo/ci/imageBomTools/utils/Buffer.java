package com.dorrozo.ci.imageBomTools.utils;

import java.nio.ByteBuffer;

/**
 * Placeholder until issue #6 writes the byte buffer the rpm database is read with.
 */
public class Buffer {
    public ByteBuffer bb;

    public Buffer(byte[] bytes) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int getLength() {
        throw new UnsupportedOperationException("issue #6");
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException("issue #6");
    }

    public Buffer slice(long start, long end) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int readUInt8(long offset) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int readUInt16LE(int offset) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int readInt16LE(int offset) {
        throw new UnsupportedOperationException("issue #6");
    }

    public long readUInt32LE(int offset) {
        throw new UnsupportedOperationException("issue #6");
    }

    public long readUInt32LE() {
        throw new UnsupportedOperationException("issue #6");
    }

    public long readUInt32BE(int offset) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int readInt32BE(int offset) {
        throw new UnsupportedOperationException("issue #6");
    }

    public int readInt32BE() {
        throw new UnsupportedOperationException("issue #6");
    }
}
