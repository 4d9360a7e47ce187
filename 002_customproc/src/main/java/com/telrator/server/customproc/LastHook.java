/*
 * Performs the work at the end of a hook chain: with type 1 it executes SQL text, and with type 2
 * it calls the procedure at a path, converting the Java inputs to server Values. The request it
 * creates is kept in one of two fields. The row-count, output, cancel and close methods all
 * delegate to that request, turning server Values and cursors back into Java objects and
 * ResultSets. Each request it runs is recorded on the owning ExecutionEnvironmentImpl, so that
 * environment's counters include hook-driven work.
 */
package com.telrator.server.customproc;

import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ParameterInfo;
import com.telrator.extension.ProcedureReference;
import com.telrator.server.customproc.cvt.CustomCursor2ResultSet;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

// The final hook that implements the core of the SQLRequest or ProcedureRequst
public class LastHook implements ProcedureReference
{
    private final TransactionContext tcontext;
    private SqlRequest sqlRequest;
    private ProcedureRequest procRequest;
    /**
     * Filled on the first indexed read in getOutputValue, so later indexes reuse the same array;
     * getOutputValues fetches fresh values instead.
     */
    private Value[] cachedValueOutputs;
    /**
     * Supplies the parent request for new requests and receives the recordLast calls.
     */
    private final ExecutionEnvironmentImpl ee;

    public LastHook(TransactionContext tcontext, ExecutionEnvironmentImpl ee)
    {
        this.tcontext = tcontext;
        this.ee = ee;
    }

    @Override
    public ParameterInfo[] getParameterInfo()
    {
        // The first three entries describe the inputs invoke reads by position: type, text and
        // params.
        return new ParameterInfo[] {
            new ParameterInfo("type", Types.INTEGER, 1),
            new ParameterInfo("text", Types.VARCHAR, 1),
            new ParameterInfo("params", Types.OTHER, 1),
            new ParameterInfo("cursor", 5520, 4),
        };
    }

    @Override
    public void invoke(Object[] inputValues)
    throws CustomProcedureException, SQLException
    {
        // Inputs are read positionally, so a caller must pass an Integer, a String and an Object
        // array, or a ClassCastException results.
        int type = ((Integer) inputValues[0]).intValue();
        String text = (String) inputValues[1];
        Object[] params = (Object[]) inputValues[2];
        Request parentRequest = this.ee.getParentRequest();

        if (type == 1)
        {
            this.sqlRequest = RequestManager.Provider.getInstance().
                createSqlRequestInternal(parentRequest, this.tcontext, Integer.MIN_VALUE, false, text);
            try
            {
                this.sqlRequest.execute();
            }
            finally
            {
                // Recording happens in finally, so a failed execute still updates the
                // environment's counters.
                try
                {
                    if (this.sqlRequest.isSelect())
                    {
                        this.ee.recordLastQuery(this.sqlRequest);
                    } else
                    {
                        this.ee.recordLastUpdate(this.sqlRequest);
                    }
                } catch (IllegalStateException ise)
                {
                    // If isSelect throws IllegalStateException, for instance after a failed
                    // execute, the statement is counted as an update.
                    this.ee.recordLastUpdate(this.sqlRequest);
                }
            }
        }
        else if (type == 2)
        {
            this.procRequest = RequestManager.Provider.getInstance().
                createProcedureRequest(parentRequest, this.tcontext, new Path(text));
            Procedure proc = this.procRequest.getProcedure();
            int dataTypeIndex = 0;
            Value[] values = null;
            // With null params, invoke is called with a null value array.
            if (params != null)
            {
                values = new Value[params.length];
                for (int i = 0; i < params.length; i++)
                {
                    // skip parameters that take no input
                    for (;;)
                    {
                        // Parameters whose direction is neither 1 nor 2 are skipped, so params
                        // line up only with the remaining parameters. For example, with directions
                        // [1, 4, 2] and params {a, b}, a goes to parameter 0, parameter 1 is
                        // skipped, and b goes to parameter 2.
                        int direction = proc.getParameter(dataTypeIndex).getDirection();
                        if (direction == 1 || direction == 2)
                        {
                            break;
                        }
                        dataTypeIndex++;
                    }
                    // Each value is coded by the matched parameter's data type, and the
                    // post-increment moves past the parameter just filled.
                    values[i] = JavaObjectCoder.javaObjectToValue(
      					    				                params[i],
                                            proc.getParameter(dataTypeIndex++).getDataType());
                }
            }
            // Recorded before invoke, so a failing call still counts.
            this.ee.recordLastProcedure(this.procRequest);
            this.procRequest.invoke(values);
        }
        else
        {
            throw new IllegalStateException("Unexpected hook type: " + type);
        }
    }

