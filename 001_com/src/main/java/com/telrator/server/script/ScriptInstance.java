/*
 * Runs a script procedure as a server request by walking its steps one by one against a shared
 * variable set, either on the calling thread or on a pooled worker thread. initialize prepares the
 * variables and root step, then invoke binds arguments and runs execute, which keeps a stack of
 * entered blocks and, on failure, unwinds it to the nearest exception handler or rethrows. Status
 * changes, close, cancel and the end of execution all synchronize on closeLock; status 5 marks a
 * close that must wait for execution to stop. When execution runs on its own thread, output values
 * handed out early stay locked until that thread finishes.
 */
package com.telrator.server.script;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.LockedValue;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.internal.TableValue;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.AbstractProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestInfo;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.steps.ScriptStep;
import com.telrator.server.script.util.ProcedureRequestValue;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.ScriptExceptionValue;
import com.telrator.server.script.util.ScriptPipeValue;
import com.telrator.server.transform.TransformException;

import java.util.ArrayList;
import java.util.List;

/**
 * A request whose work is the step-by-step interpretation of one ScriptProcedure; parameter values
 * live inside the ScriptVariables at offset PARAM_BASE.
 */
public class ScriptInstance extends AbstractProcedureRequest {
    static Logger logger = Logger.getLogger(ScriptInstance.class.getName());

    private ScriptProcedure scriptProc;
    private ScriptVariables vars;
    /**
     * Stack of BlockEntry objects for the blocks currently entered, innermost last; an empty stack
     * after an exit means the script has finished.
     */
    private List blockStack;
    private int currentBlock;
    private ScriptStep currentStep;

    /**
     * Monitor guarding status changes between invoke, close, cancel and the worker thread; close
     * waits on it and the execution path calls notifyAll.
     */
    private Object closeLock = new Integer(1);
    /**
     * Set only when the script runs on a separate thread; its own monitor guards execComplete and
     * lockedValues.
     */
    private CompositeRunnable execThread;
    private boolean execComplete;
    /**
     * Cached output array built once by getOutputValues and returned on later calls.
     */
    private Value outValues[];
    /**
     * Wrappers handed out while the worker thread is still running; ExecThread unlocks them when
     * execution completes.
     */
    private Value lockedValues[];

    /**
     * Transaction context in force for the current step; blocks may switch it on entry and exit,
     * and it falls back to tcontext.
     */
    private TransactionContext currentTContext;

    private boolean hasPipe;

    /**
     * Status passed to close while execution was still running, applied by the execution path once
     * it stops.
     */
    private int statusToCloseWith;

    private long startTime = System.currentTimeMillis();
    private long startShutdownTime;
    /**
     * Timing figures in milliseconds, reported to ServerProfile by internalClose.
     */
    private long initTime,  invokeTime, executeTime,  shutdownTime,  totalTime;

    /**
     * Evaluated once when the class is initialized.
     */
    static String forceLoadingOfBundle =
        ScriptExceptionValue.getExceptionValue(1900011);

    //--------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------

