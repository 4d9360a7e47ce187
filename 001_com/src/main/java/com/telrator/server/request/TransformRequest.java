/*
 * Runs a transform procedure as a request: it locates the transform's source, gets one source
 * value from it, passes that value to TransformManager.executeTransform and exposes the resulting
 * cursor as a single output value. For subtype -126 it instead runs a fixed anonymous SQL script
 * and returns that script's outputs unchanged. A table source is fetched straight from its data
 * source connection. A procedure source runs as a child request whose inputs must line up with the
 * transform's own inputs. invoke must run before getOutputValues, and outValues and sourceRequest
 * are the state that cancel, close and getChildRequests act on afterwards.
 */
package com.telrator.server.request;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorFactory;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.transform.TransformException;
import com.telrator.server.transform.TransformManager;

import java.util.ArrayList;
import java.util.List;

public class TransformRequest extends AbstractProcedureRequest {
    private static final Logger logger = Logger.getLogger(TransformRequest.class);

    /**
     * Child request for a script or procedure source; it stays null for a table source, is closed
     * together with this request and is the one entry reported by getChildRequests.
     */
    private ProcedureRequest   sourceRequest;

    /**
     * Nothing in this class assigns it, so getNumRowsAffected returns -1.
     */
    private int                numRowsAffected = -1;

    /**
     * Null until invoke sets it; internalClose closes and nulls any element with base type 4097.
     */
    private Value              outValues[];

