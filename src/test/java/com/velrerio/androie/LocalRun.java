/*
 * Runs the service under Robolectric against a StubVpnServer on this machine and prints what
 * happens. It uses the test class's startService to wait for "connected", writes one packet into
 * the shadow tun and reads back what comes out. It then prints the byte counters, destroys the
 * service and waits for the worker before closing the stub.
 */
package com.velrerio.androie;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Not a test: the README's run of the service under Robolectric against StubVpnServer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LocalRun {
    @Test
    public void run() throws Exception {
        // Sends Android log output to the console so the session's status lines show up.
        ShadowLog.stream = System.out;
        StubVpnServer server = new StubVpnServer();
        ServiceController<TunnelVpnService> controller = TunnelVpnServiceTest.startService(server.settings());
        System.out.println("tun address " + ShadowTunBuilder.addresses + ", routes " + ShadowTunBuilder.routes);
        byte[] ip = {0x45, 0, 0, 20, 0, 0, 0, 0, 64, 17, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1};
        System.out.println("into the tun:  " + Arrays.toString(ip));
        ShadowTunBuilder.device.write(ByteBuffer.wrap(ip));
        ByteBuffer reply = ByteBuffer.allocate(64);
        // The 64-byte buffer's position after the read is how many bytes came out, which the print
        // below relies on.
        ShadowTunBuilder.device.read(reply);
        System.out.println("out of the tun: " + Arrays.toString(Arrays.copyOf(reply.array(), reply.position())));
        TunnelVpnService service = controller.get();
        System.out.println("bytes sent " + service.bytesSent + ", received " + service.bytesReceived);
        controller.destroy();
        // Waits up to 10 seconds for the session thread to end before the stub server is closed
        // under it.
        service.worker.join(10000);
        server.close();
    }
}
