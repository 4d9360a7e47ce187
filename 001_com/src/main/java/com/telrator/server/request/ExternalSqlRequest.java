/*
 * Runs a SQL procedure as a packaged query against its pass-through data source. invoke() checks
 * the procedure's parameters, which must include exactly one record-typed output. It then resolves
 * the data source by path and reuses or opens a connection to it. The result cursor is exposed as
 * a single output value. Status and failure are recorded in the finally block, and close() and
 * cancel() release or cancel the cursor held in that value.
 */
package com.telrator.server.request;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;

public class ExternalSqlRequest
extends AbstractProcedureRequest {
    /**
     * Taken from the transaction when it already has one for the data source, otherwise obtained
     * from the data source.
     */
    private DataSourceConnection connection;
    /**
     * Remains -1 unless the query completes, when it becomes 0.
     */
    private int numRowsAffected = -1;
    private Value[] outValues;
    private RecordDataType outDataType;
    /**
     * When true, parameter checks are skipped and the flag is passed to executePackagedQuery; it
     * must be set before invoke().
     */
    private boolean testResult = false;

    public ExternalSqlRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal, Path procedurePath, Procedure proc) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, proc);
    }

    @Override
    public void invoke(Value[] args) {
        try {
            this.prepareInvoke(args);
            this.paramValues = args;
            Procedure proc = this.getProcedure();
            if (!this.testResult) {
                RecordDataType procOutDataType = null;
                boolean hasOut = false;
                for (int i = 0; i < proc.getNumParameters(); ++i) {
                    DataType dt;
                    Parameter param = proc.getParameter(i);
                    // A parameter with direction 2 is rejected outright with code 1900304.
                    if (param.getDirection() == 2) {
                        throw new QueryEngineException(1900304);
                    }
                    // Only directions 4 and 8 count as output here. A second output, or none at
                    // all, fails with code 1900303.
                    if (param.getDirection() != 4 && param.getDirection() != 8) continue;
                    if (hasOut) {
                        throw new QueryEngineException(1900303);
                    }
                    dt = param.getDataType();
                    // The output must be a record type (base type 4097) with at least one element,
                    // because its type describes the result rows.
                    if (dt.getBaseType() != 4097 || ((RecordDataType)dt).getNumElements() == 0) {
                        throw new QueryEngineException(1900441);
                    }
                    procOutDataType = (RecordDataType)dt;
                    this.outDataType = procOutDataType;
                    hasOut = true;
                }
                if (!hasOut) {
                    throw new QueryEngineException(1900303);
                }
            }
            RepositoryConnection repoConn = this.tcontext.getRepositoryConnection();
            // The pass-through data source is named by path and looked up as a resource of type 8;
            // a missing one is stored as the failure before being thrown.
            String dsName = ((SQLProcedure)proc).getPassThroughDataSource();
            Resource resource = repoConn.getResource(new Path(dsName), (short)8);
            if (resource == null) {
                this.exception = new IllegalStateException("Data source not found");
                throw this.exception;
            }
            this.connection = this.tcontext.getConnection(resource.getId());
            if (this.connection == null) {
                DataSource datasource = this.tcontext.getDataSource(resource.getId());
                this.connection = datasource.getDataSourceConnection(this.tcontext);
            }
            TableCursor result = this.connection.executePackagedQuery(proc.getId(), args, this.testResult);
            // One output value is created from the cursor's own type, and it serves the cursor
            // through a wrapper factory.
            this.outValues = new Value[1];
            this.outValues[0] = result.getDataType().createValue();
            this.outValues[0].setTableCursorFactory(new TableCursorWrapper(result));
            this.numRowsAffected = 0;
        }
        catch (IafException e) {
            // These are stored wrapped, so the finally block fails the request for them as well.
            this.exception = new CompositeRuntimeException(e);
            throw this.exception;
        }
        catch (DataSourceException e) {
            this.exception = new CompositeRuntimeException(e);
            throw this.exception;
        }
        catch (RuntimeException e) {
            // Storing the exception lets the finally block tell failure from success.
            this.exception = e;
            throw e;
        }
        finally {
            // Success sets status 4. Failure sets status 7 and closes the request as failed, which
            // also closes any cursor already wrapped.
            if (this.exception == null) {
                this.setStatus(4);
            } else {
                this.setStatus(7);
                this.internalClose(REQUEST_STATUS_FAILED);
            }
            // Under the same lock close() takes, a request already marked closed gets the cursor
            // it just wrapped closed here.
            synchronized (this) {
                if (this.isClosed() && this.outValues != null && this.outValues[0].getTableCursorFactory() != null) {
                    this.outValues[0].getTableCursorFactory().close();
                }
            }
        }
    }

    @Override
    public int getNumRowsAffected() {
        return this.numRowsAffected;
    }

    @Override
    public Value[] getOutputValues() {
        this.testInvoked();
        return this.outValues;
    }

    public RecordDataType getOutDataType() {
        return this.outDataType;
    }

    @Override
    public void cancel() {
        try {
            if (this.outValues != null) {
                for (int i = 0; i < this.outValues.length; ++i) {
                    if (this.outValues[i] == null || this.outValues[i].getBaseType() != 4097 || this.outValues[i].getTableCursorFactory() == null) continue;
                    this.outValues[i].getTableCursorFactory().cancel();
                }
            }
        }
        finally {
            this.finishCancel();
        }
    }

    @Override
    public void close(int newStatus) {
        synchronized (this) {
            // Status 5 is set inside the lock, so when callers race, only the first proceeds to
            // internalClose and the rest return.
            if (this.isClosed() || this.getStatus() == 5) {
                return;
            }
            this.setStatus(5);
        }
        this.internalClose(newStatus);
    }

    public boolean getTestResult() {
        return this.testResult;
    }

    public void setTestResult(boolean testResult) {
        this.testResult = testResult;
    }

    /**
     * Closes every record-typed output cursor, then passes the requested final status to
     * finishClose.
     */
    private void internalClose(int newStatus) {
        this.setStatus(5);
        if (this.connection != null) {
        }
        if (this.outValues != null) {
            for (int i = 0; i < this.outValues.length; ++i) {
                if (this.outValues[i] == null || this.outValues[i].getBaseType() != 4097 || this.outValues[i].getTableCursorFactory() == null) continue;
                this.outValues[i].getTableCursorFactory().close();
            }
        }
        this.finishClose(newStatus);
    }

    @Override
    public String getRequestType() {
        return "Packaged Query";
    }
}
