/*
 * Base class for requests that run a stored procedure. It keeps the procedure, its path and
 * source, turns string or raw arguments into typed input values, and builds the "CALL ..." text
 * that is logged when the request starts. prepareInvoke first checks that the request is still
 * STARTED, then moves it to RUNNING through startWork, which also reserves BASE_PROC_MEMORY, and
 * finally rejects nulls for non-nullable inputs. The reservation is returned at most once by
 * releaseMemory, which finishClose calls before the shared close handling in AbstractRequest. The
 * test* helpers let subclasses rethrow a stored failure or refuse calls made in the wrong state.
 */
package com.telrator.server.request;

import com.telrator.common.api.ApiException;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.ArrayValue;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;

import java.util.List;

import org.w3c.dom.NodeList;

public abstract class AbstractProcedureRequest extends AbstractRequest implements ProcedureRequest {

    /**
     * Bytes reserved for each procedure request while it runs: 512 * 1024 = 524288.
     */
    public static final int BASE_PROC_MEMORY = 512 * 1024;

    protected Path procedurePath;
    protected Procedure procedure;
    /**
     * Copied from the procedure at construction. It stays 0 when no procedure is given.
     */
    protected int procedureDatasourceId;

    /**
     * Input values that getProcedureCallString renders as the parameter list. While this is null,
     * the call string carries no parameter list.
     */
    protected Value[] paramValues;

    protected String sourceCode;
    protected String procedureCallString;
    /**
     * True once procedureCallString was built with parameters. Only then is the cached string
     * reused as it is.
     */
    protected boolean callStringHasParams;

    /**
     * Starts true, so a releaseMemory call before startWork does nothing. startWork sets it false
     * and releaseMemory sets it back, so each reservation is returned at most once.
     */
    private boolean _isReleased = true;

