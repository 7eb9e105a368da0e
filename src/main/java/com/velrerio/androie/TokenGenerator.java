/*
 * Returns 130 random bits as a base-32 string of at most 26 characters.
 */
package com.velrerio.androie;

import java.math.BigInteger;
import java.security.SecureRandom;

public class TokenGenerator {
    private static SecureRandom random = new SecureRandom();

    public String nextToken() {
        return new BigInteger(130, random).toString(32);
    }
}
