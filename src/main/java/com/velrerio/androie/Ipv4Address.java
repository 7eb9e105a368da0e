/*
 * Holds an IPv4 address as one 32-bit int, with the first octet in the high byte, and converts it
 * from and to dotted-decimal text.
 */
package com.velrerio.androie;

public class Ipv4Address {
    private final int address;

    public Ipv4Address(int address) {
        this.address = address;
    }

    public Ipv4Address(String dotted) {
        int value = 0;
        for (String part : dotted.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        this.address = value;
    }

    public int getAddress() {
        return this.address;
    }

    @Override
    public String toString() {
        // The unsigned shift keeps the first octet in 0 to 255 even when the int is negative.
        return (this.address >>> 24) + "." + (this.address >>> 16 & 255) + "." + (this.address >>> 8 & 255) + "." + (this.address & 255);
    }
}
