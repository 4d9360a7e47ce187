package com.telrator.server.request;

import com.telrator.data.TableCursor;

/**
 * Request for SQL work: adds the data source id, execution, the result cursor, checks for DDL and
 * SELECT statements, whether the query cache was used, and the max-rows and
 * null-unauthorized-columns settings.
 */
public interface SqlRequest extends Request {

    /**
     * Returns the datasource id
     *
     * @return the datasource id
     */
    public int getDatasourceId();

    /**
     * Executes the request
     */
    public void execute();

    /**
     * Returns the result cursor
     *
     * @return the result cursor
     */
    public TableCursor getResultCursor();

    /**
     * Returns whether query cache was used
     *
     * @return whether query cache was used
     */
    public boolean usedQueryCache();

    /**
     * Returns whether this request is a DDL request
     *
     * @return whether this request is a DDL request
     */
    public boolean isDdl();

    /**
     * Returns whether this request is a SELECT request
     *
     * @return whether this request is a SELECT request
     */
    public boolean isSelect();

    /**
     * Sets whether to null unauthorized columns
     *
     * @param nullUnauthorizedColumns whether to null unauthorized columns
     */
    public void setNullUnauthorizedColumns(boolean nullUnauthorizedColumns);

    /**
     * Returns the max rows
     *
     * @return the max rows
     */
    public int getMaxRows();

    /**
     * Sets the max rows
     * @param maxRows the max rows
     */
    public void setMaxRows(int maxRows);
}