    public ScriptInstance(Request parentRequest,
                          TransactionContext tcontext, int dataSourceId,
                          boolean isInternal,
                          ScriptProcedure scriptProc, Path procedurePath, Procedure proc)
    {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, proc);
        this.scriptProc = scriptProc;
        // A null procedure leaves sourceCode unset; every other method dereferences scriptProc, so
        // it must be supplied before initialize.
        if (scriptProc != null) sourceCode = scriptProc.getSourceCode();
    }

    //--------------------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------------------

    public void initialize() {
        if (logger.isDebug()) logger.debug("Initializing script " + scriptProc.getQualifiedName());

        long startInit = System.currentTimeMillis();
        // Resets the block stack and starts at the root step, so a call to initialize always
        // begins execution from the top.
        blockStack = new ArrayList();
        currentBlock = 0;
        currentStep = scriptProc.getRootStep();
        vars = new ScriptVariables(scriptProc.getVariablesDataType());
        Parameter[] params = scriptProc.getParameterInfo();
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();
            // Only parameters with direction 4 or 8 are checked here; of those, the ones typed as
            // pipes are opened before execution so they exist as soon as the request starts.
            if (dir == 4 || dir == 8) {
                int index = i + ScriptVariables.PARAM_BASE;
                DataType dt = vars.getDataType().getElement(index).getDataType();
                if (dt.getBaseType() == 4098 && dt.getSubType() == 4229) {
                    ScriptPipeValue pipe = (ScriptPipeValue)vars.getValue(index);
                    pipe.open(this, currentTContext, vars, false);
                    // Records that at least one pipe parameter was opened.
                    hasPipe = true;
                }
            }
        }

        initTime = System.currentTimeMillis() - startInit;
    }


    /**
     * Variant that resumes with an existing variable set at a given step; it does not open pipes
     * or measure initTime.
     */
    public void initialize(ScriptVariables vars, ScriptStep firstStep) {
        if (logger.isDebug()) logger.debug("Initializing script for compensation " + scriptProc.getQualifiedName());
        
        blockStack = new ArrayList();
        currentBlock = 0;
        currentStep = firstStep;
        this.vars = vars;

    }

   /**
    * Taken under closeLock so starting work cannot interleave with a concurrent close or cancel
    * deciding on the status.
    */
   protected void startWork() {
        synchronized (closeLock)      {
            super.startWork();
        }
    }
   
    public void invoke(Value[] args) {
        logger.debug("Invoking script");
        // Fails before any argument is stored if the request has already been cancelled.
        testCancelled();

        long startInvoke = System.currentTimeMillis();

        if (tcontext.isTracingOn()) tcontext.addTraceMessage(this, "Begin script " + scriptProc.getQualifiedName());

        // paramValues keeps the raw arguments while storeInArgs copies the input ones into the
        // script variables.
        paramValues = args;

        storeInArgs(args);
        prepareInvoke(args);

        // With a separate thread, invoke returns once the job is queued and invokeTime covers only
        // the hand-off; status and close handling then happen in ExecThread.run.
        if (scriptProc.getUseSeparateThread()) {
            startRunThread();
            invokeTime = System.currentTimeMillis() - startInvoke;
        }

        else {
            try {
                execute();
            }
            catch (RuntimeException e) {
                // Recorded so getOutputValues rethrows it and postExecuteCleanup passes it to
                // pipes; if the request was closed meanwhile the caller gets ScriptException
                // 1900006 instead.
                exception = e;
                if (isClosed()) throw new ScriptException(1900006);
                else throw e;
            }
            finally {
                try {
                    // Pipes are finished before the status is settled, so readers of a pipe see
                    // its end even if closing then fails.
                    postExecuteCleanup();
                }
                finally {
                    synchronized(closeLock) {
                        try {
                            // Status 5 means close arrived during execution, so the close it
                            // deferred is completed here with the status it stored.
                            if (getStatus() == 5) {
                                internalClose(statusToCloseWith);
                            }
                            else {
                                // A run with no exception sets status 4 and leaves the request
                                // open for output retrieval; a failure sets 7 and closes at once.
                                if (exception == null) setStatus(4);
                                else {
                                    setStatus(7);
                                    internalClose(REQUEST_STATUS_FAILED);
                                }
                            }
                        }
                        catch (Throwable t) {
                            // Errors while settling the status are logged only at debug level when
                            // the deferred close status was 8.
                            if (statusToCloseWith == 8) logger.debug(t);
                            else logger.log(t);
                        }
                        finally { closeLock.notifyAll(); }
                    }

                    invokeTime = System.currentTimeMillis() - startInvoke;
                    // Running inline, execution time equals the whole invoke time.
                    executeTime = invokeTime;
                }
            }
        }
    }

    public void setProcedure(Procedure proc) {
        procedure = proc;
    }

    /** @{inheritDoc} */
    public String getRequestType() {
        return "SQL Script";
    }
    
    /** @{inheritDoc} */
    public List<RequestInfo> getChildRequests() {
        // Scans every script variable for cursors and procedure calls that have run, reporting
        // each as a child request.
        Value values[] = vars.getValueArray();
        List<RequestInfo> reqs = new ArrayList<>();
        for (Value v : values) {
            if (v != null) {
                // Acquiring and releasing the value's monitor makes this wait for any thread
                // currently holding it before its counters are read.
                synchronized (v) {}
            }
            if (v instanceof ScriptCursorValue) {
                ScriptCursorValue scv = (ScriptCursorValue)v;
                // A cursor still open is reported with its open count; otherwise, if it has been
                // executed, with its execution count.
                if (scv.getOpenCount() > 0) {
                    RequestInfo info = new RequestInfo(3, scv.getLastRequest(), scv.getOpenCount());
                    reqs.add(info);
                }
                else if (scv.getExecCount() > 0) {
                    RequestInfo info = new RequestInfo(2, scv.getLastRequest(), scv.getExecCount());
                    reqs.add(info);
                }
            }
            else if (v instanceof ProcedureRequestValue) {
                ProcedureRequestValue prv = (ProcedureRequestValue)v;
                if (prv.getCallCount() > 0) {
                    RequestInfo info = new RequestInfo(1, prv.getLastRequest(), prv.getCallCount());
                    reqs.add(info);
                }
            }
        }
        // Returns null rather than an empty list when no child ran.
        if (reqs.size() == 0) return null;
        return reqs;
    }
    
   public Parameter[] getParameterInfo() {
        return scriptProc.getParameterInfo();
    }

    public int getNumRowsAffected() {
        Value v = vars.getValue(ScriptVariables.VAR_NUM_ROWS_AFFECTED);
        // The row count is kept in a dedicated script variable that the steps update.
        return v.getInteger();
    }

    public Value[] getOutputValues() {
        testClosed();
        testInvoked();

        // A failure recorded by the run is rethrown on every call instead of returning values.
        if (exception != null) throw exception;
        if (lockedValues != null) return lockedValues;
        if (outValues != null) return outValues;

        Parameter[] params = scriptProc.getParameterInfo();
        int numOut = 0;
        // Find out how many are OUT or INOUT
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();
            // Counts parameters with any of the direction bits 2, 4 or 8; directions 1, 2, 4 give
            // 0, 2 and 4 after masking, so numOut is 2.
            if ((dir & 0xe) > 0) numOut++;
        }

        // collect a list
        outValues = new Value[numOut];

        int j = 0;
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();
            if ((dir & 0xe) > 0) {
                // True only for a direction of exactly 2, which gets a copy; directions 4 and 8
                // return the live variable value.
                if ((dir ^ 2) == 0) {
                    // If not in INOUT return copy of OUT parameters
                    outValues[j] = ValueFactory.copyValue(vars.getValue(i + ScriptVariables.PARAM_BASE));
                    j++;
                }
                else  // Otherwise return the real value
                    outValues[j++] = vars.getValue(i + ScriptVariables.PARAM_BASE);
            }
        }

        if (execThread != null) {
            // Holding the thread's monitor makes the execComplete check and the creation of locks
            // atomic with respect to the worker finishing.
            synchronized (execThread) {
                // If the script already finished, the plain values are returned but not cached in
                // lockedValues, so later calls return outValues.
                if (execComplete) return outValues;
                lockedValues = new Value[numOut];
                for (int i = 0; i < lockedValues.length; i++) {
                    // No use locking pipes
                    if (outValues[i].getBaseType() == 4098 && outValues[i].getSubType() == 4229)
                        lockedValues[i] = outValues[i];
                    else lockedValues[i] = new LockedValue(outValues[i]);
                }
                return lockedValues;
            }
        }
        else return outValues;
    }

    public void cancel() {
        synchronized(closeLock) {
            // Nothing to cancel once closed or once a close is already pending.
            if (isClosed() || getStatus() == 5) return;

            try {
                Value values[] = vars.getValueArray();
                for (int i = 0; i < values.length; i++) {
                    // Cancels every cursor and procedure-call variable so a running step blocked
                    // in one of them can stop; each failure is logged and skipped so the rest are
                    // still cancelled.
                    if (values[i].getBaseType() == 4098 && values[i].getSubType() == 4225) {
                        try {
                            ((ScriptCursorValue)values[i]).cancel();
                        }
                        catch (Throwable ex) {logger.debug(ex);}
                    }
                    else if (values[i].getSubType() == 4227) {
                        try {
                            ProcedureRequestValue procReqVal = ((ProcedureRequestValue)values[i]);
                            procReqVal.cancel();
                        }
                        catch (Throwable ex) {logger.debug(ex);}
                    }
                }
                Parameter[] params = scriptProc.getParameterInfo();
                for (int i = 0; i < params.length; i++) {
                    int dir = params[i].getDirection();
                    // Output parameters that are tables, cursors or pipes are cancelled as well,
                    // through the cursor interface.
                    if ((dir & 0xe) > 0) {
                        Value v = vars.getValue(i + ScriptVariables.PARAM_BASE);
                         if (v.getBaseType() == 4097 ||
                             v.getBaseType() == 4098 &&
                             (v.getSubType() == 4225 || v.getSubType() == 4229))
                        {
                            try {((ScriptCursorValue)v).cancel();}
                            catch (Exception ex) {logger.debug(ex);}
                        }
                    }
                }
            }
            finally { finishCancel(); }
        }
    }
    
    public void close(int newStatus) {
        long startShutdown = System.currentTimeMillis();

        synchronized(closeLock) {
            if (isClosed()) return;

            // Only a request at status 2, or at status 4 with a worker thread, may still be
            // executing; any other open request is closed directly below.
            if (getStatus() == 2 || (getStatus() == 4 && execThread != null)) {
                if (execThread != null) {
                    synchronized (execThread) {
                        // If the worker already completed, status 5 is not set and the request is
                        // closed immediately further down.
                        if (!execComplete) {
                            setStatus(5);
                            statusToCloseWith = newStatus;
                        }
                    }
                }
                else {
                    setStatus(5);
                    statusToCloseWith = newStatus;
                }
                if (getStatus() == 5) {
                    // Forces cursors and procedure calls closed so the executing step fails fast
                    // and the execution path can finish the close.
                    Value values[] = vars.getValueArray();
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].getBaseType() == 4098 && values[i].getSubType() == 4225) {
                            // Forcing a close: clear the query expression first
                            try {
                                ((ScriptCursorValue)values[i]).clearQueryExpression();
                                ((ScriptCursorValue)values[i]).close(true /* closing from error */);
                            }
                            catch (Throwable ex) {logger.debug(ex);}
                        }
                        else if (values[i].getSubType() == 4227) {
                            try {
                                ProcedureRequestValue procReqVal = ((ProcedureRequestValue)values[i]);
                                procReqVal.close();
                            }
                            catch (Throwable ex) {logger.debug(ex);}
                        }
                    }
               }
            }

            if (getStatus() == 5) {
                // For any status other than 8 the caller blocks until the execution path clears
                // status 5 and calls notifyAll; with 8 it returns at once and the close completes
                // later.
                if (newStatus != 8) {
                    while (getStatus() == 5) {
                        logger.debug("Close waiting for script to exit");
                        try {closeLock.wait();} catch (Exception ignore) {}
                    }
                }
            }
            else if (!isClosed()) {
                internalClose(newStatus);
            }
        }
  }
  
    /**
     * Final shutdown: closes output cursors, tables and pipes, finishes the request with the given
     * status, then publishes timings.
     */
    private void internalClose(int newStatus) {
        if (logger.isDebug()) logger.debug("Closing");

        // Keeps the first shutdown start if internalClose is reached more than once.
        if (startShutdownTime == 0) startShutdownTime = System.currentTimeMillis();

        Parameter[] params = scriptProc.getParameterInfo();
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();
            if ((dir & 0xe) > 0) {
                Value v = vars.getValue(i + ScriptVariables.PARAM_BASE);
                if (v.getBaseType() == 4097 ||
                    v.getBaseType() == 4098 &&
                    (v.getSubType() == 4225 || v.getSubType() == 4229))
                {
                    try {((ScriptCursorValue) v).close(true /* closing from error */);}
                    catch (Exception ex) {logger.debug(ex);}
                }
            }
        }

        // Runs after the output values are closed, so the request finishes only once its outputs
        // are released.
        finishClose(newStatus);

        shutdownTime = System.currentTimeMillis() - startShutdownTime;
        totalTime = System.currentTimeMillis() - startTime;

        ServerProfile.setTime("request.elapsed.sqlScript", totalTime);
        ServerProfile.setTime("request.setup.sqlScript", initTime);
        ServerProfile.setTime("request.shutdown.sqlScript", shutdownTime);
        ServerProfile.setTime("request.data.sqlScript", executeTime);
        ServerProfile.setTime("request.data.sqlScript.invoke", invokeTime);
        // Only a threaded run reports the difference between invoke and execute times.
        if (execThread != null)
            ServerProfile.setTime("request.data.sqlScript.streaming", (invokeTime - executeTime));
    }

    /**
     * Copies input arguments into the parameter variables; args holds one entry per parameter with
     * direction 1 or 2, consumed in order through j.
     */
    private void storeInArgs(Value[] args) {
        Parameter[] params = scriptProc.getParameterInfo();
        int j = 0;
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();

            if (dir == 1 || dir == 2) {
                DataType dt = vars.getDataType().getElementType(i + ScriptVariables.PARAM_BASE);
                // A parameter declared as a pipe only accepts a pipe argument, otherwise
                // ScriptException 1900040 is thrown.
                if (dt.getBaseType() == 4098 && dt.getSubType() == 4229 &&
                    (args[j].getBaseType() != 4098 ||
                     args[j].getSubType() != 4229))
                    throw new ScriptException(1900040);

                else if (dt.getBaseType() == 4098 && dt.getSubType() == 4225 &&
                         args[j].getBaseType() == 4097)
                    ((ScriptCursorValue)vars.getValue(i + ScriptVariables.PARAM_BASE)).
                        setRealTableCursor(((TableValue)args[j++]).getTableCursor());
                else
                    vars.setValue(i + ScriptVariables.PARAM_BASE, args[j++]);
            }
        }
    }

    public boolean isInPipe(int inArgNum) {
        // inArgNum is a parameter index, shifted by PARAM_BASE to find its variable type.
        DataType dt = vars.getDataType().getElementType(inArgNum + ScriptVariables.PARAM_BASE);
        if (dt.getBaseType() == 4098 && dt.getSubType() == 4229) return true;
        else return false;
    }

    private void startRunThread() {
        // The worker runs under the caller's security context and is named after the calling
        // thread.
        execThread = new ExecThread(IdentityService.Provider.getInstance().getCurrentContext(),
                                    Thread.currentThread().getName());
        ThreadPool.getInstance().runJob(execThread);
    }

    /**
     * Pooled job that executes the script and then performs the completion and status handling
     * that invoke does inline.
     */
    class ExecThread extends CompositeRunnable {

        ExecThread(SecurityContext securityContext, String parentName) {
            super("SQL Script (" + parentName + ")", securityContext);
        }

        public void run() {
            long execStart = System.currentTimeMillis();

            try {
                execute();
            }
            catch (ScriptException e) {
                exception = e;
                return;
            }
            catch (Throwable e) {
                exception = new CompositeRuntimeException(e);
                return;
            }
            finally {
                try {
                    synchronized(execThread) {
                        // Marking completion under the thread's monitor means getOutputValues
                        // either sees it and returns plain values or creates locks that are
                        // released here.
                        execComplete = true;
                        // unlock return values
                        if (lockedValues != null) {
                            for (int i = 0; i < lockedValues.length; i++) {
                                if (lockedValues[i] instanceof com.telrator.data.LockedValue)
                                    ((LockedValue)lockedValues[i]).unlock();
                            }
                        }

                        // Pipes are finished inside the same monitor, before the status is settled
                        // under closeLock.
                        postExecuteCleanup();

                        execThread.notify();
                    }
                }
                finally {
                    synchronized(closeLock) {
                        try {
                            // Status settling matches the inline path in invoke, except that an
                            // already closed request is left untouched.
                            if (getStatus() == 5) {
                                internalClose(statusToCloseWith);
                            }
                            else {
                                if (!isClosed()) {
                                    if (exception == null) setStatus(4);
                                    else {
                                        setStatus(7);
                                        internalClose(REQUEST_STATUS_FAILED);
                                    }
                                }
                            }
                        }
                        catch (Throwable t) {
                            // Failures here are also reported to the request manager because no
                            // caller is waiting on this thread.
                            RequestManager.Provider.getInstance().
                                reportThreadFailure("SQL Script exec thread", t);
                            logger.log(t);
                        }
                        finally { closeLock.notifyAll(); }
                    }

                    executeTime = System.currentTimeMillis() - execStart;
               }
            }
        }
    }

    /**
     * Gives each pipe output parameter with direction 4 or 8 the run's exception, possibly null,
     * and ends insertion so readers stop waiting.
     */
    public void postExecuteCleanup() {
        Parameter[] params = scriptProc.getParameterInfo();
        for (int i = 0; i < params.length; i++) {
            int dir = params[i].getDirection();
            if (dir == 4 || dir == 8) {
                int index = i + ScriptVariables.PARAM_BASE;
                DataType dt = vars.getDataType().getElement(index).getDataType();
                int valueType = dt.getBaseType();
                if (dt.getBaseType() == 4098 && dt.getSubType() == 4229) {
                    ScriptPipeValue pipe = (ScriptPipeValue)vars.getValue(index);
                    pipe.setException(exception);
                    pipe.finishInserting();
                }
            }
        }

        if (tcontext.isTracingOn()) tcontext.addTraceMessage(this, "End script " + scriptProc.getQualifiedName());
    }

    /**
     * Interpreter loop: plain steps are invoked and advanced, block steps are pushed and entered,
     * and a null current step pops back to the enclosing block; it returns when the block stack
     * empties.
     */
    public void execute() {
        if (logger.isDebug()) logger.debug(vars.toString());

        // Holds the pending script exception; a non-null value means handleException must run
        // before the next step.
        ScriptExceptionValue se = vars.getUnhandledExceptionValue();

        currentTContext = tcontext;
        for( ; ; ) {
            if (currentStep == null || ! currentStep.isBlockStep()) {
                // A close from another thread is turned into exception 1900006 so the script
                // unwinds through its own handlers.
                if (isClosed()) {
                    se.newException(1900006);
                    currentStep = null;
                    handleException();
                }
                if (currentStep != null) {
                    if (logger.isDebug()) logger.debug(currentStep.toString());
                    try {
                        if (tcontext.isTracingOn())
                            tcontext.addTraceMessage(this, currentStep.getLineNumber() + ": " + currentStep.trace());

                        currentStep.invoke(this, currentTContext, vars);
                    }
                    catch (TransformException tex) {
                        // A ScriptException wrapped in a DataRuntimeException inside a
                        // TransformException keeps its own code; any other transform failure is
                        // recorded as 1900011.
                        if (tex.getCause() instanceof DataRuntimeException) {
                            DataRuntimeException drex = (DataRuntimeException)tex.getCause();
                            if (drex.getCause() != null && drex.getCause() instanceof ScriptException) {
                                ScriptException scriptException = (ScriptException)drex.getCause();
                                if (se.isNull()) {
                                    if (scriptException.getCode() == 1900010)
                                        se.newException(1900010, scriptException);
                                    else
                                        se.newException(scriptException.getCode(), scriptException);
                                }
                            }
                            else se.newException(1900011, tex);
                        }
                        else se.newException(1900011, tex);
                    }
                    catch (ScriptException ex) {
                        // Script exceptions are only recorded when none is pending, so the first
                        // one is kept.
                        if (se.isNull()) {
                            Object[] x = ex.getArgs();
                            if (ex.getCode() == 1900010)
                                se.newException(1900010, ex);
                            else
                                se.newException(ex.getCode(), ex);
                        }
                    }
                    catch (DataRuntimeException dre) {
                        if (dre.getCause() instanceof ScriptException) {
                            ScriptException ex = (ScriptException)dre.getCause();
                            if (se.isNull()) {
                                Object[] x = ex.getArgs();
                                if (ex.getCode() == 1900010)
                                    se.newException(1900010, ex);
                                else se.newException(ex.getCode(), ex);
                            }
                        }
                        else se.newException(1900011, dre);
                    }
                    catch (Throwable ex) {
                        se.newException(1900011, ex);
                    }
                    if (!se.isNull()) { handleException(); }
                    else currentStep = currentStep.getNextStep();
                }

                // A null step means the current block's body ended: the block either loops again
                // through doAgain or is exited and execution continues after it.
                while (currentStep == null) {
                    if (blockStack.size() == 0) return;
                    ScriptStep block = ((BlockEntry)blockStack.get(blockStack.size()-1)).block;
                    try {
                        if (block.doAgain(this, currentTContext, vars))
                            currentStep = block.getBlockEntryStep(this, currentTContext, vars);
                        else {
                            handleBlockExit(false);
                            if (blockStack.size() == 0) return;
                            currentStep = block.getNextStep();
                        }
                    }
                    catch (ScriptException ex) {
                        if (se.isNull()) se.newException(1900011, ex);
                    }
                    catch (CompositeRuntimeException ex) { se.newException(1900011, ex); }
                    // If the failure came while leaving a block, the block itself is used as the
                    // current step so handleException records it.
                    if (!se.isNull()) { if (currentStep == null) currentStep = block; handleException(); }
                }
            }

            else {
                ScriptStep block = currentStep;
                // Pushed before enterBlock so a failure during entry unwinds through this block.
                blockStack.add(new BlockEntry(block, false));
                try {
                    logger.debug("Entering block");
                    if (tcontext.isTracingOn())
                        tcontext.addTraceMessage(this, block.getLineNumber() + ": " + block.trace());

                    // enterBlock may return a different transaction context, which the block's
                    // steps then use.
                    currentTContext = block.enterBlock(this, currentTContext, vars);
                }
                catch (ScriptException ex) {if (se.isNull()) se.newException(1900011, ex);}
                catch (CompositeRuntimeException ex) { se.newException(1900011, ex); }
                // On failure, continue restarts the loop with the step chosen by handleException
                // rather than asking this block for its entry step.
                if (!se.isNull()) { handleException(); continue; }

                try { currentStep = block.getBlockEntryStep(this, currentTContext, vars); }
                catch (ScriptException ex) {if (se.isNull()) se.newException(1900011, ex);}
                catch (CompositeRuntimeException ex)  { se.newException(1900011, ex); }
                if (!se.isNull()) { handleException(); }
            }
        }
    }

    /**
     * Resolves the pending exception: leave and iterate requests are handled as jumps, anything
     * else unwinds blocks until one supplies a handler or the stack empties and the exception is
     * thrown.
     */
    private void handleException() {
        ScriptExceptionValue se = vars.getUnhandledExceptionValue();

        if (currentStep != null) se.addStep(currentStep);
        else if (blockStack.size() > 0) se.addStep(((BlockEntry)blockStack.get(blockStack.size()-1)).block);

        // -9999: leave block, -9996: iterate block
        if (se.getId() == -9999 ||
            se.getId() == -9996) {

            // For these two ids the value holds the index of the target block as a decimal string.
            int blockIndex = Integer.parseInt(se.getValue());
            for (; ; ) {
                if (se.getId() == -9999) {
                    // Leave pops blocks until the popped one has the target index, then continues
                    // after it; popping without a match goes round again.
                    ScriptStep block = handleBlockExit(false);
                    if (block.getBlockIndex() == blockIndex)  {
                        currentStep = block.getNextStep();
                        se.setNull();
                        break;
                    }
                }
                else if (se.getId() == -9996) {
                    // Iterate exits inner blocks until the innermost one matches, then restarts it
                    // if doAgain allows, or continues after it.
                    ScriptStep block =((BlockEntry)blockStack.get(blockStack.size()-1)).block;
                    if (block.getBlockIndex() == blockIndex) {
                        if (block.doAgain(this, currentTContext, vars))
                            currentStep = block.getBlockEntryStep(this, currentTContext, vars);
                        else currentStep = block.getNextStep();
                        se.setNull();
                        break;
                    }
                    else handleBlockExit(false);
                }
                else throw new IllegalStateException("Unknown exception id " + se.getId());

                // Reaching an empty stack without a match means the target index is not on the
                // stack.
                if (blockStack.size() == 0) {
                    throw new IllegalStateException("Leave / Iterate attempted for non-existant block " + blockIndex);
                }
            }
            return;
        }

        currentStep = null;
        while (currentStep == null) {
            BlockEntry entry = (BlockEntry)blockStack.get(blockStack.size()-1);
            // A block whose handler is already running is not asked again, so an exception raised
            // inside a handler goes to the enclosing block.
            if (!entry.inExceptionHandler)
                currentStep = entry.block.getExceptionEntryStep(currentTContext, vars);

            if (currentStep != null) {
                entry.inExceptionHandler = true;
                break;
            }

            // Passes whether an exception is still pending, so exit errors are suppressed in that
            // case.
            handleBlockExit(!se.isNull());
            // If the exception is no longer pending after the exit, execution resumes after the
            // exited block.
            if (se.isNull()) {
                currentStep = entry.block.getNextStep();
                break;
            }

            if (blockStack.size() == 0) {
                if (logger.isDebug()) logger.debug("Unhandled Exception being passed on: "  + se);

                int code = se.getId();
                Throwable t = se.getException();
                // Codes 1900010 and -1 are rethrown as 1900010 carrying the exception's name,
                // value and step trace.
                if (code == 1900010 || code == -1) {
                    String name = se.getName();
                    throw new ScriptException(t, 1900010,
                                              name, se.getValue(), se.getTrace());
                }
                else if (t instanceof ScriptException) {
                    Object[] args = ((ScriptException)t).getArgs();
                    // An existing ScriptException gets the trace as its last argument, overwriting
                    // what was there, or as its only argument when it has none.
                    if (args == null || args.length == 0) ((ScriptException)t).setArgs(new Object[] {se.getTrace()});
                    else args[args.length-1] = se.getTrace();
                    throw (ScriptException)t;
                }
                else if (t != null) throw new ScriptException(t, code, se.getTrace());
                else throw new ScriptException(code, se.getTrace());
            }
        }
    }

    /**
     * Pops the innermost block, lets it end its transaction work, and returns it so callers can
     * compare block indexes.
     */
    private ScriptStep handleBlockExit(boolean hasException) {
        BlockEntry entry = (BlockEntry)blockStack.remove(blockStack.size()-1);
        logger.debug("Exiting block");

        try { currentTContext = entry.block.exitBlock(currentTContext, vars, hasException); }
        catch (RuntimeException ex) {if (!hasException) throw ex; }
        // A null context after exit means the block gave up its transaction; the nearest enclosing
        // block with one is used, or else the request's own tcontext.
        if (currentTContext == null) {
            currentTContext = tcontext;
            for (int i = blockStack.size()-1; i >= 0; i--) {
                BlockEntry parentEntry = (BlockEntry)blockStack.get(i);
                TransactionContext tcx = parentEntry.block.getBlockTransaction(vars);
                if (tcx != null) { currentTContext = tcx; break; }
            }
            if (logger.isDebug()) logger.debug("Switching to transaction " + currentTContext);
        }

        // Once the outermost block exits, cursor-typed parameters with direction 1 are set to
        // null.
        if (blockStack.size() == 0) {
            Parameter[] params = scriptProc.getParameterInfo();
            for (int i = 0; i < params.length; i++) {
                int dir = params[i].getDirection();
                if (dir == 1) {
                    int index = i + ScriptVariables.PARAM_BASE;
                    DataType dt = vars.getDataType().getElement(index).getDataType();
                    if (dt.getBaseType() == 4098 && dt.getSubType() == 4225) {
                        vars.getValue(index).setNull();
                    }
                }
            }
        }

        return entry.block;
    }

    /**
     * One entered block and whether its exception handler is currently running.
     */
    static class BlockEntry {

        BlockEntry(ScriptStep b, boolean h) { block = b; inExceptionHandler = h; }

        ScriptStep block;
        boolean inExceptionHandler;
    }

}
