/*
 * Holds one fetched page of rows, the running count of rows read from the cursor so far, and
 * whether reading stopped at the row cap.
 */
package com.telrator.server.api.core.execute;

import com.telrator.data.Value;

import java.util.List;

public class TabularValue
{
    List<Value[]> rows;
    long          totalRowCount;
    boolean       hasMoreRows;

    public List<Value[]> getRows()
    {
        return rows;
    }

    public long getTotalRowCount()
    {
        return totalRowCount;
    }

    public boolean isHasMoreRows()
    {
        return hasMoreRows;
    }

    public TabularValue(List<Value[]> rows, long totalRowCount, boolean hasMoreRows)
    {
        this.rows = rows;
        this.totalRowCount = totalRowCount;
        this.hasMoreRows = hasMoreRows;
    }

}
