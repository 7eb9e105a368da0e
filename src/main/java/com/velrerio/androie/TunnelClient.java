/*
 * Asks the load balancer for a server host once and caches the trimmed answer in host until
 * clearCache empties it. The next call after that asks again. close can disconnect a request in
 * flight from another thread, because the open connection is held in a volatile field only while
 * it is being read.
 */
package com.velrerio.androie;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The load-balancer client: the balancer at the config's balancer_url answers the server host to use. */
public class TunnelClient {
    /**
     * Package-private and volatile so that other threads, including tests, can set or watch it
     * directly.
     */
    volatile String host;
    private volatile HttpURLConnection request;

    /**
     * synchronized, so concurrent callers on a cache miss make a single request and then share its
     * answer.
     */
    public synchronized String getServerHost(ServerConfig config) throws IOException, JSONException {
        if (this.host == null) {
            this.request = (HttpURLConnection) new URL(new JSONObject(config.configJson).getString("balancer_url")).openConnection();
            try (InputStream in = this.request.getInputStream()) {
                this.host = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            } finally {
                this.request.disconnect();
                // Cleared right after use, so close only affects a request that is still running.
                this.request = null;
            }
        }
        return this.host;
    }

    public void clearCache() {
        this.host = null;
    }

    public void close() {
        // Copied to a local first, because the field may be set to null between the check and the
        // disconnect.
        HttpURLConnection open = this.request;
        if (open != null) {
            open.disconnect();
        }
    }
}
