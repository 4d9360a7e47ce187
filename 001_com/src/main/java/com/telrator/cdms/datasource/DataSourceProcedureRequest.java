/*
 * Represents one procedure call on a data source connection, holding the connection, output
 * values, a cursor fetch limit and a test-result flag. invoke always throws, and nothing in this
 * class assigns outValues or numRowsAffected. Closing and cancelling both walk outValues to close
 * or cancel cursors of base type 4097 before the request is finished.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.AbstractProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * Data Source Procedure Request.
 *
 */

public class DataSourceProcedureRequest extends AbstractProcedureRequest 
{
    
    protected DataSourceConnection connection;
    /**
     * getNumRowsAffected returns -1 while nothing has assigned a count.
     */
    protected int numRowsAffected = -1;
    protected Value[] outValues;
    protected int cursorFetchLimit;
    protected boolean testResult;
    
    public DataSourceProcedureRequest(Request parentRequest, 
                                      TransactionContext tcontext, 
                                      int dataSourceId, 
                                      boolean isInternal, 
                                      Path procedurePath, 
                                      Procedure proc,
                                      DataSourceConnection connection)
    {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, proc);
        this.connection = connection;
        // Starts at -1; setCursorFetchLimit accepts any int without checks.
        this.cursorFetchLimit = -1;
        this.testResult = false;
    }

    public void invoke( Value[] args )
    {
        throw new IafRuntimeException(2900001, this.getClass().getName()+".call(int, Value[], boolean)"); 
    }

    public int getNumRowsAffected()
    {
        return numRowsAffected;
    }

    public Value [] getOutputValues() {
        // testInvoked runs first, and the stored array itself is returned, so callers see the same
        // entries that close and cancel walk.
        testInvoked();
        return outValues;
    }

    public void cancel() 
    {
        try 
        {
            if(outValues != null) 
            {
                for(int i=0; i<outValues.length; i++) 
                { //cancel any cursors in the output values
                    // Null entries are skipped. If one cancel throws, later entries are not
                    // reached, but the finally block still calls finishCancel.
                    if(outValues[i] != null && outValues[i].getBaseType() == 4097) 
                    {
                        outValues[i].getTableCursorFactory().cancel();
                    }
                }
            }
        } 
        finally 
        {  //make sure that the request gets cancelled
            finishCancel();
        }
    }

    public void close(int newStatus) {
        // The check and the status change happen together under the lock, so of two concurrent
        // callers only one goes on to internalClose; the other sees status 5 and returns.
        synchronized (this) 
        {
            if(isClosed() || getStatus() == 5) 
            {
                return; //already closed
            }

            setStatus(5);  //hard set it here to avoid race condition in settor
        }

        // Runs outside the lock, so closing cursors does not hold the request's monitor.
        internalClose(newStatus);
    }

    protected void internalClose(int newStatus) 
    {
        // Set again so the status is 5 even when a subclass calls internalClose directly.
        setStatus(5);  //hard set it here to avoid race condition in settor

        if(connection != null) 
        {
        }

        if(outValues != null) 
        {
            for(int i=0; i<outValues.length; i++) 
            { //close any cursors in the output values
                if(outValues[i] != null && outValues[i].getBaseType() == 4097) 
                {
                    outValues[i].getTableCursorFactory().close();
                }
            }
        }

        finishClose(newStatus);
    }
    
    
    public void setCursorFetchLimit(int cursorFetchLimit)
    {
        this.cursorFetchLimit = cursorFetchLimit;
    }

    public int getCursorFetchLimit()
    {
        return cursorFetchLimit;
    }

    /**
     * Get test result option.
     * @return
     */
    public boolean getTestResult()
    {
        return testResult;
    }

    /**
     * Set test result option.
     * @param testResult
     */
    public void setTestResult(boolean testResult)
    {
        this.testResult = testResult;
    }

    @Override
    public String getRequestType() {
        return "Data Source Native Procedure";
    }
    
}
