package com.telrator.server.services;

import javax.net.ssl.SSLContext;

import org.mortbay.jetty.security.SslSelectChannelConnector;

/**
 * The NIO HTTPS connector, which also gives out the SSL context it serves with.
 */
public class CISSslSelectChannelConnector extends SslSelectChannelConnector
{
    private SSLContext sslContext;

    @Override
    protected SSLContext createSSLContext() throws Exception
    {
        sslContext = super.createSSLContext();
        return sslContext;
    }

    /**
     * The context the connector serves with; before the connector starts, one made from the
     * current key and trust store settings.
     */
    public synchronized SSLContext getSslContext()
    {
        if (sslContext == null) {
            try {
                createSSLContext();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create the SSL context", e);
            }
        }
        return sslContext;
    }
}
