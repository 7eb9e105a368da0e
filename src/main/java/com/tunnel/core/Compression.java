package com.tunnel.core;

public interface Compression {
    /** mode 1 compresses at the given level, mode 0 uncompresses. */
    void init(int mode, int level);

    byte[] compress(byte[] data, int offset, int[] len);

    byte[] uncompress(byte[] data, int offset, int[] len);
}
