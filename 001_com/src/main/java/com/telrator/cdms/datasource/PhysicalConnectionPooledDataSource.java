/*
 * Base for data sources whose physical connections come from a pool: it stores the pool's minimum
 * size, maximum size, timeout and a stale-connection timeout, and leaves factory creation, pool
 * lookup and the failure URL to subclasses.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolableFactory;
import com.telrator.server.request.TransactionContext;

/**
 * Abstract class for data sources with pooled physical connections
 *
 */
public abstract class PhysicalConnectionPooledDataSource extends AbstractDataSource {
    protected int connPoolMinSize;
    protected int connPoolMaxSize;
    protected int connPoolTimeout;
    protected int connStaleTimeout;

    public abstract PoolableFactory getPoolFactoryWithValidation(TransactionContext tcontext) throws Exception;
    public abstract PoolableFactory getPoolFactoryWithoutValidation(TransactionContext tcontext) throws Exception;
    public abstract Pool getPool(TransactionContext tcontext) throws DataSourceException;
    protected abstract String getPoolCreationFailedUrl();

    /**
     * Setters store values as given; nothing checks that the minimum is at most the maximum or
     * that values are non-negative.
     */
    public void setConnPoolMinSize(int data) { connPoolMinSize = data; }
    public void setConnPoolMaxSize(int data) { connPoolMaxSize = data; }
    public void setConnPoolTimeout(int data) { connPoolTimeout = data; }

    public int getConnPoolMinSize() { return connPoolMinSize; }
    public int getConnPoolMaxSize() { return connPoolMaxSize; }
    public int getConnPoolTimeout() { return connPoolTimeout; }

    /**
     * The pool id is the data source's own id, so each data source maps to one pool id.
     */
    public int getPoolId() { return id; }

    public boolean hasPool() { return true; }

    /**
     * The stale connection timeout
     * @return
     */
    public int getConnStaleTimeout()
    {
        return connStaleTimeout;
    }

    public void setConnStaleTimeout(int connStaleTimeout)
    {
        this.connStaleTimeout = connStaleTimeout;
    }
}
