/*
 * Stand-in for the tun device, which Robolectric lacks: establish() hands VpnClient one end of a connected
 * socket pair as the tun and keeps the other end in device, where a run writes IP packets as the
 * device would and reads what VpnClient writes to the tun. It also keeps what was set up on the builder.
 */
package com.velrerio.androie;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static volatile SocketChannel device;
    public static volatile VpnConfig config;
    public static volatile List<LinkAddress> addresses;
    public static volatile List<RouteInfo> routes;
    @RealObject
    private VpnService.Builder builder;

    // the real ones parse with Android's InetAddress.parseNumericAddress, which the JVM lacks
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return this.builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return this.builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return this.builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        config = ReflectionHelpers.getField(this.builder, "mConfig");
        addresses = ReflectionHelpers.getField(this.builder, "mAddresses");
        routes = this.builder.routes();
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel tun = SocketChannel.open(server.getLocalAddress());
            device = server.accept();
            FileDescriptor fd = ReflectionHelpers.getField(tun, "fd");
            return new ParcelFileDescriptor(fd) {
                @Override
                public void close() throws IOException {
                    tun.shutdownInput(); // as closing a tun does, this ends a read blocked on it
                    super.close();
                }
            };
        }
    }
}
