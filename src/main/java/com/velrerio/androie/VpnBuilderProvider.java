/*
 * Lets a caller get a new VpnService.Builder through an interface; TunnelVpnService implements it
 * by constructing one.
 */
package com.velrerio.androie;

import android.net.VpnService;

public interface VpnBuilderProvider {
    VpnService.Builder createBuilder();
}
