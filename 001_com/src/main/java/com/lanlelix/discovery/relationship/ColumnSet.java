/*
 * Names a set of columns in one table by table id and column ids, with optional names used only
 * for display. Equality uses the table id and the ordered column ids, so the same columns in
 * another order form a different set, and names never affect equality or hashing.
 */
package com.lanlelix.discovery.relationship;

import com.telrator.server.repository.Column;

import java.io.Serializable;

/**
 * A ColumnSet identifies a list of columns in a single table.
 */
public class ColumnSet implements Serializable {
    public int tableId;
    public String tableName;
    public int[] columnIds;
    public String[] columnNames;

    public ColumnSet(String tableName, int tableId, String[] columnNames, int[] columnIds) {
        // Only the ids are required, since equals, hashCode and the fallback toString read them;
        // the table name and column names may be null.
        if (columnIds == null)
            throw new NullPointerException();

        this.tableName = tableName;
        this.tableId = tableId;
        this.columnNames = columnNames;
        this.columnIds = columnIds;
    }

    /**
     * Prints "table.col1,col2" when names exist, else "tableId-id1,id2"; both forms read element
     * 0, so an empty array throws.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (tableName != null && columnNames != null) {
            buf.append(tableName + "." + columnNames[0]);
            for (int ii = 1; ii < columnNames.length; ii++) {
                buf.append(",");
                buf.append(columnNames[ii]);
            }
        } else {
            buf.append(tableId + "-" + columnIds[0]);
            for (int ii = 1; ii < columnIds.length; ii++) {
                buf.append(",");
                buf.append(columnIds[ii]);
            }
        }
        return buf.toString();
    }

    public int hashCode() {
        // Table id shifted left 15 bits plus the sum of ids; for example, table 2 with columns 3
        // and 5 gives 65536 + 8 = 65544. Equal arrays give equal sums, so this matches equals.
        int hash = tableId << 15;
        for (int ii : columnIds) {
            hash += ii;
        }
        return hash;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnSet))
            return false;
        ColumnSet other = (ColumnSet)obj;
        return tableId == other.tableId && equals(columnIds, other.columnIds);
    }

    private static boolean equals(int[] arr1, int[] arr2) {
        if (arr1 == null && arr2 == null)
            return true;

        if (arr1 == null || arr2 == null)
            return false;

        if (arr1.length != arr2.length)
            return false;

        for (int ii = 0; ii < arr1.length; ii++) {
            if (arr1[ii] != arr2[ii])
                return false;
        }

        return true;
    }

    /**
     * Compares repository Column objects to ids position by position through getId(); a null
     * element in columns throws.
     */
    public static boolean equals(Column[] columns, int[] columnIds) {
        if (columns == null && columnIds == null)
            return true;

        if (columns == null || columnIds == null)
            return false;

        if (columns.length != columnIds.length)
            return false;

        for (int ii = 0; ii < columnIds.length; ii++) {
            if (columns[ii].getId() != columnIds[ii])
                return false;
        }

        return true;
    }
}
