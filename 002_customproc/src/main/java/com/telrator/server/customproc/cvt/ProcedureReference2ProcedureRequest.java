/*
 * Adapts a custom Java procedure to the server's procedure-request model. The request converts
 * server Values into Java objects, runs the procedure through a work-unit wrapper, and converts
 * the Java outputs and cursors back into Values. The wrapper is chosen at construction and is
 * registered with the transaction context when the procedure can commit, so later commit,
 * rollback, compensate and close calls reach the procedure through it. The shared
 * ExecutionEnvironmentImpl holds the current parent request during each call and has its
 * transactions and procedures cleaned up after close, rollback and compensate. Failures are kept
 * in the inherited exception field and rethrown, wrapped by cprocEx unless they are already a
 * CompositeRuntimeException.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.cdms.datasource.DataSourceLogger;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.extension.CustomCursor;
import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ParameterInfo;
import com.telrator.extension.ProcedureReference;
import com.telrator.server.customproc.CustomProcConnection;
import com.telrator.server.customproc.CustomProcDataSource;
import com.telrator.server.customproc.ExecutionEnvironmentImpl;
import com.telrator.server.customproc.resources.CustomProcMessageKeys;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.AbstractProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionWorkUnit;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Request for one call of a custom procedure. Callers invoke first, then read getOutputValues or
 * getNumRowsAffected, and finally close, which runs the procedure's close before finishClose.
 */
