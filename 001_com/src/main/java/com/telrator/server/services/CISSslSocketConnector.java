/*
 * Builds the blocking HTTPS connector's SSL context from the key and trust store settings and
 * keeps it, so the same context both creates the server sockets and is handed out by
 * getSslContext. The password setters also keep copies, which createSslContext reads. Each request
 * also gets the client's certificates copied from its SSL session.
 */
package com.telrator.server.services;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.mortbay.io.EndPoint;
import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.SslSocketConnector;

/**
 * The blocking HTTPS connector, which builds its server sockets from an SSL context that it
 * also gives out.
 */
public class CISSslSocketConnector extends SslSocketConnector
{
    /**
     * Copies of the values given to the password setters, read by createSslContext; each stays
     * null until its setter is called.
     */
    private String password;
    private String keyPassword;
    private String trustPassword;
    private SSLContext sslContext;

    @Override
    public void setPassword(String password)
    {
        super.setPassword(password);
        this.password = password;
    }

    @Override
    public void setKeyPassword(String password)
    {
        super.setKeyPassword(password);
        this.keyPassword = password;
    }

    @Override
    public void setTrustPassword(String password)
    {
        super.setTrustPassword(password);
        this.trustPassword = password;
    }

    @Override
    protected SSLServerSocketFactory createFactory() throws Exception
    {
        // Stored so that getSslContext returns the very context the sockets are served with.
        sslContext = createSslContext();
        return sslContext.getServerSocketFactory();
    }

    /** The client's certificates as CISSslSelectChannelConnector gives them, where Jetty 6 finds none on Java 17. */
    @Override
    public void customize(EndPoint endpoint, Request request) throws IOException
    {
        super.customize(endpoint, request);
        // Relies on the endpoint being a SocketEndPoint whose transport is an SSLSocket, as this
        // connector's endpoints are.
        CISSslSelectChannelConnector.setCertificates(((SSLSocket) ((SocketEndPoint) endpoint).getTransport()).getSession(), request);
    }

    /**
     * The context the connector serves with; before the connector starts, one made from the
     * current key and trust store settings.
     */
    public synchronized SSLContext getSslContext()
    {
        // Lazily created only when the connector has not built its context yet; later calls return
        // the same one.
        if (sslContext == null) {
            try {
                sslContext = createSslContext();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create the SSL context", e);
            }
        }
        return sslContext;
    }

    private SSLContext createSslContext() throws Exception
    {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(getSslKeyManagerFactoryAlgorithm());
        KeyStore keyStore = load(getKeystore(), getKeystoreType(), password);
        // The key password falls back to the key store password when unset.
        String key = keyPassword != null ? keyPassword : password;
        keyManagerFactory.init(keyStore, key == null ? null : key.toCharArray());

        // the key store doubles as trust store when none is set
        String truststore = getTruststore() != null ? getTruststore() : getKeystore();
        // The trust store type follows the same choice as the trust store file, so a missing trust
        // store uses the key store's type too.
        String truststoreType = getTruststore() != null ? getTruststoreType() : getKeystoreType();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(getSslTrustManagerFactoryAlgorithm());
        // The trust password falls back to the key store password; with a missing trust store, the
        // key store is loaded again as the trust store.
        trustManagerFactory.init(load(truststore, truststoreType, trustPassword != null ? trustPassword : password));

        // Uses the named JCE provider only when one is set.
        SSLContext context = getProvider() == null ? SSLContext.getInstance(getProtocol())
            : SSLContext.getInstance(getProtocol(), getProvider());
        // A null SecureRandom lets SSLContext.init pick its default source.
        SecureRandom random = getSecureRandomAlgorithm() == null ? null : SecureRandom.getInstance(getSecureRandomAlgorithm());
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), random);
        return context;
    }

    private static KeyStore load(String file, String type, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance(type);
        // A null file passes a null stream, which KeyStore.load treats as creating an empty store.
        InputStream in = file == null ? null : new FileInputStream(file);
        try {
            store.load(in, password == null ? null : password.toCharArray());
        } finally {
            // The stream is closed even when loading fails.
            if (in != null) {
                in.close();
            }
        }
        return store;
    }
}
