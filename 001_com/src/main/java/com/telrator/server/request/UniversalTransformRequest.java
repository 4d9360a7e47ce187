/*
 * Runs an any-to-any transform procedure as a request. invoke allocates the output array from the
 * procedure's output type and hands it, the caller's args and the child-request list to
 * TransformManager.executeUniversalTransform. getOutputValues returns that same array and
 * getChildRequests that same list. A runtime failure closes the request as failed and is rethrown,
 * and close or internalClose releases cursor-backed outputs.
 */
package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.transform.TransformManager;

import java.util.ArrayList;
import java.util.List;

public class UniversalTransformRequest extends AbstractProcedureRequest {

    /**
     * Nothing in this class assigns it, so getNumRowsAffected returns -1.
     */
    private int numRowsAffected = -1;

    private Value outValues[];

    /**
     * Passed to executeUniversalTransform; getChildRequests reports it, or null while it is empty.
     */
    private ArrayList<RequestInfo> childReqInfos = new ArrayList<>();

    public UniversalTransformRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId,
            boolean isInternal, Path procedurePath, Procedure proc) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, proc);
    }

    @Override
    public void invoke(Value[] args) {
        prepareInvoke(args);
        paramValues = args;
        try {
            TransformProcedure tp = (TransformProcedure) getProcedure();
            RecordDataType outputType = tp.getProcDataType().getOutputType();
            // One value is created per output element before the transform runs.
            outValues = outputType.createValueArray();
            TransformManager.executeUniversalTransform(this, tp, args, outValues, childReqInfos);
            // Status 4 is reached only if executeUniversalTransform returns normally.
            setStatus(4);

        } catch (RuntimeException t) {
            // The exception is recorded, cursor outputs are released, and the same exception is
            // rethrown.
            exception = t;
            internalClose(REQUEST_STATUS_FAILED);
            throw exception;
        }
    }

    @Override
    public int getNumRowsAffected() {
        return numRowsAffected;
    }

    @Override
    public Value[] getOutputValues() {
        testInvoked();
        return outValues;
    }

    @Override
    public void cancel() {
        try {
            if (outValues != null) {
                for (int i = 0; i < outValues.length; i++) {
                    if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                        outValues[i].getTableCursorFactory().cancel();
                    }
                }
            }
        } finally {
            finishCancel();
        }
    }

    @Override
    public void close(int newStatus) {
        synchronized (this) {
            // Only the first caller past this locked check-and-set reaches internalClose.
            if (isClosed() || getStatus() == 5)
                return;
            setStatus(5);
        }
        internalClose(newStatus);
    }

    public void internalClose(int newStatus) {
        // Status 5 is set here as well, because invoke's failure path calls this method without
        // close.
        setStatus(5);
        if (outValues != null) {
            for (int i = 0; i < outValues.length; i++) {
                if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                    outValues[i].getTableCursorFactory().close();
                    // The value is nulled after its factory is closed, so later cancel or close
                    // calls skip it.
                    outValues[i].setNull();
                }
            }
        }
        // paramValues is the caller's args array, and its values stay the caller's: only this
        // request's reference to them is dropped.
        paramValues = null;
        finishClose(newStatus);
    }

    @Override
    public String getRequestType() {
        return "Any to Any Transformation";
    }

    @Override
    public List<RequestInfo> getChildRequests() {
        if (childReqInfos.size() == 0)
            return null;
        return childReqInfos;
    }

}