public class ProcedureReference2ProcedureRequest extends AbstractProcedureRequest
            implements CustomProcMessageKeys {
    private static Logger logger = Logger.getLogger(ProcedureReference2ProcedureRequest.class);

    /**
     * Always a WorkUnitInvoke or its serializable subclass, built in the constructor around the
     * custom procedure, so every call to the procedure goes through the wrapper's class-loader,
     * logging and error handling.
     */
    private final ProcedureReference proc;
    /**
     * Parameter list taken once from the procedure at construction and used to match output values
     * to their parameters during conversion.
     */
    private final ParameterInfo[] paramInfo;
    /**
     * Set only after a successful invoke; a failed invoke is reported through the exception field
     * instead.
     */
    private boolean isInvokeComplete;
    private final ExecutionEnvironmentImpl ee;
    /**
     * Stays -1 until invoke succeeds and copies the procedure's affected-row count.
     */
    private int numRowsAffected = -1;
    /**
     * Shared data-source logger that decides whether the request header, parameters and return
     * values are logged.
     */
    protected static final DataSourceLogger dsLogger = DataSourceLogger.getInstance();

    public ProcedureReference2ProcedureRequest(
                Request parentRequest,
                TransactionContext tcontext,
                int dataSourceId,
                boolean isInternal,
                CustomProcedure customProc,
                Path procedurePath,
                Procedure procedure,
                ExecutionEnvironmentImpl ee) {

        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, procedure);

        this.ee = ee;

        try {
            // A failure here is stored in exception before it is rethrown, so the constructor
            // never completes with a missing parameter list.
            this.paramInfo = customProc.getParameterInfo();
        } catch (CompositeRuntimeException ex) {
            exception = ex;
            throw ex;
        } catch (Throwable t) {
            exception = cprocEx(1900001, procedurePath.toString(), t);
            throw exception;
        }

        // procedures that cannot commit and are serializable get a serializable wrapper
        if (!customProc.canCommit() && customProc instanceof Serializable) {
            // WorkUnitInvoke gets this request as its parent request, so nested calls made during
            // invoke see this request as the outer one.
            proc = new SerializableWorkUnitInvoke(this, customProc, procedurePath.toString(), ee,
											tcontext);
        } else {
            proc = new WorkUnitInvoke(this, customProc, procedurePath.toString(), ee, tcontext);
        }
    }

    // serializable variant that keeps the procedure and its name in non-transient fields
    static class SerializableWorkUnitInvoke extends WorkUnitInvoke implements Serializable {
        /**
         * Non-transient copies of the procedure and its name, so these two values survive
         * serialization while every field of the base class is transient; getProc and getProcName
         * are overridden to read these copies.
         */
        private CustomProcedure proc;
        private String procName;

        SerializableWorkUnitInvoke(Request parentRequest, CustomProcedure proc, String procName,
									ExecutionEnvironmentImpl ee, TransactionContext tcontext) {
            super(parentRequest, proc, procName, ee, tcontext);
            this.proc = proc;
            this.procName = procName;
        }

        @Override
        public CustomProcedure getProc() {
            return proc;
        }

        @Override
        public String getProcName() {
            return procName;
        }
    }

    /**
     * Wraps a custom procedure as both the ProcedureReference the request calls and the
     * TransactionWorkUnit the transaction context commits, rolls back or compensates. Every
     * procedure failure is rethrown as a CompositeRuntimeException.
     */
    static class WorkUnitInvoke implements ProcedureReferenceCloseCheck, TransactionWorkUnit {
        /**
         * All fields are transient, so a serialized instance keeps none of them; only the
         * serializable subclass carries the procedure and name across.
         */
        private transient CustomProcedure proc;
        private transient String procName;
        private transient ExecutionEnvironmentImpl ee;
        private transient TransactionContext tcontext;
        /**
         * Set at the start of close, so the wrapper reports closed even when the procedure's close
         * fails.
         */
        private transient boolean isClosed;

        // filled on the first call to getOutputValue
        private transient Object[] cachedJavaOutputs;
        /**
         * The request recorded in the environment while the procedure runs, so calls made from
         * inside the procedure know their outer request.
         */
        private transient Request parentRequest;

        WorkUnitInvoke(Request parentRequest, CustomProcedure proc, String procName,
									ExecutionEnvironmentImpl ee, TransactionContext tcontext) {
            this.parentRequest = parentRequest;
            this.proc = proc;
            this.procName = procName;
            this.ee = ee;
            this.tcontext = tcontext;
        }

        public CustomProcedure getProc() {
            return proc;
        }

        @Override
        public String getProcName() {
            return procName;
        }

        public boolean isClosed() {
            return isClosed;
        }

        @Override
        public ParameterInfo[] getParameterInfo() {
            return proc.getParameterInfo();
        }

        @Override
        public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException {
            // The call string is built only when one of the flag bits 0x20 or 0x40 is set or debug
            // logging is on; otherwise null is passed on. With procName p and inputs 1 and a it
            // reads "{ call p(1, a) }", and null or empty inputs give "{ call p() }".
            String callString = null;
            int txnFlags = tcontext.getFlags();
            if ((txnFlags & 0x20) != 0 ||
                (txnFlags & 0x40) != 0 || logger.isDebug()) {
                StringBuffer buf = new StringBuffer();
                buf.append("{ call ");
                buf.append(procName);
                buf.append('(');
                if (inputValues != null) {
                    for( int i = 0; i < inputValues.length; i++) {
                        buf.append(inputValues[i]);
                        if (i != inputValues.length - 1) {
                            buf.append(", ");
                        }
                    }
                }
                buf.append(") }");
                callString = buf.toString();
            }

            if( logger.isDebug()) {

                logger.debug("Invoke procedure " + callString);
            }

            // Only procedures that can commit are registered, and registering before the call
            // keeps the work unit in the transaction even if the call fails, so it can still be
            // rolled back.
            if (proc.canCommit()) {
                // add before invoking
                tcontext.addWorkUnit(this, callString);
            }

            // The thread's context class loader is switched to the procedure's own loader for the
            // call and restored in finally, even when the call throws.
            ClassLoader restore = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(proc.getClass().getClassLoader());
            try {
                // if doing nested invocations record the outer request
                ee.setParentRequest(parentRequest);
                proc.invoke(inputValues);
            } catch (CompositeRuntimeException ex) {
                throw ex;
            } catch (Throwable t) {
                throw cprocEx(1900005, procName, t);
            } finally {
                // and un-record it again
                ee.setParentRequest(null);
                Thread.currentThread().setContextClassLoader(restore);
            }
        }

        @Override
        public int getNumAffectedRows() throws CustomProcedureException, SQLException {
            return proc.getNumAffectedRows();
        }

        @Override
        public Object[] getOutputValues() throws CustomProcedureException, SQLException {
            return proc.getOutputValues();
        }

        /**
         * Reads all outputs from the procedure on the first call and serves every later index from
         * that array, so values changed by the procedure afterwards are not seen. An index outside
         * the array throws ArrayIndexOutOfBoundsException.
         */
        public Object getOutputValue(final int index)
                throws ArrayIndexOutOfBoundsException, CustomProcedureException, SQLException {

            if( cachedJavaOutputs == null ) {

                cachedJavaOutputs = proc.getOutputValues();
            }

            return cachedJavaOutputs[index];
        }

        public void cancel() {
        }

        @Override
        public void close() throws CustomProcedureException, SQLException {
            // Environment cleanup runs even when the procedure's close fails. If both fail, the
            // close failure is thrown and the cleanup failure is dropped.
            CompositeRuntimeException cre = null;

            try {
                isClosed = true;
                proc.close();
            } catch (CompositeRuntimeException ex) {
                cre = ex;
            } catch (Throwable t) {
                cre = cprocEx(1900008, procName, t);
            } finally {
                try {
                    ee.cleanupTransactionsAndProcedures();
                } catch (CompositeRuntimeException ex) {
                    if (cre == null) {
                        cre = ex;
                    }
                }

                if (cre != null) {
                    throw cre;
                }
            }
        }

        /**
         * Called by the transaction context for registered work units; any failure that is not a
         * CompositeRuntimeException is wrapped with its own error code.
         */
        public void commit(TransactionContext tcontext) {
            try {
                proc.commit();
            } catch (CompositeRuntimeException ex) {
                throw ex;
            } catch (Throwable t) {
                throw cprocEx(1900002, procName, t);
            }
        }

        public void rollback(TransactionContext tcontext) {

            // The environment is pointed at the given transaction context before rolling back.
            // Error handling follows close: cleanup always runs and the first failure wins.
            ExecutionEnvironmentImpl tee = ee;
            if (tee != null) {
                tee.resetTransactionContext(tcontext);
            }
            CompositeRuntimeException cre = null;
            try {
                proc.rollback();
            } catch (CompositeRuntimeException ex) {
                cre = ex;
            } catch (Throwable t) {
                cre = cprocEx(1900004, procName, t);
            } finally {
                try {
                    tee.cleanupTransactionsAndProcedures();
                } catch (CompositeRuntimeException ex) {
                    if (cre == null) {
                        cre = ex;
                    }
                }

                if (cre != null) {
                    throw cre;
                }
            }
        }

        /**
         * Uses getProc rather than the field, so the serializable subclass answers from its
         * non-transient copy.
         */
        public boolean canCompensate( TransactionContext txt)
        {
          return getProc().canCompensate();
        }

        public void compensate( TransactionContext tcontext)
        {
            CustomProcedure tproc = getProc();

            // ee is transient, so after default deserialization it is null; a fresh environment is
            // then built from the procedure name for the given transaction.
            ExecutionEnvironmentImpl tee = ee;
            if (tee == null) {
                // no environment, create one
                tee = new ExecutionEnvironmentImpl(null, getProcName(), -1, null, tcontext);
            }
            else {

                // store the transaction associated with the environment
                tee.resetTransactionContext(tcontext);
            }

            CompositeRuntimeException cre = null;

            try {

                // The procedure receives the environment so it can make its own calls within the
                // compensating transaction; failures are ranked as in rollback, with a procedure
                // failure taking precedence over a cleanup failure.
                tproc.compensate(tee);
            }
            catch( CompositeRuntimeException ex) {

                cre = ex;
            }
            catch (Throwable t) {

                cre = cprocEx(1900004, procName, t);
            }
            finally {
                try {

                    tee.cleanupTransactionsAndProcedures();
                }
                catch( CompositeRuntimeException ex) {

                    if ( cre == null) {

                        cre = ex;
                    }
                }

                if( cre != null) {

                    throw cre;
                }
            }
        }
    }

    public ProcedureReference getProcedureReference() {
        return proc;
    }

    /**
     * Runs the same path as invoke, including closing the request on failure.
     */
    public void invokeTest(Value[] params) {
        invoke(params);
    }

	@Override
    public void invoke(Value[] inputParams) {
        try {

            // set trx and session
            if (dsLogger.needLog()) {
                 // The data-source log header is set from the procedure path, the transaction id
                 // and its session id before any request data is logged.
                 TransactionContext trCtx = getTransactionContext();
                 dsLogger.setHeader(procedurePath.toString(), trCtx.getId(), trCtx.getSession().getId(), "TBD");
            }
           
            // log request
            if (dsLogger.canLogRequest()) {
                dsLogger.logRequest("Parameters passed:" + toStringProcCall(inputParams, true));
            }

           // Inherited preparation runs before the environment records this request, so a failure
           // there skips the procedure call and goes straight to the failure handling below.
           prepareInvoke(inputParams);

            // if doing nested invocations record the outer request
            ee.setParentRequest(this);
            // The Values are converted to Java objects first; the call goes through the wrapper,
            // which adds transaction registration, class-loader switching and error wrapping.
            proc.invoke(ProcedureRequest2ProcedureReference.valuesToJavaObjects(inputParams));
            numRowsAffected = proc.getNumAffectedRows();
            isInvokeComplete = true;

            // update status
            setStatus(4);

            // log result
            if (dsLogger.canLogData()) {
                // Logging the return values calls getOutputValues, which converts the outputs, so
                // a conversion failure here fails the whole invoke and closes the request.
                dsLogger.logRequest("Return values:" + toStringProcCall(getOutputValues(), false));
            }
        } catch (ScriptException ex) {
            Object[] args = ex.getArgs();
            if (args.length == 3) {
                args[2] = "\n  at " + procedurePath.toString() + args[2];
            }
            exception = ex;
            // Every failure closes the request with failed status before rethrowing, so callers do
            // not need to close a failed request themselves.
            internalClose(REQUEST_STATUS_FAILED);
            throw ex;
        } catch (CompositeRuntimeException ex) {
            exception = ex;
            internalClose(REQUEST_STATUS_FAILED);
            throw ex;
        } catch (Throwable t) {
            exception = cprocEx(1900005, procedurePath.toString(), t);
            internalClose(REQUEST_STATUS_FAILED);
            throw exception;
        } finally {
            ee.setParentRequest(null);
        }
    }

    /**
     * True after either a successful invoke or any recorded failure, which lets waiting code stop
     * in both cases.
     */
    public boolean isInvokeComplete() {
        return isInvokeComplete || exception != null;
    }

    public String getRequestType() {
        return "Java Procedure";
    }


    /**
     * Returns null when the environment ran no query, update or procedure call. Otherwise it
     * returns one entry per kind that ran, in the order query, update, call, each with the last
     * statement of that kind and its count.
     */
    public List<RequestInfo> getChildRequests() {
        if (this.ee.getNumExecuteQuery() == 0 && this.ee.getNumExecuteUpdate() == 0
				&& this.ee.getNumCallProcedure() == 0) {

            return null;
        }
        List<RequestInfo> childRequests = new ArrayList<>();
        if (this.ee.getNumExecuteQuery() > 0) {
            RequestInfo info = new RequestInfo(3, this.ee.getLastExecuteQuery(),
												this.ee.getNumExecuteQuery());
            childRequests.add(info);
        }
        if (this.ee.getNumExecuteUpdate() > 0) {
            RequestInfo info = new RequestInfo(2, this.ee.getLastExecuteUpdate(),
												this.ee.getNumExecuteUpdate());
            childRequests.add(info);
        }
        if (this.ee.getNumCallProcedure() > 0) {
            RequestInfo info = new RequestInfo(1,
					this.ee.getLastCallProcedure(), this.ee.getNumCallProcedure());
            childRequests.add(info);
        }

        return childRequests;
    }

    @Override
    public int getNumRowsAffected() {
        return numRowsAffected;
    }

	@Override
    public Value[] getOutputValues() {
        // The inherited testInvoked check runs before the procedure is asked for its outputs.
        testInvoked();
        try {
            Value[] values = javaObjectsToValues(proc.getOutputValues(), paramInfo);
            if (logger.isDebug()) {
                StringBuffer buf = new StringBuffer();
                buf.append("Output values for '");
                buf.append(procedurePath.toString());
                buf.append("'");
                // Each value goes on its own line as "value[0] = ...", with null printed as
                // "null"; a null array logs only the heading.
                for( int i=0; values != null && i< values.length; i++) {
                    buf.append("\n");
                    buf.append("  value[");
                    buf.append(i);
                    buf.append("] = ");
                    buf.append(values[i] != null ? values[i].toString() : "null");
                }
                logger.debug(buf.toString());
            }
            return values;
        } catch (ScriptException ex) {
            Object[] args = ex.getArgs();
            if (args.length == 3) {
                args[2] = "\n  at " + procedurePath.toString() + args[2];
            }
            // Failures are recorded in exception but, unlike in invoke, the request is not closed
            // here.
            exception = ex;
            throw ex;
        } catch (CompositeRuntimeException ex) {
            exception = ex;
            throw ex;
        } catch (Throwable t) {
            exception = cprocEx(1900007, procedurePath.toString(), t);
            throw exception;
        }
    }

    // converts the Java output objects of the custom procedure into values
    private Value[] javaObjectsToValues(Object[] objs, ParameterInfo[] paramInfo)
            throws SQLException, CustomProcedureException {

        // A null output array gives a null result rather than an empty one.
        if (objs == null) {
            return null;
        }

        // Type and count checks run only when this debug setting is on; without it, mismatched
        // outputs are converted as they are.
        boolean shouldValidate = ConfigValue.get("/server/config/debug/validateCJPs").getBoolean();

        // some validation, check the data types and output params can match up
        RecordDataType outputDataType = procedure.getSignatureDataType().getOutputType();
        if (shouldValidate && objs.length != outputDataType.getNumElements()) {
            throw new CustomProcedureException(
                    "The number of actual output values " + objs.length
                            + " of custom procedure " + procedure.getPath()
                            + " does not match the number of formal output parameters "
                            + outputDataType.getNumElements());
        }

        Value[] values = new Value[objs.length];

        // Example: with parameters in a, out b, in c, out d and two outputs, output 0 skips a and
        // maps to b, then output 1 skips c and maps to d. The output type is indexed by output
        // position i, while paramInfo and the procedure parameters use paramIndex.
        int paramIndex = 0;     // procedure param index, differs from objs/values if have input parameters

        for (int i =0; i < objs.length; ++i) {

            Object obj = objs[i];

            DataType outputElementDataType = outputDataType.getElement(i).getDataType();

            // skip any input parameters in the list of params
            while( paramInfo[paramIndex].getDirection() == 1 ) {
                paramIndex++;
            }

            if ( !(obj instanceof CustomCursor) && !(obj instanceof ResultSet)) {

                // XML output: convert the object into a string value
                if( paramInfo[paramIndex].getType() == 5500) {

                  // The value takes the declared data type of the matching procedure parameter,
                  // and a null output leaves that value unset instead of calling setString.
                  values[i] = getProcedure().getParameter(paramIndex).getDataType().createValue();
                  if (objs[i] != null) {
                      values[i].setString(objs[i].toString());
                  }
                }
                else {

                    // The actual type comes from the Java object itself. Under validation it must
                    // be assignable to the formal type or be the boolean-to-bit pair accepted by
                    // areCompatibleTypes.
                    DataType actualDataType = JavaObjectCoder.createDataTypeForJavaObject(objs[i]);
                    if (shouldValidate &&
									!DataTypeComparator.canAssignInto(outputElementDataType, actualDataType) &&
                            !areCompatibleTypes(outputElementDataType, actualDataType)) {

                        throw new CustomProcedureException("The type " + actualDataType +
                                " of the actual output value " + " of custom procedure " + procedure.getPath() +
                                " at zero-based position " + i + " is not a subtype of the type " + outputElementDataType +
                                " of the formal output parameter at the same position.");
                    }

                    values[i] = JavaObjectCoder.javaObjectToValue(objs[i], actualDataType);
                }
            }
            else {

                // Under validation a cursor or ResultSet output is only accepted when the formal
                // type has base type code 4097.
                if (shouldValidate && outputElementDataType.getBaseType() != 4097) {
                    throw new CustomProcedureException("The output value at zero-based position " + i +
                            " of custom procedure " + procedure.getPath() +
                            " is of type CustomCursor or ResultSet" +
                            " while the formal output parameter at the same position is of type " + outputElementDataType);
                }

                TableCursor cursor = null;

                // handle cursors directly if we can
                if( obj instanceof CustomCursor2ResultSet) {

                    // A CustomCursor2ResultSet that already holds a table cursor is used directly,
                    // skipping both conversion steps below.
                    cursor = ((CustomCursor2ResultSet) obj).getTableCursor();
                }

                // if manually implemented CustomCursor use 2 level conversion using CustomCursor2ResultSet
                // or if implemented directly as ResultSet wrap in a proper value
                if( cursor == null) {

                    ResultSet resultSet;
                    if( obj instanceof CustomCursor) {

                        resultSet = new CustomCursor2ResultSet((CustomCursor) obj, paramInfo[paramIndex], null);
                    }
                    else {

                        resultSet = (ResultSet) obj;
                    }

                    // Either way the result ends up wrapped as a ResultSet2TableCursor, and its
                    // data type supplies the Value's type.
                    cursor = new ResultSet2TableCursor(resultSet);
                }

                values[i] = cursor.getDataType().createValue();
                values[i].setTableCursorFactory(new TableCursorWrapper(cursor));
            }
            // Moves past the parameter just used, so the skip loop starts at the next parameter
            // for the next output.
            paramIndex++;
        }

        return values;
    }

    /**
     * Accepts only a formal BOOLEAN receiving an actual BIT; the reverse pairing is not accepted.
     */
    private static boolean areCompatibleTypes(DataType formalType, DataType actualType) {
        // handle java boolean
        return DataTypeComparator.equals(formalType, JdbcDataTypes.BOOLEAN)
				&& DataTypeComparator.equals(actualType, JdbcDataTypes.BIT);
    }

    @Override
    public void cancel() {

        try {

            // Errors from cancelling are logged at debug level and not thrown, so cancel never
            // fails the caller.
            proc.cancel();
        }
        catch( Throwable t) {

            logger.debug(t);
        }
    }

    @Override
    public void close(int newStatus) {

        // if not closed then close
        if( !isClosed()) {

            internalClose(newStatus);
        }
    }

    private void internalClose(int newStatus) {

        try {

            // Closing the wrapper also cleans up the environment's transactions and procedures.
            proc.close();

            // minimal close code, still must be executed
            finishClose(newStatus);
        }
        catch (ScriptException ex) {

            Object[] args = ex.getArgs();
            if (args.length == 3) {
                args[2] = "\n  at " + procedurePath.toString() + args[2];
            }
            // Only the script exception is recorded in exception; the other failures below are
            // thrown without being recorded.
            exception = ex;

            // do not call finish close, since exception thrown
            throw ex;
        }
        catch (CompositeRuntimeException ex) {

            // do not call finish close, since exception thrown
            throw ex;
        }
        catch (Throwable t) {

            // do not call finish close, since exception thrown
            throw cprocEx(1900008, procedurePath.toString(), t);
        }
    }

    /**
     * Each string goes to the procedure parameter at the same index, and only parameters with
     * direction 1 or 2 are filled; other positions stay null. Example: with parameters of
     * directions 1, 3, 1 and two strings, index 2 is not below 2, so an IncorrectArgCount error is
     * thrown naming 2 strings and index 2.
     */
    public Value[] convertStringParamsToValues(String[] params) {

        if (params == null) {
            return null;
        }

        Procedure p = getProcedure();
        Value[] values = new Value[params.length];

        for (int i=0; i < p.getNumParameters(); i++) {
            int dir = p.getParameter(i).getDirection();
            if (dir == 1 || dir == 2) {
                if( i>= params.length) {
                    throw new CompositeRuntimeException(-1,
                            new Object[]{CustomProcDataSource.msg("IncorrectArgCount", Integer.toString(params.length), Integer.toString(i))});
                }
                // setString parses the text into a value of the parameter's declared type.
                values[i] = p.getParameter(i).getDataType().createValue();
                values[i].setString(params[i]);
            }
        }

        return values;
    }

    /**
     * Delegates so that this class and its wrapper build errors the same way as the connection,
     * using a numeric code and the procedure name.
     */
    private static CompositeRuntimeException cprocEx(int code, String procName, Throwable t) {
        return CustomProcConnection.cprocEx(code, procName, t);
    }
    
    /**
     * Compose a custom procedure statement string
     * 
     * @param values the in or out values of a custom procedure statement
     * @param getInParam TRUE for in parameters, FALSE for out parameters
     * @return a statement string
     */
    private String toStringProcCall(Value[] values, boolean getInParam) {

        // Each value is paired with the next parameter whose direction class matches. Directions 1
        // and 2 count as input, and all others count as output. A parameter is passed over when
        // its class differs from getInParam. Example: parameters a (in) and b (out) with output
        // values 7 give "b: 7,".
        StringBuilder strBuilder = new StringBuilder();

        ParameterInfo[] pInfo = proc.getParameterInfo();
        // current param in Procedure
        int j = 0;

        for(int i = 0; values != null && i < values.length; ++i)
        {
            String name = null;

            // it's possible there are both input and output values so we need to skip the right ones
            for (; j < pInfo.length; j++)
            {
                int dir = pInfo[j].getDirection();
                boolean isInParam = dir == 1 ||
                                    dir == 2;

                name = pInfo[j].getName();
                if( (!isInParam || !getInParam) && (getInParam || isInParam)) {
                    continue;
                }
                j++;
                break;
            }
            if (name == null)
            {
              // Used when no parameter is left to scan, for example when there are more values
              // than parameters.
              name = "No name";
            }
            
            strBuilder.append(name).append(": ").append(values[i]).append(",");
        }

        return strBuilder.toString();
    }
}