    @Override
    public int getNumAffectedRows()
    throws CustomProcedureException, SQLException
    {
        // The SQL request is checked first; -1 means nothing has been invoked yet or close has
        // already run.
        if (this.sqlRequest != null)
        {
            return sqlRequest.getNumRowsAffected();
        }
        if (this.procRequest != null)
        {
            return this.procRequest.getNumRowsAffected();
        }
        return -1;
    }

    @Override
    public Object[] getOutputValues()
    throws CustomProcedureException, SQLException
    {
        if (this.sqlRequest != null)
        {
            ResultSet rs = null;
            if (sqlRequest.isSelect())
            {
                rs = new CustomCursor2ResultSet(sqlRequest.getResultCursor());
            }
            // The result is always a one-element array, whose element is null when the statement
            // is not a query.
            return new Object[] { rs };
        }
        if (this.procRequest != null)
        {
            return valuesToJavaObjects(this.procRequest.getOutputValues());
        }
        return null;
    }

    public Object getOutputValue(int index)
    throws ArrayIndexOutOfBoundsException, CustomProcedureException, SQLException
    {
        if (this.sqlRequest != null)
        {
            // An SQL request has exactly one output, the cursor at index 0.
            if (index != 0)
            {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            ResultSet rs = null;
            if (sqlRequest.isSelect())
            {
                rs = new CustomCursor2ResultSet(sqlRequest.getResultCursor());
            }
            return rs;
        }
        if (this.procRequest != null)
        {
            if (cachedValueOutputs == null)
            {
                cachedValueOutputs = this.procRequest.getOutputValues();
            }
            // An index past the cached array fails with ArrayIndexOutOfBoundsException from the
            // array access.
            return valueToJavaObject(cachedValueOutputs[index]);
        }
        return null;
    }

    @Override
    public void cancel()
    {
        // Each field is copied to a local first, so a close running at the same moment cannot null
        // it between the check and the cancel.
        SqlRequest sqlRequestRef = sqlRequest;
        if (sqlRequestRef != null)
        {
            sqlRequestRef.cancel();
        }
        ProcedureRequest procRequestRef = procRequest;
        if (procRequestRef != null)
        {
            procRequestRef.cancel();
        }
    }

    @Override
    public void close()
    throws CustomProcedureException, SQLException
    {
        // Both requests are closed as successful and cleared, so a repeated close does nothing and
        // later reads return -1 or null.
        if (sqlRequest != null)
        {
            sqlRequest.close(Request.REQUEST_STATUS_SUCCESS);
            sqlRequest = null;
        }
        if (procRequest != null)
        {
            procRequest.close(Request.REQUEST_STATUS_SUCCESS);
            procRequest = null;
        }
    }

    private static Object[] valuesToJavaObjects(Value[] values)
    {
        if (values == null)
        {
            return null;
        }
        Object[] objs = new Object[values.length];
        for (int i = 0; i < values.length; i++)
        {
            objs[i] = valueToJavaObject(values[i]);
        }
        return objs;
    }

    private static Object valueToJavaObject(Value value)
    {
        if (value == null)
        {
            return null;
        }
        Object obj;
        // Values with base type 4097, or base type 4098 with subtype 4225 or 4229, are wrapped as
        // a ResultSet over their table cursor; every other value goes through JavaObjectCoder.
        if (value.getBaseType() == 4097 ||
            (value.getBaseType() == 4098 &&
               (value.getSubType() == 4225 ||
                value.getSubType() == 4229)))
        {
            obj = new CustomCursor2ResultSet(value.getTableCursor());
        }
        else
        {
            obj = JavaObjectCoder.valueToJavaObject(value);
        }
        return obj;
    }
}
