package com.telrator.server.repository;

import com.telrator.data.RecordDataType;

import java.util.Iterator;
import java.util.List;

/**
 * Defines a <b>Table</b> metadata to the repository. A table is
 * a basic metadata used in the server.
 */
public interface Table extends Resource {

    /**
     * Gets the column of this table with the given name. We interpret the
     * name to be a column name fully qualified with the table (and optional
     * schema) information. Note that only the last part of the name will be
     * compared to the column names as a whole. In a multi-part name, the name
     * is separated by periods, and we take the last element of the multi-part
     * name. The following are examples of names passed to this method that
     * will return the same result: "schema.table.column", "table.column", and
     * "column".
     * @param name The name of the column to find.
     * @return The column with the given name.
     */
    public Column getColumn(String name);

    /**
     * Gets the column of this table at the given logical 1-based index.
     * @param position The 1-based position of the column.
     * @return The column at the given position.
     */
    public Column getColumn(int position);

    /**
     * Gets the number of columns of this table.
     * @return The number of columns of this table.
     */
    public int getNumColumns();

    /**
     * Sets the number of columns of this table to the required count.
     * If the table already has more than this many columns defined,
     * we remove them from the end of the column list.
     * @param columnCount The number of columns
     */
    public void setNumColumns(int columnCount);

    /**
     * Ensures the column count for this table is greater than or equal
     * to the required count. No columns will be removed, and columns
     * will be added as required.
     * @param columnCount The minimum number of columns.
     */
    public void ensureNumColumns(int columnCount);

    /**
     * Gets the column of this table with the given id.
     * @param columnId The id of the column to find.
     * @return The column with the given id.
     */
    public Column getColumnById(int columnId);

    /**
     * Returns all the indexes currently defined on the receiver.
     * @return The list of Index instances.
     */
    public List<Index> getIndexes();

    /**
     * Gets the index of this table with the given name.
     * @param name The name of the index to find.
     * @return The index with the given name.
     */
    public Index getIndex(String name);

    /**
     * Returns the names of all the indexes currently defined on the receiver.
     * @return null or the names of all the Indexes defined.
     */
    public Iterator<String> getIndexNames();

    /**
     * Creates an index of this table with the given name. It is an error
     * if the named index already exists on the resource. To get an existing
     * index use the {@link #getIndex(String)} method.
     * @param name The name of the index to create.
     * @return The created index with the given name.
     */
    public Index createIndex(String name);

    /**
     * Gets the primary key of this table.
     * @return The primary key of this table.
     */
    public Index getPrimaryKey();

    /**
     * Returns the ForeignKey identified by the given name.
     * @param name The name of the key.
     * @return the ForeignKey or null of one does not exist.
     */
    public ForeignKey getForeignKey(String name);

    /**
     * Returns an Iterator over the names of all ForeignKeys defined in the receiver.
     * @return an Iterator over String names from the set of all defined ForeignKeys.
     */
    public Iterator<String> getForeignKeyNames();

    /**
     * Creates a new ForeignKey for the given name in the receiver.
     * This method will return null if a ForeignKey already
     * exists with the given name.
     * @param name name The name of the ForeignKey to create.
     * @return the newly created ForeignKey or null if the FK already exists in the receiver.
     */
    public ForeignKey createForeignKey(String name);

    /**
     * Gets the type of table of this resource.
     * @return The type of table of this resource.
     */
    public byte getTableType();

    /**
     * Sets the type of table of this resource.
     * @param subtype The type of table of this resource.
     */
    public void setTableType(byte subtype);

    /**
     * Gets the columns of this table.
     * @return An array of column instances.
     */
    public Column[] getColumns();

    /**
     * Gets the data type of this table.
     * @return The data type of this table.
     */
    public RecordDataType getTableDataType();

    /**
     * Sets the data type of this table.
     * @param datatype The data type of this table.
     */
    public void setTableDataType(RecordDataType datatype);
}
