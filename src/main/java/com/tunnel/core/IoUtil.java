/*
 * Fills a range of a buffer from a stream by calling read repeatedly, because one read may return
 * fewer bytes than asked for.
 */
package com.tunnel.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtil {
    private IoUtil() {
    }

    public static void readFully(InputStream in, byte[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            int count = in.read(buffer, offset, len);
            // A negative count means the stream ended before len bytes arrived, and the bytes read
            // so far stay in the buffer.
            if (count < 0) {
                throw new EOFException("Connection closed");
            }
            offset += count;
            len -= count;
        }
    }
}
