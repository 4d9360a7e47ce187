/*
 * Runs one built-in procedure call inside a transaction. The constructor gets the implementation
 * from BuiltInProcedureFactory and allocates output values from the procedure's signature.
 * initialize prepares stateful implementations, and invoke fills the outputs. cancel and close
 * release cursor-valued outputs and, for stateful implementations, call their cancel or close. An
 * invocation that fails with its fault already written is recorded and the request closed without
 * rethrowing; other failures are rethrown after closing.
 */
package com.telrator.server.api;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursorFactory;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.AbstractProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

public class BuiltInProcedureRequest extends AbstractProcedureRequest
{
    /**
     * Stays -1 until invoke succeeds; an implementation may also return -1 to mean not applicable
     * or unknown.
     */
    protected int numRowsAffected = -1;
    protected Value[] outValues;

    // the built in procedure this is being invoked on
    private BuiltInProcedure builtInProcedure;

    public BuiltInProcedureRequest(Request parentRequest,
                                   TransactionContext tcontext,
                                   int dataSourceId,
                                   boolean isInternal,
                                   Path procedurePath,
                                   Procedure proc)
    {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, proc);

        // now actually get the instance
        builtInProcedure = BuiltInProcedureFactory.getBuiltInProcedure(tcontext.getRepositoryConnection(),
                                                                proc.getPath().toString());

        // Outputs are built from the signature's output record type, so their count and types must
        // match what the implementation checks, e.g. two outputs for ApiOperation subclasses.
        RecordDataType rdt = proc.getSignatureDataType().getOutputType();
        outValues = rdt.createValueArray();
    }

    public void initialize()
    {
        // stateful procedures get initialized
        if (builtInProcedure.isStateful())
        {
            builtInProcedure.initialize();
        }
    }

    public void invoke(Value[] args)
    {
        try
        {
            prepareInvoke(args);
            numRowsAffected = builtInProcedure.invoke(this, tcontext, args, outValues);
            setStatus(4);
        }
        catch (InvocationFailedException e)
        {
            exception = e;
            internalClose(REQUEST_STATUS_FAILED);
        }
        catch (ScriptException e)
        {
            exception = e;
            internalClose(REQUEST_STATUS_FAILED);
            throw e;
        }
        catch (Throwable t)
        {
            exception = new CompositeRuntimeException(t);
            internalClose(REQUEST_STATUS_FAILED);
            throw exception;
        }
    }

    public int getNumRowsAffected()
    {
        return numRowsAffected;
    }

    public Value[] getOutputValues()
    {
        testInvoked();
        return outValues;
    }

    public void cancel()
    {
        try
        {
            if (outValues != null)
                for (int i = 0; i < outValues.length; i++)
                    if (outValues[i] != null && outValues[i].getBaseType() == 4097)
                    {
                        TableCursorFactory factory = outValues[i].getTableCursorFactory();
                        if (factory != null)
                            factory.cancel();
                    }

            // stateful procedures have their cancel method invoked
            if (builtInProcedure.isStateful())
            {
                builtInProcedure.cancel();
            }
        }
        finally
        {
            finishCancel();
        }
    }

    public void close(int newStatus)
    {
        // The check and the status change happen under the lock, so only one caller goes on to
        // internalClose; repeated or concurrent calls return at once.
        synchronized (this)
        {
            if (isClosed() || getStatus() == 5)
                return;

            setStatus(5);
        }

        internalClose(newStatus);
    }


    /**
     * Also reached from invoke's failure paths, which skip close's check. It closes cursor
     * outputs, then a stateful implementation, then records newStatus through finishClose.
     */
    private void internalClose(int newStatus)
    {
        setStatus(5);
        // close cursor output values
        if (outValues != null)
        {
            for (int i = 0; i < outValues.length; i++)
            {
                if (outValues[i] != null && outValues[i].getBaseType() == 4097)
                {
                    TableCursorFactory factory = outValues[i].getTableCursorFactory();
                    if (factory != null)
                        factory.close();
                }
            }
        }

        // stateful procedures have their close method invoked
        if (builtInProcedure.isStateful())
        {
            builtInProcedure.close();
        }

        finishClose(newStatus);
    }

    public String getRequestType()
    {
        return "Java Procedure (built-in)";
    }

}
