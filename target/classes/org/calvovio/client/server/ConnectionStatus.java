package org.calvovio.client.server;

public interface ConnectionStatus {
    /**
     * Reports whether the client is online. The server receives it through setConnectionStatus.
     */
    public boolean isOnline();
}
