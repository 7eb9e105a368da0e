/*
 * Unit checks of the frame rules that do not need Android: deflate streams carried across frames,
 * padding of frames to whole blocks, the 2xx rule for proxy replies, and ConnectResponder relaying
 * only CONNECT requests.
 */
package com.velrerio.androie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tunnel.core.Compression;
import com.tunnel.core.DeflateCompression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class RulesTest {
    @Test
    public void deflateStreamsCarryAcrossFrames() {
        Compression sender = new DeflateCompression();
        sender.init(1, 6);
        Compression receiver = new DeflateCompression();
        receiver.init(0, 0);
        byte[] noise = new byte[70000];
        new Random(1).nextBytes(noise);
        for (byte[] data : new byte[][] {"frame text ".repeat(90).getBytes(), noise, "frame text ".repeat(90).getBytes()}) {
            byte[] frame = new byte[5 + data.length];
            System.arraycopy(data, 0, frame, 5, data.length);
            int[] len = {frame.length};
            byte[] sent = sender.compress(frame, 5, len);
            // compress always leaves more than 16 bytes after the new end, because it stops once a
            // deflate call fills less than its room, which already excludes 16 bytes.
            assertTrue(sent.length >= len[0] + 15);
            // len[0] held the absolute end; subtracting the 5-byte header gives the compressed
            // length that uncompress expects from offset 5.
            len[0] -= 5;
            // The copy drops the free tail, so the receiver is given only the compressed bytes
            // after the header.
            byte[] got = receiver.uncompress(Arrays.copyOf(sent, 5 + len[0]), 5, len);
            assertArrayEquals(data, Arrays.copyOfRange(got, 5, 5 + len[0]));
        }
    }

    @Test
    public void paddingFillsWholeBlocks() {
        // For 0 to 19 data bytes, writePadded(8) brings the frame to a multiple of 8 with 8 to 15
        // padding bytes. For example, 3 data bytes give 5 + 3 = 8 and 8 padding bytes, so 16; 0
        // data bytes give 5 and 11 padding bytes, so 16 again.
        for (int data = 0; data < 20; data++) {
            Packet packet = new Packet(64);
            PacketWriter writer = new PacketWriter(packet);
            writer.reset();
            packet.advance(data);
            writer.writePadded(8);
            int padding = packet.buffer[4];
            assertEquals(0, packet.length % 8);
            assertTrue(padding >= 8 && padding < 16);
            assertEquals(5 + data + padding, packet.length);
            // The length field counts everything after its own 4 bytes.
            assertEquals(packet.length - 4, ByteBuffer.wrap(packet.buffer).getInt());
        }
    }

    @Test
    public void proxyReplyMustBe2xx() throws IOException {
        InputStream ok = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nVia: x\r\n\r\nT".getBytes());
        TunnelConnection.checkHttpResponse(ok);
        // The 'T' is still unread, which shows the head is consumed only up to its blank line.
        assertEquals('T', ok.read());
        assertThrows(IOException.class, () -> TunnelConnection.checkHttpResponse(
                new ByteArrayInputStream("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes())));
    }

    @Test
    public void connectResponderRelaysOnlyConnect() throws Exception {
        // Port 0 binds a free port; daemon threads keep the relay threads from holding the test
        // JVM open.
        ConnectResponder responder = new ConnectResponder("127.0.0.1", 0, true);
        responder.start();
        try (ServerSocket target = new ServerSocket(0); Socket client = new Socket("127.0.0.1", responder.getPort())) {
            // "ping" goes in the same write as the request and must still reach the target,
            // because serve reads no further than the head.
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + target.getLocalPort() + " HTTP/1.1\r\n\r\nping").getBytes());
            TunnelConnection.checkHttpResponse(client.getInputStream());
            Socket server = target.accept();
            assertEquals("ping", new String(server.getInputStream().readNBytes(4)));
            server.getOutputStream().write("pong".getBytes());
            assertEquals("pong", new String(client.getInputStream().readNBytes(4)));
        }
        try (Socket other = new Socket("127.0.0.1", responder.getPort())) {
            other.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
            // A GET gets 405, which checkHttpResponse turns into an IOException.
            assertThrows(IOException.class, () -> TunnelConnection.checkHttpResponse(other.getInputStream()));
        }
    }
}
