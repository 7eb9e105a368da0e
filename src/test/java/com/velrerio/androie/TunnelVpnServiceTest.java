package com.velrerio.androie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.IpPrefix;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TunnelVpnServiceTest {
    private StubVpnServer server;
    private ServiceController<TunnelVpnService> controller;

    @Before
    public void setUp() throws Exception {
        this.server = new StubVpnServer();
    }

    @After
    public void tearDown() throws Exception {
        this.controller.destroy();
        this.server.close();
    }

    private TunnelVpnService start(JSONObject settings) throws Exception {
        ShadowLog.clear();
        Intent intent = new Intent().putExtra("settings", settings.toString());
        this.controller = Robolectric.buildService(TunnelVpnService.class, intent).create().startCommand(0, 1);
        await(() -> logged("connected"));
        return this.controller.get();
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag(TunnelVpnService.TAG).stream().anyMatch(log -> log.msg.equals(message));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 200);
            Thread.sleep(100);
        }
    }

    private byte[] nextOfType(int type) throws InterruptedException {
        for (byte[] data; (data = this.server.received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (data[0] == type) {
                return data;
            }
        }
        throw new AssertionError("no frame of type " + type);
    }

    private static void assertEnded(TunnelVpnService service) throws InterruptedException {
        service.worker.join(10000);
        assertFalse(service.worker.isAlive());
    }

    @Test
    public void connectSetsUpTheTun() throws Exception {
        start(this.server.settings());
        assertEquals(3, this.server.received.take()[0]);
        assertEquals("10.8.0.2/24", ShadowTunBuilder.addresses.get(0).toString());
        assertEquals(Arrays.asList(new IpPrefix("10.8.0.2/32"), new IpPrefix("10.8.0.1/32"), new IpPrefix("0.0.0.0/0")),
                ShadowTunBuilder.routes.stream().map(route -> route.getDestination()).collect(java.util.stream.Collectors.toList()));
        assertEquals(1400, ShadowTunBuilder.config.mtu);
        assertEquals(Arrays.asList("8.8.8.8"), ShadowTunBuilder.config.dnsServers);
    }
}
