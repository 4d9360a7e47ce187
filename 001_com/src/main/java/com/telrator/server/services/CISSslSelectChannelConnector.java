package com.telrator.server.services;

import com.telrator.server.wsapi.WsapiConstants;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.mortbay.io.EndPoint;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.SslHttpChannelEndPoint;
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
     * Jetty 6 reads the client's certificates through SSLSession.getPeerCertificateChain, which
     * Java 15 and later no longer serve: the request gets them from getPeerCertificates.
     */
    @Override
    public void customize(EndPoint endpoint, Request request) throws IOException
    {
        super.customize(endpoint, request);
        setCertificates(((SslHttpChannelEndPoint) endpoint).getSSLEngine().getSession(), request);
    }

    /** The session's client certificates as the request's attribute; none where the client showed none. */
    static void setCertificates(SSLSession session, Request request)
    {
        try {
            Certificate[] certs = session.getPeerCertificates();
            request.setAttribute(WsapiConstants.X509_CERTIFICATE_ATTRIBUTE, Arrays.copyOf(certs, certs.length, X509Certificate[].class));
        } catch (SSLPeerUnverifiedException e) {
            // the client showed no certificate
        }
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
