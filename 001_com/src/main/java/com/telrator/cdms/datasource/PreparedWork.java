package com.telrator.cdms.datasource;

import com.telrator.data.TableCursor;
import com.telrator.data.Value;

/**
 * Interface for prepared work.  
 */

public interface PreparedWork
{

    /**
     * Add a batch (list) of work to be performed in this statement.
     * @throws IafException
     */
    public void addBatch()
        throws IafException;

    /**
     * Execute a batch of commands in the prepared statement.
     * @return the updated counts.
     * @throws IafException
     */
    public int [] executeBatch()
        throws IafException;
    
    /**
     * Execute the fetch that returns a result set.
     * @return the row set associated with the executed prepared statement.
     * @throws IafException 
     */
    public TableCursor executeFetch()
        throws IafException;
    
    /**
     * Execute and return the number of elements updated.
     * @return the number of elements updated.
     * @throws IafException
     */
    public int executeUpdate()
        throws IafException;
    
    /**
     * Set a parameter for the prepared statement
     * @param parameterIndex the parameter index.
     * @param value the value to assign to this index.
     * @throws IafException
     */
    public void setParameter(int parameterIndex, Value value)
        throws IafException;

    /**
     * Clear all parameters from the prepared statement.
     * @throws IafException
     */
    public void clearParameters() 
        throws IafException;

    /**
     * Returns the connection this prepared work runs on.
     */
    public DataSourceConnection getConnection();
    
    /**
     * Returns the statement text this work was prepared from.
     */
    public String getPreparedString();

    /**
     * Close the prepared work
     * @throws IafException
     */
    public void close()
        throws IafException;
    
}
