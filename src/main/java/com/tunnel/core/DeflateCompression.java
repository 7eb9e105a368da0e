package com.tunnel.core;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib over java.util.zip. One stream per direction is kept across frames and each frame is
 * flushed with SYNC_FLUSH, so a frame can only be uncompressed after the ones sent before it.
 */
public class DeflateCompression implements Compression {
    private Deflater deflater;
    private Inflater inflater;

    @Override
    public void init(int mode, int level) {
        if (mode == 1) {
            this.deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    /** data[offset, len[0]) becomes the data of a new frame from offset on; len[0] is its new end. */
    @Override
    public byte[] compress(byte[] data, int offset, int[] len) {
        this.deflater.setInput(data, offset, len[0] - offset);
        // at least as large as the given buffer, which its caller may read into again
        byte[] out = new byte[Math.max(data.length, len[0] + 64)];
        int end = offset;
        while (true) {
            int room = out.length - 16 - end; // 16 bytes stay free for the padding
            int count = this.deflater.deflate(out, end, room, Deflater.SYNC_FLUSH);
            end += count;
            if (count < room) {
                break;
            }
            out = Arrays.copyOf(out, out.length * 2);
        }
        len[0] = end;
        return out;
    }

    /** len[0] bytes from offset become a frame without padding whose data starts at offset; len[0] is its length. */
    @Override
    public byte[] uncompress(byte[] data, int offset, int[] len) {
        this.inflater.setInput(data, offset, len[0]);
        byte[] out = new byte[offset + 4 * len[0] + 64];
        int end = offset;
        try {
            while (true) {
                end += this.inflater.inflate(out, end, out.length - end);
                if (end < out.length) {
                    break;
                }
                out = Arrays.copyOf(out, out.length * 2);
            }
        } catch (DataFormatException e) {
            return null;
        }
        len[0] = end - offset;
        return out;
    }
}
