package org.calvovio.client.server;

public interface JSONServer
{
    void setConnectionStatus(ConnectionStatus status);

    public String getHostURL();

    /**
     * An implementation may alter the URL before storing it, so getHostURL need not return it
     * unchanged.
     */
    public void setHostURL(String url);
}
