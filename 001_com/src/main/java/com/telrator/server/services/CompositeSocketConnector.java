package com.telrator.server.services;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.thread.QueuedThreadPool;
import org.mortbay.thread.ThreadPool;

/**
 * This class implements either NIO or BIO. It is configured to be either one.
 *
 */
public class CompositeSocketConnector 
{
    /**
     * Exactly one of these two fields is set, by the constructor, and the other stays null. Every
     * method must branch on useBIOConnector before touching either one.
     */
    private SocketConnector httpBIOConnector;
    private SelectChannelConnector httpNIOConnector;
    private boolean useBIOConnector = false;

    /**
     * Contructor
     * 
     * @param inSecureConnector - true to use the BIO connector, false for NIO
     */
    public CompositeSocketConnector(boolean inSecureConnector)
    {
        useBIOConnector = inSecureConnector;
        // True selects the blocking SocketConnector and false the SelectChannelConnector.
        if (inSecureConnector)
            httpBIOConnector = new SocketConnector();
        else
            httpNIOConnector = new SelectChannelConnector();
    }

    /**
     * Set the port number.
     * 
     * @param port
     */
    public void setPort(int port)
    {
        if (useBIOConnector)
            httpBIOConnector.setPort(port);
        else
            httpNIOConnector.setPort(port); 
    }

    /**
     * Sets whether we should reuse address.
     * 
     * @param b
     */
    public void setReuseAddress(boolean b)
    {
        if (useBIOConnector)
            httpBIOConnector.setReuseAddress(b);
        else
            httpNIOConnector.setReuseAddress(b);
    }

    /**
     * Set the thread pool.
     * 
     * @param pool
     */
    public void setThreadPool(QueuedThreadPool pool)
    {
        if (useBIOConnector)
            httpBIOConnector.setThreadPool(pool);
        else
            httpNIOConnector.setThreadPool(pool);        
    }

    /**
     * Get the number of busy threads in the connector's thread pool.
     * 
     * @return the number of active threads
     */
    public int getActiveCount()
    {
        // Unlike the SSL wrapper, this reads the pool without first checking that the connector
        // has started. For example, 8 threads with 5 idle gives 3.
        ThreadPool pool = useBIOConnector ? httpBIOConnector.getThreadPool() : httpNIOConnector.getThreadPool();
        return pool.getThreads() - pool.getIdleThreads();
    }

    /**
     * Set the low resource max idle time.
     * 
     * @param i
     */
    public void setLowResourceMaxIdleTime(int i)
    {
        if (useBIOConnector)
            httpBIOConnector.setLowResourceMaxIdleTime(i);
        else
            httpNIOConnector.setLowResourceMaxIdleTime(i);
    }

    /**
     * Set the accept queue size.
     * 
     * @param i
     */
    public void setAcceptQueueSize(int i)
    {
        if (useBIOConnector)
            httpBIOConnector.setAcceptQueueSize(i);
        else
            httpNIOConnector.setAcceptQueueSize(i);
    }

    /**
     * Set the confidential port.
     * 
     * @param i
     */
    public void setConfidentialPort(int i)
    {
        if (useBIOConnector)
            httpBIOConnector.setConfidentialPort(i);
        else
            httpNIOConnector.setConfidentialPort(i);
    }

    /**
     * Set the integral port.
     * 
     * @param i
     */
    public void setIntegralPort(int i)
    {
        if (useBIOConnector)
            httpBIOConnector.setIntegralPort(i);
        else
            httpNIOConnector.setIntegralPort(i);           
    }

    /**
     * Add the http connector to the server.
     * 
     * @param server
     */
    public void addConnectorToTheServer(Server server)
    {
        // This wrapper is not a Jetty connector, so the server must receive the underlying one
        // through this method.
        if (useBIOConnector)
            server.addConnector(httpBIOConnector);
        else
            server.addConnector(httpNIOConnector);            
    }

    /**
     * Set the header buffer size.
     * 
     * @param size
     */
    public void setHeaderBufferSize(int size)
    {
        if (useBIOConnector)
            httpBIOConnector.setHeaderBufferSize(size);
        else
            httpNIOConnector.setHeaderBufferSize(size);        
    }

    /**
     * Set the NIO connector max idle time.
     * 
     * @param timeout - max idle time in milliseconds
     */
    public void setConnectorMaxIdleTime(int timeout)
    {
        // Only the NIO connector takes the max idle time. On BIO the call is silently ignored.
        if (!useBIOConnector){
            httpNIOConnector.setMaxIdleTime(timeout);
        }
    }
}