    public AbstractProcedureRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal, Path procedurePath, Procedure procedure) {
        super(parentRequest, tcontext, dataSourceId, isInternal);
        this.procedure = procedure;
        this.procedurePath = procedurePath;
        // A null procedure is accepted here: the datasource id then stays 0 and sourceCode stays
        // null. The methods that read the signature or the parameters still dereference the
        // procedure.
        if (this.procedure != null) {
            this.procedureDatasourceId = procedure.getDatasourceId();
        }
        if (procedure != null) {
            sourceCode = procedure.getSourceCode();
        }
    }

    public Path getProcedurePath() {
        return procedurePath;
    }

    public Procedure getProcedure() {
        return procedure;
    }

    public int getProcedureDatasourceId() {
        return procedureDatasourceId;
    }

    public abstract void invoke(Value[] values);

    /**
     * Converts the given string arguments to values that can be passed to an invoke of the procedure.
     * Each argument is converted to the type of the matching input parameter.
     *
     * @return an array of Value objects
     */
    public Value[] convertStringParamsToValues(String[] args) {

        Procedure p = getProcedure();

        if (args == null)
            args = new String[0];

        // validate that the procedure has the same number of input parameters as arguments.
        // Only the input values are considered.

        RecordDataType rdt = p.getSignatureDataType().getInputType();
        // Creates one empty value per input field of the signature, so its length is the number of
        // arguments required. Example: with two inputs and args {"5"}, the call throws with 1 and
        // 2.
        Value[] values = rdt.createValueArray();
        if (values.length != args.length)
            throw new ScriptException(1900001,
                    new Integer(args.length), new Integer(values.length));

        // Convert each argument to the appropriate type value
        for (int i = 0; i < values.length; i++) {
            // The code treats base type 4100 as an array. The value is cast to ArrayValue and
            // filled in whole from a single argument string.
            if (values[i].getBaseType() == 4100) {
                ArrayDataType adt = (ArrayDataType) values[i].getDataType();
                DataType idt = adt.getItemType();
                ArrayValue array = (ArrayValue) values[i];
                try {
                    // Try to decode array as an encoded array
                    ExecuteApi.decodeArray(args[i], array);

                } catch (Exception e) {
                    // Not an encoded array; strip an optional VECTOR[...] wrapper and
                    // write value using an XmlValue, which may produce multiple nodes.
                    if (idt.getBaseType() == 269) {
                        XmlValue xv = new XmlValue(idt);
                        String arg = args[i];
                        // Example: "VECTOR[<a/><b/>]" becomes "<a/><b/>". The seven prefix
                        // characters are cut from the front, and the last character is dropped
                        // whatever it is.
                        if (arg.startsWith("VECTOR["))
                            arg = arg.substring("VECTOR[".length(), arg.length() - 1);
                        xv.setString(arg);
                        NodeList nl = xv.getNodeList();
                        // The array is sized to the number of parsed nodes. Each node is then
                        // wrapped in its own value of the item type, so three nodes give three
                        // elements.
                        array.setNumElements(nl.getLength());
                        for (int j = 0; j < nl.getLength(); j++) {
                            XmlValue v = new XmlValue(idt);
                            v.setNode(nl.item(j));
                            array.setValue(j, v);
                        }
                    } else if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    }
                }
            } else {
                // Set desired value from string and validate.
                values[i].setString(args[i]);
                values[i].validate(true);
            }
        }

        return values;
    }

    /**
     * Get parameter values from a Raw Api parameter string.
     *
     * @return an array of parameter values
     */
    public Value[] convertStringToParamValues(String parameters) {
        Procedure p = getProcedure();

        RecordDataType rdt = p.getSignatureDataType().getInputType();

        // Parses the raw string against the same input record type that
        // convertStringParamsToValues uses.
        return ExecuteApi.populateValues(rdt, parameters);
    }

    /**
     * A stored exception takes precedence and is rethrown before the status is looked at.
     * Otherwise the check passes only in COMPLETED.
     */
    protected void testInvokeComplete() {
        if (this.exception != null) {
            throw this.exception;
        }
        if (getStatus() != REQUEST_STATUS_COMPLETED) {
            throw new IllegalStateException("Procedure invoke is not complete");
        }
    }

    protected void testInvoked() {
        if (this.exception != null) {
            throw this.exception;
        }
        // RUNNING, WAITING and COMPLETED pass. STARTED means invoke was not called yet, and any
        // other status is reported as closed.
        if (getStatus() == REQUEST_STATUS_STARTED) {
            throw new IllegalStateException("Procedure has not been invoked");
        }
        if (getStatus() != REQUEST_STATUS_RUNNING &&
            getStatus() != REQUEST_STATUS_WAITING &&
            getStatus() != REQUEST_STATUS_COMPLETED) {
            throw new IllegalStateException("Procedure has been closed");
        }
    }

    protected void testNotInvoked() {
        if (this.exception != null) {
            throw this.exception;
        }
        // Passes only while the request is still STARTED, so prepareInvoke can run just once per
        // request.
        if (getStatus() != REQUEST_STATUS_STARTED) {
            throw new IllegalStateException("Procedure has already been invoked");
        }
    }

    public String getSourceCode() {
        return sourceCode;
    }

    /**
     * The order matters: testNotInvoked refuses a second call, and startWork moves the request to
     * RUNNING and reserves memory before the inputs are checked. If the null check throws, the
     * request stays RUNNING and holds its reservation until it is closed.
     */
    public void prepareInvoke(Value[] values) {
        testNotInvoked();
        startWork();
        checkInputValues(values);
    }

    /**
     * Checks all the input values for the procedure to see that all not null parameters have not had null values
     * passed in.
     *
     * @param values - the values to check for NULL
     */
    protected void checkInputValues(Value[] values)
    throws ApiException {
        // values holds only the non-excluded parameters, in declaration order. Parameters with
        // direction 4 or 8 are skipped without advancing pos. pos++ sits in the left operand, so
        // it advances for every counted parameter whatever its nullability. values must have at
        // least as many entries as there are counted parameters.
        int pos = 0;
        for (int j = 0; j < procedure.getNumParameters(); j++) {
            Parameter param = procedure.getParameter(j);
            if (param.getDirection() != 4 && param.getDirection() != 8) {
                if (values[pos++].isNull() &&
                        param.getNullable() == 2) {
                    throw new ApiException("IllegalArgument",
                            9906320,
                            new Object[]{param.getName()});
                }
            }
        }
    }

    public void invokeTest(Value[] values) {
        invoke(values);
    }

    public abstract Value[] getOutputValues();

    @Override
    public String getProcedureCallString() {
        // The string is rebuilt on each call until it has been built with parameters. Example:
        // startWork may ask for it before paramValues is set and get "CALL /a/b". A later call
        // after paramValues is set produces "CALL /a/b(...)" and caches it.
        if (procedureCallString == null || callStringHasParams == false)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("CALL ");
            Path p = getProcedurePath();
            // A request without a path is shown as "CALL Anonymous".
            if (p == null)
                buf.append("Anonymous");
            else
                buf.append(p.toString());

            if (paramValues != null) {
                callStringHasParams = true;
                buf.append("(");
                try {
                    buf.append(ExecuteApi.encodeParameters(paramValues));
                } catch (RuntimeException ex) {
                    logger.log(ex);
                    buf.append("**failure to format parameters**");
                }
                buf.append(")");
            }
            procedureCallString = buf.toString();
        }
        return procedureCallString;
    }

    @Override
    public QueryStats getQueryStats() {
        // A new QueryStats is built on each call.
        return new QueryStats(this);
    }

    // reserve the base memory for the procedure
    @Override
    protected synchronized void startWork() {
        super.startWork();
        // Memory is reserved only after super.startWork succeeds, so a request that is cancelled
        // or not in STARTED reserves nothing.
        getMemoryInfo().allocateMemory(BASE_PROC_MEMORY, true);
        _isReleased = false;
    }

    public void releaseMemory() {
        if (!_isReleased) {
            // no longer need this memory
            getMemoryInfo().releaseMemory(BASE_PROC_MEMORY);
            _isReleased = true;
        }
    }

    protected void finishClose(int newStatus) {
        // Memory is released first, before the request is unregistered, its events logged and its
        // dependents closed.
        releaseMemory();

        super.finishClose(newStatus);
    }

    @Override
    public List<RequestInfo> getChildRequests() {
        // No child list is kept here; callers get null, not an empty list.
        return null;
    }

    @Override
    protected String addToString() {
        return ", procedurePath=\"" + procedurePath + "\"";
    }

    @Override
    public DeadRequest generateDeadRequest() {
        return new DeadProcedureRequest(this);
    }

}
