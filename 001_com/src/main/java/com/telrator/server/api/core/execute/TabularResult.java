/*
 * Pages rows out of a table cursor. The cursor belongs either to a SQL request or to a procedural
 * result. fetchData reads one page per call, keeps a running row count across calls and stores the
 * page for getData. close shuts the cursor, unregisters the result from the transaction context
 * and closes the request once no related results remain.
 */
package com.telrator.server.api.core.execute;

import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.ApiColumn;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.Request;

import java.util.ArrayList;
import java.util.List;

public class TabularResult
    extends RequestResult
{
    SqlRequest      sqlRequest;
    TableCursor     proceduralCursor;
    boolean         includeMetadata = false;
    List<ApiColumn> metadata;
    Integer         rowsAffected;
    int             totalRowCount;
    boolean         completed       = false;
    TabularValue    data;


    public TabularResult(SqlRequest request, int resultNumber, int[] memberIds)
    {
        super(request, resultNumber, memberIds);
        this.sqlRequest = request;
    }

    public TabularResult(ProceduralResult result, int resultNumber, int[] memberIds,
                         TableCursor proceduralCursor)
    {
        super(result.getRequest(), resultNumber, memberIds);
        this.proceduralCursor = proceduralCursor;
        // The id nests under the parent result's id; parent "42-1" with result number 2 gives
        // "42-1-2". sqlRequest stays null, so getCursor returns the procedural cursor.
        this.id = "" + result.getId() + "-" + resultNumber;
    }

    private TableCursor getCursor()
    {
        if (sqlRequest != null)
            return sqlRequest.getResultCursor();
        else
            return proceduralCursor;
    }

    public void setIncludeMetadata(boolean includeMetadata)
    {
        this.includeMetadata = includeMetadata;
        if (includeMetadata)
            fecthMetadata();
    }

    /**
     * A missing or closed cursor counts as completed even if its rows were never read to the end.
     */
    public boolean isCompleted()
    {
        TableCursor cursor = getCursor();
        if (cursor == null || cursor.isClosed())
            return true;
        return completed;
    }

    /**
     * Returns null unless metadata was requested; the list itself is built in setIncludeMetadata.
     */
    public List<ApiColumn> getMetadata()
    {
        if (includeMetadata){
            if(metadata != null){
                return metadata;
            }
            return null;
        }
        return null;
    }

    private void fecthMetadata()
    {
        if (metadata != null)
            return;
        // The list is created before the cursor checks. If there is no cursor or type, later calls
        // get an empty list and never retry.
        metadata = new ArrayList<ApiColumn>();
        TableCursor cursor = getCursor();
        if (cursor == null)
            return;
        RecordDataType type = cursor.getDataType();
        if (type == null)
            return;
        RecordElement[] elements = type.getElements();
        if (elements == null)
            return;
        for (RecordElement element : elements)
        {
            ApiColumn col = new ApiColumn();
            col.setName(element.getName());
            col.setDataType(element.getDataType());
            metadata.add(col);
        }
    }

    private Integer getJDBCFetchRows()
    {
        int rows = NewConfig.getInteger("/server/jdbc/data/defaultFetchRows");
        // A non-positive configured value falls back to 500.
        if (rows <= 0)
        {
            return new Integer(500);
        }
        return new Integer(rows);
    }

    /**
     * Synchronized so that concurrent fetches cannot interleave reads on the shared cursor or on
     * the running count.
     */
    public synchronized void fetchData(Integer skipRows, Integer maxRows, boolean consumeRemainingRows)
    {
        // Cleared first, so every early return leaves getData returning null.
        data = null;
        TableCursor cursor = getCursor();
        if (cursor == null || cursor.isClosed())
            return;
        if (maxRows != null && maxRows.intValue() <= 0)
            return;
        List<Value[]> rows = new ArrayList<Value[]>();
        boolean haveMaxRows = false;
        boolean hasMoreRows = false;
        int rowsToSkip = (skipRows != null) ? skipRows.intValue() : 0;
        Integer jdbcFetchRows = getJDBCFetchRows();
        // Page size is never below 500, whatever the configuration says.
        if (jdbcFetchRows < 500)
            jdbcFetchRows = 500;
        Integer maxRow = null;
        // The cap is maxRows when given and no larger than the page size, otherwise the page size.
        // With a page size of 1000: maxRows 100 gives 100, maxRows 5000 gives 1000, and null gives
        // 1000.
        if (maxRows != null && (maxRows == null || maxRows <= jdbcFetchRows))
            maxRow = maxRows;
        else
            maxRow = jdbcFetchRows;
        // Once the cursor is exhausted, later calls return an empty page carrying the current
        // total.
        if (!completed)
        {
            while (true)
            {
                Value[] record = cursor.createValueArray();
                try
                {
                    completed = !cursor.next(record);
                }
                catch (RuntimeException ex)
                {
                    // The result is closed before the error is wrapped, so the cursor and the
                    // request are released.
                    close();
                    throw new ApiException(ex, "RuntimeError", 9901416, new Object[] { ex.getMessage() });
                }
                if (completed)
                    break;
                // The total counts skipped rows and rows read past the cap as well, and it keeps
                // growing across calls.
                totalRowCount++;
                // Skipping starts from the cursor's current position, not from the start of the
                // result.
                if (rowsToSkip > 0)
                {
                    rowsToSkip--;
                    continue;
                }
                if (!haveMaxRows)
                    rows.add(record);
                // With consumeRemainingRows, reading continues to the end only to count rows; the
                // extra rows are dropped and hasMoreRows stays false. Otherwise reading stops and
                // hasMoreRows is true, even when the capped row happens to be the last one.
                if (maxRow != null && rows.size() >= maxRow)
                {
                    if (consumeRemainingRows)
                    {
                        haveMaxRows = true;
                        continue;
                    }
                    hasMoreRows = true;
                    break;
                }
            }
        }
        data = new TabularValue(rows, totalRowCount, hasMoreRows);
    }

    public TabularValue getData()
    {
        return data;
    }

    public void close()
    {
        // Repeated calls do nothing.
        if (closed)
            return;
        try
        {
            // Errors from closing the cursor are swallowed so that unregistering still runs.
            try
            {
                TableCursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            catch (Exception ex)
            {
            }
            TransactionContext tcontext = request.getTransactionContext();
            // Removal comes first, so this result is not counted among the related results checked
            // next.
            tcontext.removeRequestResult(this);
            if (tcontext.getRelatedRequestResults(this).isEmpty())
            {
                if (!request.isClosed())
                    request.close(Request.REQUEST_STATUS_SUCCESS);
            }
        }
        finally
        {
            // The flag is set and the thread-local logger state is cleared even if unregistering
            // throws.
            closed = true;
            Logger.clearRequestTL();
        }
    }
}
