/*
 * Base class for requests that run a SQL statement. It keeps the statement text, which serves as
 * the request's source code, the text logged at start and part of toString, and a row limit.
 * Execution, result cursors and cancel are left to subclasses.
 */
package com.telrator.server.request;

import com.telrator.data.TableCursor;

public abstract class AbstractSqlRequest extends AbstractRequest implements SqlRequest {

    protected String sqlText;
    /**
     * 0 until setMaxRows is called.
     */
    protected int maxRows;

    public AbstractSqlRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal, String sqlText) {
        super(parentRequest, tcontext, dataSourceId, isInternal);
        this.sqlText = sqlText;
    }

    @Override
    public String getSourceCode() {
        return sqlText;
    }

    public int getDatasourceId() {
        // Returns the inherited dataSourceId, after the constructor has resolved an
        // Integer.MIN_VALUE argument.
        return dataSourceId;
    }

    @Override
    public abstract void execute();

    @Override
    public abstract TableCursor getResultCursor();

    @Override
    public abstract boolean usedQueryCache();

    @Override
    public abstract boolean isSelect();

    @Override
    public abstract void cancel();

    @Override
    protected String addToString() {
        return ", sqlText=\"" + sqlText + "\"";
    }

    @Override
    public DeadRequest generateDeadRequest() {
        // Lets the request be represented by a DeadSqlRequest built from it.
        return new DeadSqlRequest(this);
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

}
