/*
 * Runs an XQuery transform procedure as a request. invoke creates the output values from the
 * procedure's output type and requires exactly one output with base type 269, which it passes as
 * an XmlValue to TransformManager.executeXQueryTransform along with the args and the child-request
 * list. getOutputValues and getChildRequests return that array and list. Failures close the
 * request as failed and are rethrown, and close or internalClose releases cursor-backed outputs.
 */
package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.transform.TransformManager;

import java.util.ArrayList;
import java.util.List;

public class XQueryTransformRequest extends AbstractProcedureRequest {

    /**
     * Nothing in this class assigns it, so getNumRowsAffected returns -1.
     */
    private int numRowsAffected = -1;

    private Value outValues[];

    /**
     * Passed to executeXQueryTransform; getChildRequests reports it, or null while it is empty.
     */
    private ArrayList<RequestInfo> childReqInfos = new ArrayList<>();

    public XQueryTransformRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId,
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
            outValues = outputType.createValueArray();
            // Any other output shape throws IllegalArgumentException. That is a RuntimeException,
            // so the catch below records it, closes the request as failed and rethrows it.
            if (outValues.length == 1 && outValues[0].getBaseType() == 269) {
                TransformManager.executeXQueryTransform(this, tp, args, (XmlValue)outValues[0], childReqInfos);
            } else {
                throw new IllegalArgumentException("XQuery transforms must have one output of type xml.");
            }
            // Status 4 is set only after the transform returns normally.
            setStatus(4);

        } catch (RuntimeException t) {
            // The exception is kept on the request before cleanup, then the same object is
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
        // Status 5 is set again because invoke's failure path calls this method without close.
        setStatus(5);
        if (outValues != null) {
            for (int i = 0; i < outValues.length; i++) {
                if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                    outValues[i].getTableCursorFactory().close();
                    // Nulling the value after closing its factory makes later cancel or close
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
        return "XQuery Transformation";
    }

    @Override
    public List<RequestInfo> getChildRequests() {
        if (childReqInfos.size() == 0)
            return null;
        // This is the same list object that executeXQueryTransform received, not a copy.
        return childReqInfos;
    }

}
