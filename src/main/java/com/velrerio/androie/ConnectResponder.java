/*
 * Runs a small HTTP CONNECT proxy on a bound server socket. start marks it running and puts the
 * accept loop on its own thread. Each accepted client is served on a new thread: serve reads the
 * request head, opens the target for CONNECT, writes the status line, and then relays bytes both
 * ways. The relay uses one extra thread, and the serving thread handles the other direction. Any
 * failure of accept ends the loop and makes isRunning false.
 */
package com.velrerio.androie;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A local HTTP proxy: CONNECT host:port is answered by relaying bytes to that address. */
public class ConnectResponder implements Runnable {
    private final ServerSocket server;
    private final boolean daemon;
    private volatile boolean running;

    public ConnectResponder(String host, int port, boolean daemon) throws IOException {
        // The backlog is 50, and port 0 picks a free port, which getPort then reports.
        this.server = new ServerSocket(port, 50, InetAddress.getByName(host));
        this.daemon = daemon;
    }

    public void start() {
        this.running = true;
        spawn(this);
    }

    public boolean isRunning() {
        return this.running;
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    private void spawn(Runnable task) {
        Thread thread = new Thread(task);
        // The daemon flag applies to every thread started here: the accept loop, each client's
        // thread and each relay thread.
        thread.setDaemon(this.daemon);
        thread.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = this.server.accept();
                spawn(() -> serve(client));
            }
        } catch (IOException e) {
            // The loop ends only through an exception from accept.
            this.running = false;
        }
    }

    private void serve(Socket client) {
        try {
            // readHead consumes the head exactly up to its blank line, so bytes the client sent
            // after it in the same write stay in the stream for the relay.
            String[] request = TunnelConnection.readHead(client.getInputStream()).split(" ");
            String status = "405 Method Not Allowed";
            Socket target = null;
            if (request[0].equals("CONNECT") && request.length > 1) {
                int colon = request[1].lastIndexOf(':');
                try {
                    target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
                    status = "200 Connection established";
                } catch (IOException | RuntimeException e) {
                    status = "502 Bad Gateway";
                }
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes());
            // Any request other than a successful CONNECT gets its status line and is then closed.
            if (target == null) {
                client.close();
                return;
            }
            Socket server = target;
            // One thread copies from the target to the client while this thread copies from the
            // client to the target.
            spawn(() -> relay(server, client));
            relay(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    // copies until either side closes, then closes both
    private static void relay(Socket from, Socket to) {
        try {
            // transferTo copies until the source stream ends. Closing both sockets in finally
            // makes the relay in the other direction fail and close too.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
