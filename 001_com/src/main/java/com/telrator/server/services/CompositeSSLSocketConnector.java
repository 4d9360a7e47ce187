package com.telrator.server.services;

import javax.net.ssl.SSLContext;

import org.mortbay.jetty.Server;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.thread.ThreadPool;

/**
 * This class implements CISSslSelectChannelConnector or CISSslSocketConnector (depending on which one was 
 * specified) and passes all of the calls to it.
 * 
 */
public class CompositeSSLSocketConnector 
{
    /**
     * Exactly one of these two fields is set, by the constructor, and the other stays null. Every
     * method must branch on useBIOConnector before touching either one.
     */
    private CISSslSocketConnector httpsBIOConnector;
    private CISSslSelectChannelConnector httpsNIOConnector;
    /**
     * The constructor always overwrites this default. No shown method changes it afterwards, so
     * the branch in each method keeps pointing at the connector that exists.
     */
    private boolean useBIOConnector = false;

    /**
     * Contructor. InSecureConnector is specified to decide what kind of connector to create.
     * 
     * @param inSecureConnector - whether to use the BIO connector. True means BIO, false means NIO. 
     */
    public CompositeSSLSocketConnector(boolean inSecureConnector)
    {
        useBIOConnector = inSecureConnector;
        // True selects the blocking socket connector (BIO) and false the select-channel one (NIO),
        // whatever the parameter name suggests.
        if (inSecureConnector)
            httpsBIOConnector = new CISSslSocketConnector();
        else
            httpsNIOConnector = new CISSslSelectChannelConnector();
    }

    /**
     * Set the port.
     * 
     * @param port - Port to connect to.
     */
    public void setPort(int port)
    {
        if (useBIOConnector)
            httpsBIOConnector.setPort(port);
        else
            httpsNIOConnector.setPort(port);
    }

    /**
     * Set the thread pool.
     * 
     * @param pool - Thread pool to use.
     */
    public void setThreadPool(QueuedThreadPool pool)
    {
        if (useBIOConnector)
            httpsBIOConnector.setThreadPool(pool);
        else
            httpsNIOConnector.setThreadPool(pool);
    }

    /**
     * Get the number of busy threads in the connector's thread pool.
     * 
     * @return - The number of active threads, or 0 if the connector has not started.
     */
    public int getActiveCount()
    {
        // A connector that has not started reports 0 busy threads without reading its thread pool.
        if (!isStarted())
            return 0;
        ThreadPool pool = useBIOConnector ? httpsBIOConnector.getThreadPool() : httpsNIOConnector.getThreadPool();
        // Busy threads are total threads minus idle ones. For example, a pool of 10 threads with 7
        // idle gives 3.
        return pool.getThreads() - pool.getIdleThreads();
    }

    /**
     * Set the low resource max idle time.
     * 
     * @param i - Low resource max idle time.
     */
    public void setLowResourceMaxIdleTime(int i)
    {
        if (useBIOConnector)
            httpsBIOConnector.setLowResourceMaxIdleTime(i);
        else
            httpsNIOConnector.setLowResourceMaxIdleTime(i);
    }

    /**
     * Set the accept queue size.
     * 
     * @param i - Accept queue size.
     */
    public void setAcceptQueueSize(int i)
    {
        if (useBIOConnector)
            httpsBIOConnector.setAcceptQueueSize(i);
        else
            httpsNIOConnector.setAcceptQueueSize(i);
    }

    /**
     * Set the confidential port.
     * 
     * @param i - Confidential port.
     */
    public void setConfidentialPort(int i)
    {
        if (useBIOConnector)
            httpsBIOConnector.setConfidentialPort(i);
        else
            httpsNIOConnector.setConfidentialPort(i);
    }

    /**
     * Set the integral port.
     * 
     * @param i - Integral port.
     */
    public void setIntegralPort(int i)
    {
        if (useBIOConnector)
            httpsBIOConnector.setIntegralPort(i);
        else
            httpsNIOConnector.setIntegralPort(i);
    }

    /**
     * Set SSL protocol to be used (or null).
     * 
     * @param protocol - Protocol to be used.
     */
    public void setProtocol(String protocol)
    {
        // The value is passed through unchanged, null included, to whichever connector was
        // created.
        if (useBIOConnector)
            httpsBIOConnector.setProtocol(protocol);
        else
            httpsNIOConnector.setProtocol(protocol);
    }

    /**
     * Set excluded cipher suites.
     * 
     * @param excludeCipherSuites - Excluded cipher suites.
     */
    public void setExcludeCipherSuites(String[] excludeCipherSuites)
    {
        if (useBIOConnector)
            httpsBIOConnector.setExcludeCipherSuites(excludeCipherSuites);
        else
            httpsNIOConnector.setExcludeCipherSuites(excludeCipherSuites);
    }

    /**
     * Get the excluded cipher suites.
     * 
     * @return - The excluded cipher suites.
     */
    public String[] getExcludeCipherSuites()
    {
        if (useBIOConnector)
            return httpsBIOConnector.getExcludeCipherSuites();
        else
            return httpsNIOConnector.getExcludeCipherSuites();
    }

    /**
     * Set whether the client needs authentication.
     * 
     * @param needClientAuth - whether the client needs authentication. 
     */
    public void setNeedClientAuth(boolean needClientAuth)
    {
        if (useBIOConnector)
            httpsBIOConnector.setNeedClientAuth(needClientAuth);
        else
            httpsNIOConnector.setNeedClientAuth(needClientAuth);
    }

