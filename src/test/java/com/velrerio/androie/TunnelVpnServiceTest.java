/*
 * Robolectric tests that run TunnelVpnService against a StubVpnServer. The shadow tun builder
 * records the address, routes, MTU, DNS and device the client set up. The tests follow the session
 * through log messages under the service's tag, through the frames the stub receives (the first
 * byte of each is its type), and through the worker thread ending. The static helpers are shared
 * with LocalRun.
 */
package com.velrerio.androie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TunnelVpnServiceTest {
    /**
     * A new stub for each test, closed in tearDown after the service is destroyed.
     */
    private StubVpnServer server;
    private ServiceController<TunnelVpnService> controller;

    @Before
    public void setUp() throws Exception {
        this.server = new StubVpnServer();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the controller started last; tests that start several services destroy the
        // earlier ones themselves.
        this.controller.destroy();
        this.server.close();
    }

    private TunnelVpnService start(JSONObject settings) throws Exception {
        this.controller = startService(settings);
        return this.controller.get();
    }

    /** Starts the service with these settings over the shipped ones and waits until it is connected. */
    static ServiceController<TunnelVpnService> startService(JSONObject settings) throws Exception {
        ServiceController<TunnelVpnService> controller = launch(settings);
        // The service logs "connected" from onConnected, so once it appears the session is up.
        await(() -> logged("connected"));
        return controller;
    }

    /** Starts the service with these settings over the shipped ones. */
    static ServiceController<TunnelVpnService> launch(JSONObject settings) {
        // Clearing the log keeps messages from an earlier session in the same test from satisfying
        // later waits.
        ShadowLog.clear();
        Intent intent = new Intent().putExtra("settings", settings.toString());
        // startCommand(0, 1) runs onStartCommand, which starts the worker thread and returns
        // without waiting for it.
        return Robolectric.buildService(TunnelVpnService.class, intent).create().startCommand(0, 1);
    }

    static boolean logged(String message) {
        // Matches whole messages, such as "connected" or "status: Connection timed out".
        return ShadowLog.getLogsForTag(TunnelVpnService.TAG).stream().anyMatch(log -> log.msg.equals(message));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            // 450 tries of 100 ms give a limit of about 45 seconds.
            assertTrue("timed out", tries < 450);
            Thread.sleep(100);
        }
    }

    private byte[] nextOfType(int type) throws InterruptedException {
        // Each poll waits up to 10 seconds; frames of other types are taken off the queue and
        // dropped.
        for (byte[] data; (data = this.server.received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (data[0] == type) {
                return data;
            }
        }
        throw new AssertionError("no frame of type " + type);
    }

    private static void assertEnded(TunnelVpnService service) throws InterruptedException {
        // Waits up to 10 seconds for the session thread, then requires that it has finished.
        service.worker.join(10000);
        assertFalse(service.worker.isAlive());
    }

    @Test
    public void connectSetsUpTheTun() throws Exception {
        start(this.server.settings());
        // The first frame the stub receives must be of type 3.
        assertEquals(3, this.server.received.take()[0]);
        assertEquals("10.8.0.2/24", ShadowTunBuilder.addresses.get(0).toString());
        assertEquals("[10.8.0.2/32, 10.8.0.1/32, 0.0.0.0/0]",
                ShadowTunBuilder.routes.stream().map(route -> route.getDestination()).collect(Collectors.toList()).toString());
        assertEquals(1400, ShadowTunBuilder.config.mtu);
        assertEquals(Arrays.asList("8.8.8.8"), ShadowTunBuilder.config.dnsServers);
    }

    @Test
    public void packetsGoBothWaysThroughTheTun() throws Exception {
        // Runs once with compression and once without, destroying each service before the next
        // start.
        for (String compression : new String[] {"true", "false"}) {
            TunnelVpnService service = start(this.server.settings().put("vpn_compression", compression));
            // A 28-byte packet with byte 0 set to 0x45, byte 15 set to 2 and byte 19 set to 9. The
            // reply must come back with bytes 15 and 19 swapped.
            byte[] ip = new byte[28];
            ip[0] = 0x45;
            ip[15] = 2;
            ip[19] = 9;
            ShadowTunBuilder.device.write(ByteBuffer.wrap(ip));
            // The packet must arrive inside a type-20 frame, starting at the frame's byte 9.
            assertArrayEquals(ip, Arrays.copyOfRange(nextOfType(20), 9, 9 + ip.length));
            ByteBuffer reply = ByteBuffer.allocate(64);
            ShadowTunBuilder.device.read(reply);
            assertEquals(ip.length, reply.position());
            assertEquals(9, reply.get(15));
            assertEquals(2, reply.get(19));
            // Both counters must exceed the 28 bytes of the packet.
            assertTrue(service.bytesSent > ip.length && service.bytesReceived > ip.length);
            this.controller.destroy();
        }
    }

    @Test
    public void keepalivesAnswerAndTimeOut() throws Exception {
        TunnelVpnService service = start(this.server.settings());
        // A type-24 frame from the stub must be answered with type 25.
        this.server.send(24, new byte[0]);
        nextOfType(25);
        // With the stub silent and the queue cleared, the client must send exactly six type-24
        // frames before it reports the timeout and ends.
        this.server.silent = true;
        this.server.received.clear();
        await(() -> logged("status: Connection timed out"));
        assertEquals(6, this.server.received.stream().filter(data -> data[0] == 24).count());
        assertEnded(service);
    }

    @Test
    public void serverErrorAndBusyReachTheListener() throws Exception {
        TunnelVpnService service = start(this.server.settings());
        // A type-14 frame's text must reach onStatusError unchanged.
        this.server.send(14, "maintenance".getBytes());
        await(() -> logged("error: maintenance"));
        // Reads the private static balancer that onStartCommand installed.
        TunnelClient balancer = ReflectionHelpers.getStaticField(VpnClient.class, "balancer");
        for (int busy = 0; busy < 4; busy++) {
            // Setting the host before each type-16 frame shows that every such frame clears the
            // cache. After four of them the busy error is reported and the session ends.
            balancer.host = "cached";
            this.server.send(16, new byte[0]);
            await(() -> balancer.host == null);
        }
        await(() -> logged("error: Server Busy. Try again later."));
        assertEnded(service);
    }

    @Test
    public void serverClosedEndsWhenTheServerDrops() throws Exception {
        TunnelVpnService service = start(this.server.settings());
        this.server.send(15, new byte[0]);
        // After a type-15 frame the client sets serverClosed but keeps running until the stub
        // drops the connection.
        await(() -> service.client.serverClosed);
        assertTrue(service.worker.isAlive());
        this.server.drop();
        assertEnded(service);
    }

    @Test
    public void corruptFrameEndsTheSession() throws Exception {
        TunnelVpnService service = start(this.server.settings());
        // These raw bytes are written without the stub's usual framing, and they must end the
        // session.
        this.server.sendRaw(new byte[] {0, 0, 0, 1, 0, 0, 0, 0});
        assertEnded(service);
    }

    @Test
    public void stoppingClosesTunnelAndTun() throws Exception {
        TunnelVpnService service = start(this.server.settings());
        this.controller.destroy();
        assertEnded(service);
        // Destroying the service must close the tunnel socket and make the tun device report end
        // of stream.
        assertTrue(service.client.connection.getSocket().isClosed());
        assertEquals(-1, ShadowTunBuilder.device.read(ByteBuffer.allocate(8)));
    }

    @Test
    public void certificateForAnotherHostIsRefused() throws Exception {
        // With the stub's host set to "localhost", both plain TLS and HTTPS must fail to connect:
        // "connect failed" is logged and "connected" never is.
        this.server.host = "localhost";
        for (String https : new String[] {"false", "true"}) {
            this.controller = launch(this.server.settings().put("vpn_use_https", https));
            assertEnded(this.controller.get());
            assertTrue(logged("connect failed"));
            assertFalse(logged("connected"));
        }
    }

    @Test
    public void connectsThroughLocalProxyAndHttpProxyWithTlsOrHttps() throws Exception {
        // ConnectResponder serves as the HTTP proxy. The first start uses the local-proxy flag
        // with HTTPS; the next two go through http_proxy_host without and then with HTTPS. Each
        // start passes only if "connected" is logged.
        ConnectResponder proxy = new ConnectResponder("127.0.0.1", 0, true);
        proxy.start();
        start(this.server.settings().put("vpn_use_https", "true").put("vpn_use_local_proxy", "true"));
        this.controller.destroy();
        JSONObject viaProxy = this.server.settings().put("http_proxy_host", "localhost").put("http_proxy_port", proxy.getPort());
        start(viaProxy);
        this.controller.destroy();
        // put changes viaProxy itself, so this start keeps the proxy settings and adds HTTPS.
        start(viaProxy.put("vpn_use_https", "true"));
    }
}
