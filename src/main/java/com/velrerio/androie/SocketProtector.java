/*
 * Hook that ProxyTunnel hands each outgoing socket to, returning a boolean.
 */
package com.velrerio.androie;

import java.net.Socket;

public interface SocketProtector {
    boolean protect(Socket socket);
}
