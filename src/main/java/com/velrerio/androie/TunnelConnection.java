/*
 * Builds a ProxyTunnel from the config's JSON keys, connects it with a 15-second timeout, and
 * exposes the socket it produced. getSocket and the stream getters depend on connect having run
 * first; before that the socket is null. The static helpers read HTTP heads one byte at a time, so
 * the stream is left at the first byte after the head. ConnectResponder uses the same helpers.
 */
package com.velrerio.androie;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/** The connection VpnClient talks over: a ProxyTunnel set up from the config. */
public class TunnelConnection {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private final ProxyTunnel tunnel;
    private Socket socket;

    public TunnelConnection(ServerConfig config, SocketProtector protector) throws JSONException {
        JSONObject json = new JSONObject(config.configJson);
        int port = json.getInt("server_port");
        this.tunnel = new ProxyTunnel(json.getString("server_host"), port);
        this.tunnel.setProtector(protector);
        // optString gives "" for a missing key, so an absent flag reads as false; only the exact
        // string "true" turns it on.
        this.tunnel.useHttps = json.optString("vpn_use_https").equals("true");
        this.tunnel.useHttpProxy = json.optString("vpn_use_local_proxy").equals("true");
        this.tunnel.targetHost = json.optString("mill_origin_host");
        // The target port is always the same as server_port.
        this.tunnel.targetPort = port;
        // An HTTP proxy is set only when http_proxy_host is non-empty, and then http_proxy_port
        // must be present or getInt throws JSONException.
        if (!json.optString("http_proxy_host").isEmpty()) {
            this.tunnel.setConnectTarget(json.getString("http_proxy_host"), json.getInt("http_proxy_port"));
        }
    }

    public void setListener(StatusListener listener) {
        this.tunnel.setCallback(listener);
    }

    public void connect() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        this.tunnel.connect(CONNECT_TIMEOUT_MS);
        // The socket is taken only after connect returns.
        this.socket = this.tunnel.getTunnelSocket();
    }

    public Socket getSocket() {
        return this.socket;
    }

    public InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    public void closeAll() {
        this.tunnel.closeAll();
    }

    /** Reads an HTTP proxy's reply up to the blank line; anything but a 2xx is an IOException. */
    public static void checkHttpResponse(InputStream in) throws IOException {
        String status = readHead(in);
        // Accepts "HTTP/1.1 200 OK" or a bare "HTTP/1.0 204", and rejects "HTTP/1.1 407 Proxy
        // Authentication Required".
        if (!status.matches("HTTP/\\S+ 2\\d\\d( .*)?")) {
            throw new IOException("Proxy refused: " + status);
        }
    }

    /** Reads an HTTP head up to the blank line and gives back its first line. */
    static String readHead(InputStream in) throws IOException {
        String first = readLine(in);
        // Header lines after the first are read and discarded until the empty line that ends the
        // head.
        for (String line = first; !line.isEmpty(); line = readLine(in)) {
        }
        return first;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte with no buffering, so nothing past the newline is consumed. A CR is
        // dropped, so both CRLF and LF end a line, and each byte becomes one char.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("Connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
