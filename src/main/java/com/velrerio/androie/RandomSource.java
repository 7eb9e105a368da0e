/*
 * Fills part of a byte array with SecureRandom output. It prefers SHA1PRNG and falls back to the
 * default provider.
 */
package com.velrerio.androie;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomSource {
    private byte[] pad = new byte[16];
    private SecureRandom random;

    public RandomSource() {
        try {
            this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            this.random = new SecureRandom();
        }
    }

    public void fillRandom(byte[] buf, int offset, int len) {
        // The scratch pad only ever grows. A whole pad is generated and its first len bytes are
        // copied.
        if (len > this.pad.length) {
            this.pad = new byte[len];
        }
        if (buf != null && offset >= 0 && len > 0) {
            this.random.nextBytes(this.pad);
            System.arraycopy(this.pad, 0, buf, offset, len);
        }
    }
}
