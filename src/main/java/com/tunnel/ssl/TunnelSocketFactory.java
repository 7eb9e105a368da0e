/*
 * Wraps a TLS socket factory from a context built with the platform defaults, and can override the
 * socket, host and port that callers pass in. Callers call setBaseSocket, setHost and setPort
 * first, and the createSocket overloads read those fields. With a base socket, the no-argument
 * createSocket returns an unconnected socket whose connect does nothing and whose output goes to
 * the base socket. The layered overload then puts TLS over the base socket. Three overloads record
 * the socket they return, and getSocket hands back that last one.
 */
package com.tunnel.ssl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/** Makes a tunnel's TLS sockets with the default key and trust managers and keeps the last one. */
public class TunnelSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;
    /**
     * Null until setBaseSocket is called, and it decides which branch the no-argument createSocket
     * takes.
     */
    private Socket baseSocket;
    private String host;
    /**
     * Zero means "not set": createSocket then uses the caller's port.
     */
    private int port;
    private Socket socket;

    public TunnelSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        this.factory = context.getSocketFactory();
    }

    /** TLS goes over this connected socket instead of a connection of its own. */
    public void setBaseSocket(Socket socket) {
        this.baseSocket = socket;
    }

    /** The peer name presented in place of the one asked for. */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Socket getSocket() {
        return this.socket;
    }

    private Socket keep(Socket socket) {
        this.socket = socket;
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Without a base socket this returns a plain unconnected socket from the wrapped factory
        // and records it.
        if (this.baseSocket == null) {
            return keep(this.factory.createSocket());
        }
        // HttpsURLConnection connects what it gets here and layers TLS over it; the base socket is connected already
        return new Socket() {
            @Override
            public void connect(SocketAddress endpoint, int timeout) {
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return TunnelSocketFactory.this.baseSocket.getOutputStream();
            }
        };
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Each argument is replaced only when its override is set: a non-null base socket, a
        // non-null host, or a non-zero port. For example, with only setHost("a") called, the
        // caller's socket and port are kept and the TLS peer name becomes "a".
        return keep(this.factory.createSocket(this.baseSocket != null ? this.baseSocket : socket,
                this.host != null ? this.host : host, this.port != 0 ? this.port : port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return keep(this.factory.createSocket(host, port));
    }

    /**
     * This overload and the two InetAddress ones do not record their socket, so getSocket does not
     * reflect them.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.factory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.factory.getSupportedCipherSuites();
    }
}