    /**
     * Get whether the client needs authentication.
     * 
     * @return whether the client needs authentication. 
     */
    public boolean getNeedClientAuth()
    {
        if (useBIOConnector)
            return httpsBIOConnector.getNeedClientAuth();
        else
            return httpsNIOConnector.getNeedClientAuth();
    }

    /**
     * Set whether the client wants authentication.
     * 
     * @param wantClientAuth - whether the client wants authentication.
     */
    public void setWantClientAuth(boolean wantClientAuth)
    {
        if (useBIOConnector)
            httpsBIOConnector.setWantClientAuth(wantClientAuth);
        else
            httpsNIOConnector.setWantClientAuth(wantClientAuth);
    }

    /**
     * Checks whether the httpsConnector has started.
     * 
     * @return Whether the httpsConnector has started. 
     */
    public boolean isStarted()
    {
        // The started state comes from the single underlying connector, so getActiveCount depends
        // on it too.
        if (useBIOConnector)
            return httpsBIOConnector.isStarted();
        else
            return httpsNIOConnector.isStarted();
    }

    /**
     * Start the httpsConnector.
     * @throws Exception 
     */
    public void start() throws Exception
    {
        // Any exception from the underlying connector's start or stop propagates to the caller
        // unchanged.
        if (useBIOConnector)
            httpsBIOConnector.start();
        else
            httpsNIOConnector.start();
    }

    /**
     * Stop the httpsConnector.
     */
    public void stop() throws Exception
    {
        if (useBIOConnector)
            httpsBIOConnector.stop();
        else
            httpsNIOConnector.stop();
    }

    /**
     * Set the keystore.
     * 
     * @param keystore - The keystore to set.
     */
    public void setKeystore(String keystore)
    {
        if (useBIOConnector)
            httpsBIOConnector.setKeystore(keystore);
        else
            httpsNIOConnector.setKeystore(keystore);
    }

    /**
     * Get the keystore.
     * 
     * @return - The keystore.
     */
    public String getKeystore()
    {
        if (useBIOConnector)
            return httpsBIOConnector.getKeystore();
        else
            return httpsNIOConnector.getKeystore();
    }

    /**
     * Set the keystore type.
     * 
     * @param keystoreType - The keystore type to set.
     */
    public void setKeystoreType(String keystoreType)
    {
        if (useBIOConnector)
            httpsBIOConnector.setKeystoreType(keystoreType);
        else
            httpsNIOConnector.setKeystoreType(keystoreType);
    }

    /**
     * Set keystore password.
     * 
     * @param password - The password to set.
     */
    public void setPassword(String password)
    {
        if (useBIOConnector)
            httpsBIOConnector.setPassword(password);
        else
            httpsNIOConnector.setPassword(password);
    }

    /**
     * Set the key password.
     * 
     * @param password - The password to set.
     */
    public void setKeyPassword(String password)
    {
        if (useBIOConnector)
            httpsBIOConnector.setKeyPassword(password);
        else
            httpsNIOConnector.setKeyPassword(password);
    }

    /**
     * Set the truststore.
     * 
     * @param truststore - The truststore to set.
     */
    public void setTruststore(String truststore)
    {
        if (useBIOConnector)
            httpsBIOConnector.setTruststore(truststore);
        else
            httpsNIOConnector.setTruststore(truststore);
    }

    /**
     * Set the truststore type.
     * 
     * @param truststoreType - The truststore type.
     */
    public void setTruststoreType(String truststoreType)
    {
        if (useBIOConnector)
            httpsBIOConnector.setTruststoreType(truststoreType);
        else
            httpsNIOConnector.setTruststoreType(truststoreType);
    }

    /**
     * Set the truststore password.
     * 
     * @param password - The password to set.
     */
    public void setTrustPassword(String password)
    {
        if (useBIOConnector)
            httpsBIOConnector.setTrustPassword(password);
        else
            httpsNIOConnector.setTrustPassword(password);
    }

    /**
     * Get the truststore.
     * 
     * @return - The truststore.
     */
    public String getTruststore()
    {
        if (useBIOConnector)
            return httpsBIOConnector.getTruststore();
        else
            return httpsNIOConnector.getTruststore();
    }

    /**
     * add the specific connector to the jetty server.
     * 
     * @param server - the jetty server
     */
    public void addConnectorToTheServer(Server server)
    {
        // This wrapper is not itself a Jetty connector, so the server must be given the underlying
        // connector through this method.
        if (useBIOConnector)
            server.addConnector(httpsBIOConnector);
        else
            server.addConnector(httpsNIOConnector); 
    }

    /**
     * Get the SSL context.
     * 
     * @return - The SSL context
     */
    public SSLContext getSSLContext()
    {
        if (useBIOConnector)
            return httpsBIOConnector.getSslContext();
        else
            return httpsNIOConnector.getSslContext(); 
    }

    /**
     * Set the header buffer size.
     * 
     * @param size
     */
    public void setHeaderBufferSize(int size)
    {
        if (useBIOConnector)
            httpsBIOConnector.setHeaderBufferSize(size);
        else
            httpsNIOConnector.setHeaderBufferSize(size);        
    }

    /**
     * Set the NIO connector max idle time.
     * 
     * @param timeout - Max idle time in milliseconds.
     */
    public void setConnectorMaxIdleTime(int timeout)
    {
        // Only the NIO connector takes a max idle time here. On the BIO connector the call does
        // nothing, with no error.
        if (!useBIOConnector){
            httpsNIOConnector.setMaxIdleTime(timeout);
        }
    }
}
