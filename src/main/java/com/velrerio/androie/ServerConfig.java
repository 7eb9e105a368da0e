/*
 * Carries all the settings as one JSON text, which each consumer parses for the keys it needs.
 */
package com.velrerio.androie;

public class ServerConfig {
    public String configJson;
}
