/*
 * Stand-in for the VPN server and its load balancer, on this machine. TLS with stubs/server.p12; answers the
 * handshake (3) with a config (9), keepalive 24 with 25 unless silent, a data frame (20) with its IP packet's
 * addresses swapped. The balancer answers an HTTP request with this server's host.
 */
package com.velrerio.androie;

import com.tunnel.core.Compression;
import com.tunnel.core.DeflateCompression;
import com.tunnel.core.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Plays the server side on loopback: the constructor opens both listening sockets and starts a
 * daemon thread for each, and each thread loops on accept until its socket is closed. Each VPN
 * session gets fresh deflate streams and starts with compression on, so the handshake is read
 * compressed and the config answer goes out compressed before the handshake's vpn_compression
 * setting decides the rest. read takes the first int plus four as the frame's total size and byte
 * 4 as its padding count, then strips both. send is synchronized so frames from the session thread
 * and other callers do not interleave.
 */
public class StubVpnServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    final ServerSocket tls;
    final ServerSocket balancer;
    /** The data of each frame the client sent, the type byte first. */
    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    volatile boolean silent;
    /** The server host the balancer answers; its certificate names only 127.0.0.1. */
    volatile String host;
    private volatile Socket session;
    private Compression deflater;
    private Compression inflater;
    private volatile boolean compress;

    public StubVpnServer() throws Exception {
        KeyStore keys = KeyStore.getInstance(new File("stubs/server.p12"), PASSWORD);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getLoopbackAddress();
        this.tls = context.getServerSocketFactory().createServerSocket(0, 50, local);
        this.balancer = new ServerSocket(0, 50, local);
        this.host = this.tls.getInetAddress().getHostAddress();
        start(this::serveBalancer);
        start(this::serveVpn);
    }

    /** The settings that point the client at this server. */
    public JSONObject settings() throws Exception {
        return new JSONObject().put("balancer_url", "http://127.0.0.1:" + this.balancer.getLocalPort() + "/")
                .put("server_port", this.tls.getLocalPort());
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveBalancer() {
        while (true) {
            try (Socket client = this.balancer.accept()) {
                TunnelConnection.readHead(client.getInputStream());
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + this.host).getBytes());
            } catch (IOException e) {
                if (this.balancer.isClosed()) {
                    return;
                }
            }
        }
    }

    private void serveVpn() {
        while (!this.tls.isClosed()) {
            try (Socket client = this.tls.accept()) {
                this.deflater = new DeflateCompression();
                this.deflater.init(1, 6);
                this.inflater = new DeflateCompression();
                this.inflater.init(0, 0);
                this.compress = true;
                this.session = client;
                InputStream in = client.getInputStream();
                while (true) {
                    answer(read(in));
                }
            } catch (Exception e) {
                // the session ended; wait for the next
            }
        }
    }

    private byte[] read(InputStream in) throws IOException {
        byte[] frame = new byte[8];
        IoUtil.readFully(in, frame, 0, 8);
        int total = ByteBuffer.wrap(frame).getInt() + 4;
        frame = Arrays.copyOf(frame, total);
        IoUtil.readFully(in, frame, 8, total - 8);
        int[] length = {total - 5 - frame[4]};
        if (this.compress) {
            frame = this.inflater.uncompress(frame, 5, length);
        }
        return Arrays.copyOfRange(frame, 5, 5 + length[0]);
    }

    private void answer(byte[] data) throws Exception {
        this.received.add(data);
        switch (data[0]) {
            case 3:
                String handshake = new String(data, StandardCharsets.UTF_8); // its last field is the settings JSON
                send(9, "10.8.0.2,24".getBytes());
                this.compress = new JSONObject(handshake.substring(handshake.lastIndexOf('{'))).optString("vpn_compression").equals("true");
                break;
            case 24:
                if (!this.silent) {
                    send(25, new byte[0]);
                }
                break;
            case 20:
                byte[] reply = Arrays.copyOfRange(data, 9, data.length);
                System.arraycopy(data, 9 + 16, reply, 12, 4);
                System.arraycopy(data, 9 + 12, reply, 16, 4);
                send(20, reply);
                break;
            default:
                break;
        }
    }

    /** Sends a frame: the type, two ints (1 and the body's length), a flag byte for data frames, then the body. */
    public synchronized void send(int type, byte[] body) throws IOException {
        Packet packet = new Packet();
        PacketWriter writer = new PacketWriter(packet);
        writer.reset();
        packet.writeByte((byte) type);
        packet.writeInt(1);
        packet.writeInt(body.length);
        if (type == 20) {
            packet.writeByte((byte) 0);
        }
        for (byte b : body) {
            packet.writeByte(b);
        }
        if (this.compress) {
            int[] length = {packet.length};
            packet.buffer = this.deflater.compress(packet.buffer, 5, length);
            packet.length = length[0];
        }
        writer.writePadded(8);
        sendRaw(Arrays.copyOf(packet.buffer, packet.length));
    }

    public void sendRaw(byte[] bytes) throws IOException {
        OutputStream out = this.session.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /** Drops the current session's connection. */
    public void drop() throws IOException {
        this.session.close();
    }

    public void close() throws IOException {
        this.tls.close();
        this.balancer.close();
    }
}
