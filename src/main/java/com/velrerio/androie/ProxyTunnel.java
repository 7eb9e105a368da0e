/*
 * Opens the TLS connection a tunnel runs over, using one of three routes: an HTTP CONNECT proxy,
 * HttpsURLConnection (optionally through a local HTTP proxy listener started once for the class),
 * or a plain TLS socket. connect picks the route from the flags and host fields and layers
 * TunnelSocketFactory over any raw socket. It then stores the resulting socket for
 * getTunnelSocket. setConnectTarget must be called before connect to take the CONNECT route, and
 * closeAll releases whichever pieces were opened.
 */
package com.velrerio.androie;

import android.os.Build;

import com.tunnel.ssl.TunnelSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ProxyTunnel {
    private static ConnectResponder responder;
    private StatusListener callback;
    private SocketProtector protector;
    HttpsURLConnection connection;
    String remoteHost;
    int remotePort;
    private String serverHost;
    private int serverPort;
    boolean useHttpProxy = false;
    boolean useHttps = false;
    private String connectHost;
    private int connectPort;
    Socket socket;
    private Socket tunnelSocket;
    String targetHost;
    int targetPort;
    private boolean useConnectTunnel = false;

    static {
        // The local responder listens on an ephemeral loopback port, and any startup failure is
        // ignored. connectHttps routes through it only while isRunning is true.
        try {
            responder = new ConnectResponder("127.0.0.1", 0, true);
            responder.start();
        } catch (Exception e) {
        }
    }

    /**
     * All three host/port pairs start as the server, so without setConnectTarget the connection
     * goes straight to it.
     */
    public ProxyTunnel(String serverHost, int serverPort) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.connectHost = serverHost;
        this.connectPort = serverPort;
        this.remoteHost = serverHost;
        this.remotePort = serverPort;
    }

    private void connectHttps(String host, int port, SSLSocketFactory sslSocketFactory) throws IOException {
        URL targetUrl = new URL("https", host, port, "/");
        if (this.useHttpProxy && responder.isRunning()) {
            this.connection = (HttpsURLConnection) targetUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", responder.getPort())));
        } else {
            this.connection = (HttpsURLConnection) targetUrl.openConnection();
        }
        this.connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        // The tunnel's socket factory is set before connect so that the factory builds the TLS
        // connection.
        this.connection.setSSLSocketFactory(sslSocketFactory);
        this.connection.connect();
    }

    // checks the certificate against the host name, as HttpsURLConnection does
    private static void startHandshake(Socket socket) throws IOException {
        SSLSocket sslSocket = (SSLSocket) socket;
        // Endpoint identification is set only on API 24 (N) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
        }
        sslSocket.startHandshake();
    }

    public Socket getTunnelSocket() {
        return this.tunnelSocket;
    }

    public void connect(int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        TunnelSocketFactory sf = new TunnelSocketFactory();
        if (this.useConnectTunnel) {

            // The socket comes from a SocketChannel and is handed to the protector while it is
            // still unconnected.
            this.socket = SocketChannel.open().socket();

            if (this.protector != null) {
                this.protector.protect(this.socket);
            }
            // The CONNECT request names the final server, while the TCP connection goes to
            // connectHost:connectPort, the proxy.
            String connectRequest = String.format("CONNECT %s:%s HTTP/1.1\r\nHost: %s\r\n\r\n", this.serverHost, this.serverPort, this.serverHost);
            this.socket.connect(new InetSocketAddress(this.connectHost, this.connectPort), timeout);
            this.socket.getOutputStream().write(connectRequest.getBytes());
            // checkHttpResponse reads the proxy's reply from the stream before TLS begins on the
            // same socket.
            TunnelConnection.checkHttpResponse(this.socket.getInputStream());

            this.socket.setSoTimeout(5000);
            sf.setBaseSocket(this.socket);
            if (this.useHttps) {
                // With the local proxy the URL targets targetHost/targetPort, otherwise the server
                // itself. Both go through connectHttps with the tunnel factory.
                if (this.useHttpProxy) {
                    connectHttps(this.targetHost, this.targetPort, sf);
                } else {
                    connectHttps(this.serverHost, this.serverPort, sf);
                }
            } else {
                // serverHost is passed as the TLS peer name, so the handshake checks the server's
                // name rather than the proxy's. autoClose true ties the raw socket's lifetime to
                // the TLS socket.
                startHandshake(sf.createSocket(this.socket, this.serverHost, this.serverPort, true));
            }
        } else if (this.useHttps) {
            if (this.useHttpProxy) {
                // Without a CONNECT tunnel, the factory is pointed at connectHost/connectPort
                // while the URL names the target.
                sf.setHost(this.connectHost);
                sf.setPort(this.connectPort);
                connectHttps(this.targetHost, this.targetPort, sf);
            } else {
                connectHttps(this.connectHost, this.connectPort, sf);
            }
        } else {
            startHandshake(sf.createSocket(this.connectHost, this.connectPort));
        }
        // Every route ends by taking the socket from the factory.
        this.tunnelSocket = sf.getSocket();
    }

    public void setCallback(StatusListener cb) {
        this.callback = cb;
    }

    public void setProtector(SocketProtector p) {
        this.protector = p;
    }

    public void setConnectTarget(String host, int port) {
        this.useConnectTunnel = true;
        this.connectHost = host;
        this.connectPort = port;
    }

    /**
     * Each close is attempted separately, so a null or already closed member doesn't stop the
     * others.
     */
    void closeAll() {
        try {
            this.connection.disconnect();
        } catch (Exception e) {
        }
        try {
            this.tunnelSocket.close();
        } catch (Exception e) {
        }
        try {
            this.socket.close();
        } catch (Exception e) {
        }
    }
}