    public TransformRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId,
            boolean isInternal, Path procedurePath, Procedure proc) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, proc);
    }

    @Override
    public void invoke(Value[] args) {

        // prepareInvoke runs outside the try, so a failure there does not go through
        // internalClose.
        prepareInvoke(args);
        paramValues = args;
        try {
            TransformProcedure tp = (TransformProcedure) getProcedure();
            Metadata source;
            Value sourceValue = null;

            RepositoryConnection repoConn = tcontext.getRepositoryConnection();
            // Get source resource based on type of transform
            if (tp.getSourceType() == 4) {
                source = repoConn.getResource(tp.getSourcePath(), tp.getSourceType(), 8);
            } else {
                source = repoConn.getResource(tp.getSourcePath(), tp.getSourceType(), 4);
            }
            if (tp.getSubType() == -126) {
                // The fixed script declares one IN and two OUT parameters and is invoked with the
                // caller's own args; the transform's source path plays no part in this branch.
                String script = "PROCEDURE transform(IN varcharElement VARCHAR(255), OUT charColumn CHAR(255), OUT charColumn2 CHAR(255))\nBEGIN\n"
                        + "  SET charColumn = varcharElement;\nEND";
                sourceRequest = RequestManager.Provider.getInstance().createAnonymousSqlScriptRequest(this, tcontext,
                        script, "transform");
                sourceRequest.invoke(args);
                Value[] outputs = sourceRequest.getOutputValues();
                // A non-null second output is turned into error 1900015 carrying its text;
                // otherwise the script's outputs become this request's outputs, and
                // executeTransform is not called.
                if (outputs.length > 1 && outputs[1] != null && !outputs[1].isNull()) {
                    throw new TransformException(1900015, tp.getPath(), outputs[1].toString());
                }

                outValues = outputs;
            } else {
                // The repository lookup found nothing at the source path, so there is no value to
                // transform.
                if (source == null) {
                    throw new TransformException(1900002, tp.getSourcePath());
                }
                if (source != null) {
                    // Table source: fetch the value directly from its data source connection
                    if (source.getType() == 4) {
                        Tree sourceTree = (Tree) source;
                        try {
                            // An already open connection for the tree's data source is reused; a
                            // new one is opened from the DataSource only when the transaction has
                            // none.
                            DataSourceConnection cn = tcontext.getConnection(sourceTree.getDatasourceId());
                            if (cn == null) {
                                DataSource ds = tcontext.getDataSource(sourceTree.getDatasourceId());
                                cn = ds.getDataSourceConnection(tcontext);
                            }
                            // The value fetched by the tree's id is the single input handed to
                            // executeTransform below.
                            sourceValue = cn.fetch(sourceTree.getId());
                        } catch (DataSourceException e) {
                            // Checked data source failures go through
                            // CompositeRuntimeException.rethrow rather than being declared by
                            // invoke.
                            CompositeRuntimeException.rethrow(e);
                        } catch (IafException e) {
                            CompositeRuntimeException.rethrow(e);
                        }
                    } else {
                        // Only source types 4 and 3 are handled; any other type is reported with
                        // its numeric value.
                        if (source.getType() != 3) {
                            throw new TransformException(1900003, Short.toString(source.getType()));
                        }

                        // The child is created under the same lock that close uses to set status
                        // 5. Either close has already run and this throws, or sourceRequest is
                        // assigned before close can proceed, so internalClose can close it.
                        synchronized (this) {
                            if (isClosed() || getStatus() == 5)
                                throw new QueryEngineException(1900402);
                            sourceRequest = RequestManager.Provider.getInstance().createProcedureRequestNoAuthCheck(this, tcontext,
                                    source.getDatasourceId(), tp.getSourcePath(), (Procedure) source);
                        }

                        // verify params of transform and source match
                        List<Parameter> inputs = new ArrayList<Parameter>();
                        // Only parameters with a nonzero direction & 3 are kept, in declaration
                        // order, so the two lists can be paired by position.
                        for (int i = 0; i < procedure.getNumParameters(); i++) {
                            Parameter param = procedure.getParameter(i);
                            if ((param.getDirection() & 3) != 0) {
                                inputs.add(param);
                            }
                        }

                        List<Parameter> sourceInputs = new ArrayList<Parameter>();
                        Procedure sourceProc = (Procedure) source;
                        for (int i = 0; i < sourceProc.getNumParameters(); i++) {
                            Parameter param = sourceProc.getParameter(i);
                            if ((param.getDirection() & 3) != 0) {
                                sourceInputs.add(param);
                            }
                        }
                        // Error 1900008 is thrown when the filtered counts differ, before any
                        // pairing by position.
                        if (inputs.size() != sourceInputs.size()) {
                            throw new TransformException(1900008);
                        }
                        boolean matchDirection = false;
                        for (int i = 0; i < inputs.size(); i++) {
                            Parameter param1 = inputs.get(i);
                            Parameter param2 = sourceInputs.get(i);

                            matchDirection = false;
                            // Example: directions 1 and 2 give 1 & 3 = 1 and 2 & 3 = 2, both
                            // nonzero, so they match under these subtypes. In the exact branch
                            // they differ, so the pair fails.
                            if (procedure.getType() == 3
                                    && (procedure.getSubType() == -117
                                            || procedure.getSubType() == -118)) {
                                // For these transform subtypes only the direction group has to match:
                                // both in the input group, or both in the output group
                                if ((((param1.getDirection() & 3) > 0)
                                        && ((param2.getDirection() & 3) > 0))
                                        || (((param1.getDirection() & 0xe) > 0)
                                                && ((param2.getDirection() & 0xe) > 0))) {
                                    matchDirection = true;
                                }
                            } else {
                                // Otherwise the directions must match exactly
                                matchDirection = (param1.getDirection() == param2.getDirection());
                            }
                            // Both parameter names are logged before error 1900009 is thrown, and
                            // the error carries both names and data types.
                            if (!matchDirection) {
                                logger.log("XSLT Procedure: " + tp.getPath().toString() + ", Param1(XSLT Inputs): "
                                        + param1.getName());
                                logger.log("SourceProcedure:" + source.getPath().toString()
                                        + ", Param2(Source Inputs): " + param2.getName());
                                throw new TransformException(1900009, param1.getName(),
                                        param1.getDataType(), param2.getName(), param2.getDataType());
                            }
                        }

                        // The caller's args go to the source unchanged, which relies on the input
                        // layout check above.
                        sourceRequest.invoke(args);
                        Value[] outputs = sourceRequest.getOutputValues();
                        if (outputs.length > 1 && outputs[1] != null && !outputs[1].isNull()) {
                            throw new TransformException(1900015, tp.getPath(), outputs[1].toString());
                        }
                        // Only the source's first output is passed on as the value to transform.
                        sourceValue = outputs[0];
                    }
                }

                // A null cursor is allowed here and is handled below.
                TableCursor tc = TransformManager.executeTransform(tp, sourceValue, tcontext);

                // Wrap the cursor in a TableCursorWrapper and return it as a table value
                TableCursorFactory tcf = null;
                if (tc != null) {
                    tcf = new TableCursorWrapper(tc);
                }

                outValues = new Value[1];
                // Without a cursor the output is a null value of the first output element's type.
                Value tableValue = (tc != null) ? tc.getDataType().createValue()
                        : tp.getSignatureDataType().getOutputType().getElement(0).getDataType().createValue();
                // tcf is null when there is no cursor, so the null-typed value gets no factory.
                tableValue.setTableCursorFactory(tcf);
                outValues[0] = tableValue;
            }
            // Status 4 is set only after outValues holds the result.
            setStatus(4);

        } catch (RuntimeException t) {
            // The exception is stored before closing, so the request records it. internalClose
            // also closes any child already created, and the same exception is then rethrown to
            // the caller.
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
        // testInvoked guards against reading outputs before invoke.
        testInvoked();
        return outValues;
    }

    @Override
    public void cancel() {
        try {
            // Cursor factories of live outputs with base type 4097 are cancelled first, then the
            // child.
            if (outValues != null) {
                for (int i = 0; i < outValues.length; i++) {
                    if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                        outValues[i].getTableCursorFactory().cancel();
                    }
                }
            }
            // sourceRequest is read once, so the null check and the cancel call use the same
            // reference.
            ProcedureRequest sourceRequestRef = sourceRequest;
            if (sourceRequestRef != null) {
                sourceRequestRef.cancel();
            }
        } finally {
            // The finally block makes finishCancel run even if a cursor or child cancel throws.
            finishCancel();
        }
    }

    @Override
    public void close(int newStatus) {
        // The check and set run under the lock, so only one caller gets past it to internalClose;
        // a repeated close returns early.
        synchronized (this) {
            if (isClosed() || getStatus() == 5)
                return;
            setStatus(5);
        }
        internalClose(newStatus);
    }

    private void internalClose(int newStatus) {
        // Status 5 is set here too, because invoke's failure path calls this method directly,
        // without close.
        setStatus(5);
        if (outValues != null) {
            for (int i = 0; i < outValues.length; i++) {
                if (outValues[i] != null && !outValues[i].isNull() && outValues[i].getBaseType() == 4097) {
                    outValues[i].getTableCursorFactory().close();
                    // Nulling the value makes later cancel or close calls skip this element
                    // through their isNull check.
                    outValues[i].setNull();
                }
            }
        }

        if (sourceRequest != null) {
            // The child is closed with the same status as this request.
            sourceRequest.close(newStatus);
        }

        finishClose(newStatus);
    }

    @Override
    public String getRequestType() {
        return "XSLT, Basic, or Streaming Transformation";
    }

    @Override
    public List<RequestInfo> getChildRequests() {
        // Returns null when no child request exists, for example with a table source; otherwise
        // returns a one-entry list.
        if (sourceRequest != null) {
            List<RequestInfo> childRequests = new ArrayList<RequestInfo>();
            RequestInfo info = new RequestInfo(1, sourceRequest);
            childRequests.add(info);
            return childRequests;
        }
        return null;
    }

}
