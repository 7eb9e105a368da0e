/*
 * Stores a frame in a growable byte array: the write methods append at length, and the read side
 * walks position. rewind sets length back to 0 and the read position to 5, just past the header.
 * Reads stop at end(), which is length minus the padding count stored at buffer[4]. The buffer and
 * length are public so that other code can fill or pad the array directly and then move length
 * with advance.
 */
package com.velrerio.androie;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A frame: 4 big-endian length bytes, 1 padding-count byte, then the data, which is
 * read from offset 5 on and ends before the padding the count names.
 */
public class Packet {
    public byte[] buffer;
    /**
     * The write end, which is also the frame's total size including header and padding.
     */
    public int length;
    private int position;

    public Packet() {
        this(1024);
    }

    public Packet(int size) {
        this.buffer = new byte[size];
    }

    // grows the buffer for a write, keeping room for the padding PacketWriter appends
    private void ensure(int count) {
        // Growth keeps 16 spare bytes and doubles the need: with a 64-byte buffer, length 40 and
        // count 10, 66 exceeds 64, so the new size is 132.
        if (this.length + count + 16 > this.buffer.length) {
            this.buffer = Arrays.copyOf(this.buffer, 2 * (this.length + count + 16));
        }
    }

    public void writeByte(byte value) {
        ensure(1);
        this.buffer[this.length++] = value;
    }

    public void writeInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            this.buffer[this.length++] = (byte) (value >>> shift);
        }
    }

    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, this.buffer, this.length, bytes.length);
        this.length += bytes.length;
    }

    /**
     * Moves the write end over bytes that were placed in the buffer directly.
     */
    public void advance(int count) {
        this.length += count;
    }

    public void rewind() {
        this.length = 0;
        // Position 5 skips the 4 length bytes and the padding-count byte.
        this.position = 5;
    }

    public byte peekType() {
        return this.buffer[this.position];
    }

    public void skipByte() {
        this.position++;
    }

    public void skipInt() {
        this.position += 4;
    }

    private int end() {
        // The mask reads the padding count as unsigned, so 200 stays 200 instead of becoming -56.
        return this.length - (this.buffer[4] & 0xff);
    }

    public byte[] remainingBytes() {
        return Arrays.copyOfRange(this.buffer, this.position, end());
    }

    /**
     * Returns the live buffer rather than a copy, and passes the start and size out through
     * one-element arrays, the same way Compression's methods take them.
     */
    public byte[] getPayload(int[] offset, int[] length) {
        offset[0] = this.position;
        length[0] = end() - this.position;
        return this.buffer;
    }
}
