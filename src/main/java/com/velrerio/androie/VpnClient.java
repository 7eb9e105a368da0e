/*
 * Runs one VPN session over a tunnel connection. connect gets a server from the shared balancer,
 * opens a TunnelConnection, sends a handshake and then loops reading framed packets until it is
 * stopped or an error ends the loop. A type 9 reply carries the assigned address and prefix, which
 * establish the Android tun interface and start a TunReader thread. That thread frames tun reads
 * as type 20 packets, and incoming type 20 payloads are written back to the tun device. Both
 * directions use the 8-byte block framing of PacketWriter and readPacket, and sendPacket
 * serialises writes from both threads under writeLock.
 */
package com.velrerio.androie;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tunnel.core.Compression;
import com.tunnel.core.DeflateCompression;
import com.tunnel.core.IoUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnClient {
    /**
     * Shared by all instances under lock. getServerHost picks the server for each connect, and
     * onServerBusy clears its cache.
     */
    private static TunnelClient balancer;
    private final int blockSize;
    TunnelConnection connection;
    private Compression decompressor;
    private Compression compressor;
    private ServerConfig config;
    private String clientId;
    private String clientToken;
    private VpnBuilderProvider builderProvider;
    private ConnectedListener connectedListener;
    private InputStream input;
    /**
     * One-element arrays that carry lengths into and out of the compressor and decompressor.
     */
    int[] inLength;
    private int mtu;
    private final int maxPacketSize;
    private OutputStream output;
    private SocketProtector protector;
    private Thread reader;
    private Socket socket;
    private StatusListener statusListener;
    private FileInputStream tunIn;
    private ParcelFileDescriptor tunDescriptor;
    private FileOutputStream tunOut;
    private TrafficListener trafficListener;
    private final Object notifyLock;
    private Object writeLock = new Object();
    private String assignedIp = "";
    /**
     * Starts at -1 and is reset there by onConnected; case 16 in receiveLoop counts upward from
     * it.
     */
    int busyCount;
    private boolean compressionEnabled;
    private final int socketTimeoutMs;
    /**
     * Checked on every receive-loop iteration, so setting it true ends the loop after the current
     * read.
     */
    public volatile boolean stopRequested;
    private static final Object lock = new Object();
    private boolean useGoogleDns;
    int[] outLength;

    public VpnClient() {
        this.maxPacketSize = 262144;
        this.blockSize = 8;
        this.outLength = new int[1];
        this.inLength = new int[1];
        this.socketTimeoutMs = 30000;
        this.notifyLock = new Object();

        this.compressionEnabled = true;
        this.mtu = 1400;
        this.useGoogleDns = false;
        this.stopRequested = false;
        this.busyCount = -1;
    }

    private void notifyBytesSent(long count) {
        if (this.trafficListener != null) {
            this.trafficListener.onBytesSent(count);
        }
    }

    private void decompress(Packet packet, int packetLen) {
        if (this.decompressor != null) {
            // Byte 4 holds the padding count from writePadded, so the compressed data is
            // everything after the 5-byte header, less the padding.
            int paddingLen = packet.buffer[4];
            this.outLength[0] = (packet.length - 5) - paddingLen;
            byte[] outData = this.decompressor.uncompress(packet.buffer, 5, this.outLength);
            // On a null result the packet is left as read, with its padding included.
            if (outData != null) {
                packet.buffer = outData;
                packet.length = this.outLength[0] + 5;
            }
        }
    }

    static void setBalancer(TunnelClient client, boolean createNew) {
        synchronized (lock) {
            // The first client is kept unless createNew asks to replace it. Passing null with
            // createNew clears the stored client.
            if (balancer == null) {
                balancer = client;
            }
            if (balancer != null && createNew) {
                balancer = client;
            }
        }
    }

    private void compressOutgoing(PacketWriter writer) {
        if (this.compressor != null) {
            // Compression starts at offset 5, past the header, and the value left in inLength
            // becomes the packet length.
            this.inLength[0] = writer.packet.length;
            writer.packet.buffer = this.compressor.compress(writer.packet.buffer, 5, this.inLength);
            writer.packet.length = this.inLength[0];
        }
        // Padding is applied after compression, so the length header describes the compressed,
        // padded frame.
        writer.writePadded(this.blockSize);
    }

    private void reportStatus(String status) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(status);
        }
    }

    private void configureTunnel(String[] configInfo) {
        // configInfo[0] is the assigned IPv4 address and configInfo[1] its prefix length, both
        // taken from the type 9 reply.
        VpnService.Builder builder = this.builderProvider.createBuilder();
        builder.setSession(configInfo[0]);
        builder.addAddress(configInfo[0], Integer.parseInt(configInfo[1]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.addRoute(configInfo[0], 32);
            // From API 21 on, host routes are added for the assigned address and for the address
            // numerically one below it.
            builder.addRoute(new Ipv4Address(new Ipv4Address(configInfo[0]).getAddress() - 1).toString(), 32);
        }

        // The default route sends all IPv4 traffic into the tun interface.
        builder.addRoute("0.0.0.0", 0);

        builder.setMtu(this.mtu);
        if (this.useGoogleDns) {
            builder.addDnsServer("8.8.8.8");
        }
        // Any earlier tun interface and reader thread are closed and joined before the new
        // interface is established.
        teardown();
        this.assignedIp = configInfo[0];
        this.tunDescriptor = builder.establish();
        this.tunOut = new FileOutputStream(this.tunDescriptor.getFileDescriptor());
        this.tunIn = new FileInputStream(this.tunDescriptor.getFileDescriptor());
        // The reader is a daemon thread, so it won't keep the process alive.
        this.reader = new Thread(new TunReader(this.tunIn));
        this.reader.setDaemon(true);
        this.reader.start();
    }

    private void notifyBytesReceived(long count) {
        if (this.trafficListener != null) {
            this.trafficListener.onBytesReceived(count);
        }
    }

    private void handleErrorPacket(Packet packet) {
        // Skips one byte and two ints; the remaining bytes are the error text.
        packet.skipByte();
        packet.skipInt();
        packet.skipInt();
        reportError(new String(packet.remainingBytes()));
    }

    private void sendPacket(PacketWriter writer) throws IOException {
        // Compression, padding and the write all happen under writeLock, so frames from the tun
        // reader and the receive loop never interleave on the stream.
        synchronized (this.writeLock) {
            compressOutgoing(writer);
            this.output.write(writer.packet.buffer, 0, writer.packet.length);
            this.output.flush();
            notifyBytesSent(writer.packet.length);
        }
    }

    private void reportError(String error) {
        if (this.statusListener != null) {
            this.statusListener.onStatusError(error);
        }
    }

    private static TunnelClient getBalancer() {
        synchronized (lock) {
            return balancer;
        }
    }

    private void sendHandshake() throws IOException, JSONException {
        Packet packet = new Packet();
        PacketWriter writer = new PacketWriter(packet);
        // reset leaves the length at 5, reserving the length and padding-count header that
        // writePadded fills in.
        writer.reset();
        packet.writeByte((byte) 3);
        packet.writeString(this.clientId);
        packet.writeString(this.clientToken);

        // configJson must hold app-version-code, app-version-name and app-version-xxxx, because
        // getInt and getString throw JSONException when a key is missing.
        JSONObject settings = new JSONObject(this.config.configJson);
        packet.writeInt(settings.getInt("app-version-code"));
        packet.writeString(settings.getString("app-version-name"));
        packet.writeString(settings.getString("app-version-xxxx"));
        JSONObject options = new JSONObject();
        options.put("vpn_compression", settings.optString("vpn_compression"));
        options.put("vpn_mtu_size", settings.optString("vpn_mtu_size"));
        packet.writeString(options.toString());
        this.compressionEnabled = settings.optString("vpn_compression").equals("true");
        // optString yields an empty string for a missing key, so a missing vpn_mtu_size makes
        // parseInt throw NumberFormatException.
        this.mtu = Integer.parseInt(settings.optString("vpn_mtu_size"));
        this.useGoogleDns = settings.optString("vpn_google_dns").equals("true");

        // The handshake is sent with compression on, because connect enables it before calling
        // here.
        sendPacket(writer);
    }

    /**
     * Called at the start of every connect, so each session begins with new compressor objects.
     */
    private void enableCompression() {
        this.decompressor = new DeflateCompression();
        this.decompressor.init(0, 0);
        this.compressor = new DeflateCompression();
        this.compressor.init(1, 6);
    }

    private void disableCompression() {
        this.decompressor = null;
        this.compressor = null;
        Log.d("COMPRESSION", "compression disabled");
    }

    private void receiveLoop() {
        Packet packet = new Packet();
        int[] outOffset = new int[1];
        int[] outLength = new int[1];
        try {
            // A five-second read timeout drives the keep-alive logic below; a failure to set it is
            // ignored.
            this.socket.setSoTimeout(5000);
        } catch (Exception e) {
        }
        int timeoutCount = 0;
        while (!this.stopRequested) {
            try {
                try {
                    readPacket(packet);
                } catch (InterruptedIOException timeout) {
                    // on a read timeout ping the server, give up after six in a row
                    if (timeoutCount < 6) {
                        // timeoutCount runs 0..5 with a keep-alive each time, so the seventh
                        // timeout in a row (about 35 seconds of silence) ends the session.
                        // continue skips the reset at the bottom of the loop.
                        sendKeepAlive();
                        timeoutCount++;
                        continue;
                    } else {
                        reportStatus("Connection timed out");
                        // The rethrown timeout is caught by the outer handler, which ends the loop
                        // instead of letting it propagate.
                        throw timeout;
                    }
                }
                switch (packet.peekType() & 255) {
                    case 9:
                        // Compression is turned off only here, after the server's reply, and only
                        // when the configuration disabled it.
                        if (!this.compressionEnabled) {
                            disableCompression();
                        }
                        packet.skipByte();
                        packet.skipInt();
                        packet.skipInt();
                        // The rest of the reply is a comma-separated list whose first two items
                        // are the address and the prefix length.
                        configureTunnel(new String(packet.remainingBytes()).split(","));
                        synchronized (this.notifyLock) {
                            this.notifyLock.notifyAll();
                        }
                        onConnected();
                        break;
                    case 14:
                        handleErrorPacket(packet);
                        break;
                    case 15:
                        markServerClosed();
                        break;
                    case 16:
                        onServerBusy();
                        // Starting from -1, the fourth busy reply without a type 9 reply in
                        // between raises the count to 3 and ends the session.
                        this.busyCount++;
                        if (this.busyCount > 2) {
                            reportError("Server Busy. Try again later.");
                            markServerClosed();
                            throw new Exception();
                        }
                        break;
                    case 20:
                        // Skips one byte, two ints and one more byte; the payload that remains is
                        // written to the tun device.
                        packet.skipByte();
                        packet.skipInt();
                        packet.skipInt();
                        packet.skipByte();
                        byte[] rawData = packet.getPayload(outOffset, outLength);
                        if (outLength[0] > 0) {
                            this.tunOut.write(rawData, outOffset[0], outLength[0]);
                            this.tunOut.flush();
                        }
                        break;
                    case 24:
                        sendKeepAliveAck();
                        break;
                    default:
                        break;
                }
                // Any handled packet resets the timeout streak.
                timeoutCount = 0;
            } catch (Exception e) {
                // Every exception ends the loop without propagating, so connect returns normally
                // and its finally block closes the streams.
                e.printStackTrace(System.out);
                break;
            }
        }
    }

    private void markServerClosed() {
        this.serverClosed = true;
    }

    private void sendKeepAlive() throws IOException {
        Packet packet = new Packet(32);
        PacketWriter writer = new PacketWriter(packet);
        writer.reset();
        packet.writeByte((byte) 24);
        sendPacket(writer);
    }

    private void sendKeepAliveAck() throws IOException {
        Packet packet = new Packet(32);
        PacketWriter writer = new PacketWriter(packet);
        writer.reset();
        packet.writeByte((byte) 25);
        sendPacket(writer);
    }

    private void onConnected() {
        this.busyCount = -1;
        if (this.connectedListener != null) {
            this.connectedListener.onConnected();
        }
    }

    public Packet readPacket(Packet packet) throws IOException {
        packet.rewind();
        // The first block alone carries the length header, so it is read before the rest of the
        // frame's size is known.
        IoUtil.readFully(this.input, packet.buffer, packet.length, this.blockSize);
        packet.length += this.blockSize;
        notifyBytesReceived(this.blockSize);
        // big-endian length prefix in the first four bytes
        int payloadLen = ((packet.buffer[0] << 24) & 0xff000000) | ((packet.buffer[1] << 16) & 0xff0000)
                | ((packet.buffer[2] << 8) & 0xff00) | (packet.buffer[3] & 0xff);
        // A declared length below 5 or above 262144 is rejected before any buffer is grown.
        if (payloadLen < 5 || payloadLen > this.maxPacketSize) {
            throw new IOException("Corrupt packet received");
        }
        // For example, a header value of 12 gives a 16-byte frame, of which 8 bytes remain to be
        // read after the first block.
        payloadLen += 4;
        int readLen = payloadLen - this.blockSize;
        if (packet.length + readLen > packet.buffer.length) {
            byte[] newBuffer = new byte[packet.length + readLen];
            System.arraycopy(packet.buffer, 0, newBuffer, 0, packet.length);
            packet.buffer = newBuffer;
        }
        // The remainder must be whole blocks, matching the padding that writePadded adds.
        if (readLen % this.blockSize != 0) {
            throw new IOException("Corrupt packet received");
        }
        if (readLen > 0) {
            IoUtil.readFully(this.input, packet.buffer, packet.length, readLen);
            packet.length += readLen;
            notifyBytesReceived(readLen);
        }
        decompress(packet, readLen);
        return packet;
    }

    public void disconnect() {
        try {
            // Each resource is closed in its own try so one failure doesn't stop the rest. The
            // shared balancer is closed too.
            balancer.close();
        } catch (Exception e) {
        }
        try {
            this.connection.closeAll();
        } catch (Exception e) {
        }
        try {
            this.socket.close();
        } catch (Exception e) {
        }
        try {
            this.input.close();
        } catch (Exception e) {
        }
        try {
            this.output.close();
        } catch (Exception e) {
        }
        teardown();
    }

    public void setBuilderProvider(VpnBuilderProvider provider) {
        this.builderProvider = provider;
    }

    public void connect(ServerConfig config) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        // Per-session flags are reset so a VpnClient can connect again after an earlier session.
        this.serverClosed = false;
        this.stopRequested = false;
        this.clientId = "-";
        this.clientToken = "-";
        this.config = config;
        JSONObject jconf = new JSONObject(config.configJson);
        // setBalancer must have been called first. Its chosen host replaces server_host and
        // mill_origin_host in the stored configJson.
        String serverHost = getBalancer().getServerHost(config);
        Log.d("LOAD_BALANCED_IP", serverHost);
        jconf.put("server_host", serverHost);
        jconf.put("mill_origin_host", serverHost);
        config.configJson = jconf.toString();
        this.connection = new TunnelConnection(config, this.protector);
        this.connection.setListener(this.statusListener);
        this.connection.connect();
        this.socket = this.connection.getSocket();
        this.input = this.connection.getInputStream();
        this.output = this.connection.getOutputStream();
        // connect blocks here for the whole session and returns when receiveLoop ends.
        try {
            enableCompression();
            sendHandshake();
            receiveLoop();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw e;
        } finally {
            try {
                // Cleanup runs on failure as well and also tears down the tun interface.
                this.socket.close();
            } catch (Exception e) {
            }
            try {
                this.input.close();
            } catch (Exception e) {
            }
            try {
                this.output.close();
            } catch (Exception e) {
            }
            teardown();
        }
    }

    public void setStatusListener(StatusListener cb) {
        this.statusListener = cb;
    }

    public void setProtector(SocketProtector p) {
        this.protector = p;
    }

    public void setTrafficListener(TrafficListener l) {
        this.trafficListener = l;
    }

    public void setConnectedListener(ConnectedListener l) {
        this.connectedListener = l;
    }

    public void teardown() {
        try {
            // Each step is guarded because these fields are null before the first tunnel is
            // configured.
            this.tunDescriptor.close();
        } catch (Exception e) {
        }
        try {
            this.tunOut.close();
        } catch (Exception e) {
        }
        try {
            this.tunIn.close();
        } catch (Exception e) {
        }
        try {
            this.reader.interrupt();
        } catch (Exception e) {
        }
        // Threads waiting on notifyLock are woken before the join so they aren't left blocked
        // during shutdown.
        synchronized (this.notifyLock) {
            this.notifyLock.notifyAll();
        }
        try {
            // Waits for the TunReader to exit; the interrupt above ends its loop at the next
            // check.
            this.reader.join();
        } catch (Exception e) {
        }
    }

    boolean serverClosed = false;

    void onServerBusy() {
        // Clears the shared balancer's cache before the next connect asks it for a host.
        balancer.clearCache();
    }

    private class TunReader implements Runnable {
        final InputStream tunStream;

        public TunReader(FileInputStream tunIn) {
            this.tunStream = tunIn;
        }

        @Override
        public void run() {
            // The last 64 bytes of the buffer are left free, which is more than the at most 15
            // padding bytes writePadded appends with blockSize 8.
            Packet packet = new Packet(32768);
            PacketWriter writer = new PacketWriter(packet);
            // The loop checks the reader field's interrupt flag, which teardown sets.
            while (!VpnClient.this.reader.isInterrupted()) {
                try {
                    // leave room for the 14 byte data header in front of the payload
                    int count = this.tunStream.read(packet.buffer, 14, packet.buffer.length - 14 - 64);
                    if (count > 0) {
                        writer.reset();
                        // The 5 header bytes, the type byte and two ints fill exactly the 14 bytes
                        // reserved before the data. advance then moves past the bytes already
                        // read.
                        packet.writeByte((byte) 20);
                        packet.writeInt(1);
                        packet.writeInt(count);
                        packet.advance(count);
                        VpnClient.this.sendPacket(writer);
                    } else if (count == -1) {
                        break;
                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public interface ConnectedListener {
        void onConnected();
    }

    public interface TrafficListener {
        void onBytesSent(long count);

        void onBytesReceived(long count);
    }
}
