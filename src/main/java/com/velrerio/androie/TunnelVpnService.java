/*
 * Starts a VpnClient session on a worker thread, using the settings in res/raw/settings.json with
 * the top-level keys from the intent's "settings" JSON laid over them. The service passes itself
 * to the client as protector, builder provider, status listener, connected listener and traffic
 * listener. The callbacks write log lines under TAG and add to the byte counters. onDestroy asks
 * the client to disconnect, and the worker logs "session ended" once connect returns or throws.
 */
package com.velrerio.androie;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts a VpnClient with the settings in res/raw/settings.json, which the start intent's "settings" JSON may override. */
public class TunnelVpnService extends VpnService implements SocketProtector, VpnBuilderProvider, StatusListener,
        VpnClient.ConnectedListener, VpnClient.TrafficListener {
    /**
     * Tests look up log messages under this tag, such as "connected" or "status: …".
     */
    static final String TAG = "TunnelVpnService";
    VpnClient client;
    Thread worker;
    /**
     * Volatile because the traffic callbacks write these counters while other threads read them.
     */
    volatile long bytesSent;
    volatile long bytesReceived;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServerConfig config = new ServerConfig();
        try (InputStream in = getResources().openRawResource(R.raw.settings)) {
            JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The intent may be null, and then no overrides are applied.
            String extra = intent == null ? null : intent.getStringExtra("settings");
            JSONObject overrides = new JSONObject(extra == null ? "{}" : extra);
            for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each override key replaces the shipped value whole; nested objects are not
                // merged.
                settings.put(key, overrides.get(key));
            }
            config.configJson = settings.toString();
        } catch (IOException | JSONException e) {
            // Settings that cannot be read or parsed make the start fail instead of running
            // without a config.
            throw new IllegalStateException("bad settings", e);
        }
        // The balancer is static on VpnClient, so each start replaces the one all clients share.
        VpnClient.setBalancer(new TunnelClient(), true);
        this.client = new VpnClient();
        this.client.setProtector(this);
        this.client.setBuilderProvider(this);
        this.client.setStatusListener(this);
        this.client.setConnectedListener(this);
        this.client.setTrafficListener(this);
        this.worker = new Thread(() -> {
            try {
                // connect blocks for the whole session; when it returns or throws, the thread logs
                // and ends.
                this.client.connect(config);
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
            }
            Log.i(TAG, "session ended");
        });
        this.worker.start();
        // The system will not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (this.client != null) {
            this.client.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public Builder createBuilder() {
        // Gives a new VpnService.Builder on each call.
        return new Builder();
    }

    @Override
    public void onStatusChanged(String status) {
        Log.i(TAG, "status: " + status);
    }

    @Override
    public void onStatusError(String error) {
        Log.w(TAG, "error: " + error);
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "connected");
    }

    @Override
    public void onBytesSent(long count) {
        this.bytesSent += count;
        Log.d(TAG, "sent " + count + " bytes");
    }

    @Override
    public void onBytesReceived(long count) {
        this.bytesReceived += count;
        Log.d(TAG, "received " + count + " bytes");
    }
}
