/*
 * Receives the status and error text reported during a session; TunnelVpnService logs both.
 */
package com.velrerio.androie;

public interface StatusListener {
    void onStatusChanged(String status);

    void onStatusError(String error);
}
