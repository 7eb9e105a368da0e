/*
 * Frames an outgoing packet by padding it to whole blocks with random bytes and writing the
 * big-endian length and the padding count into its first five bytes.
 */
package com.velrerio.androie;

public class PacketWriter {
    private static RandomSource randomSource = new RandomSource();
    byte[] header = new byte[4];
    Packet packet;

    public PacketWriter(Packet packet) {
        this.packet = packet;
    }

    public void reset() {
        packet.length = 5;
    }

    void writePadded(int blockSize) {
        int length = packet.length;
        // padding up to the next block boundary, at least one full block
        int advance = -length & blockSize - 1;
        // The mask yields 0..blockSize-1, so this always adds one more block: a 6-byte packet with
        // blockSize 8 gets 10 padding bytes, making 16 in total with a header length of 12.
        if (advance < blockSize) {
            advance += blockSize;
        }
        length = (length + advance) - 4;
        this.header[0] = (byte) (length >>> 24);
        this.header[1] = (byte) (length >>> 16);
        this.header[2] = (byte) (length >>> 8);
        this.header[3] = (byte) length;
        System.arraycopy(this.header, 0, this.packet.buffer, 0, 4);
        this.packet.buffer[4] = (byte) advance;
        synchronized (randomSource) {
            randomSource.fillRandom(this.packet.buffer, this.packet.length, advance);
        }
        this.packet.advance(advance);
    }
}
