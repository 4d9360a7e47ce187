/*
 * Presents one foreign key of a table, stored as a record element in the table's foreign-key
 * record type. The referenced table name is kept as the element's namespace and the referenced key
 * name as its default value expression. The column pairs live in the element's own record type:
 * each entry's name is a foreign-key column and its namespace the matching primary-key column.
 * Setters check open and writable state, return early on an unchanged value and mark the key dirty
 * before writing. Deletion records the element id in the parent TableState's deletedChildren set,
 * which isDeleted reads. Two methods build record types by looking up the named columns in the
 * referenced table and in the owning table.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.repository.Path;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Table;

import java.util.HashSet;
import java.util.Set;

/***************************************************************************************************
 * Base ForeignKey class.
 */
public class ForeignKeyImpl
        extends RecordElementMetadataImpl
        implements ForeignKey
{

    /**
     * The isNew flag is passed to the superclass and later decides whether deleteInternal removes
     * the element from the connection's resource cache.
     */
    public ForeignKeyImpl(
            final RepositoryConnectionImpl connection,
            final TableImpl table,
            final RecordElementImpl element,
            final boolean isNew)
    {
        super(connection, table, element, isNew);
    }


    /*************************************
     * @return fully qualified table name this foreign key refers to.
     */
    public String getPrimaryKeyTableNameInternal()
    {
        // Reads the namespace without checking deleted or closed state; the public getter adds
        // that check.
        return element.getNamespace();
    }

    /**
     * Null is rejected with 1900110 before the superclass sees the name; any other name, including
     * an empty one, is passed on.
     */
    @Override
    public void setName(final String name)
    {
        // a foreign key must have a name
        if (null == name) {
            throw new RepositoryException(1900110);
        }

        super.setName(name);
    }

    /*******************************************
     * @see com.telrator.server.repository.ForeignKey#getPrimaryKeyTableName()
     */
    @Override
    public String getPrimaryKeyTableName()
    {
        checkDeletedOrClosed();
        return getPrimaryKeyTableNameInternal();
    }


    /*************************************
     * Set the fully qualified table name that the foreign key refers to.
     *
     * @param name - fully qualified table name this foreign key refers to.
     */
    @Override
    public void setPrimaryKeyTableName(
            final String name)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        // Null-aware equality: setting null over null, or the same text again, returns without
        // marking dirty. A different name longer than 255 characters throws 1900101.
        if ((name == null) ? (element.getNamespace() == null) : name.equals(element.getNamespace())) {
            return;
        }
        if (name != null && name.length() > 255) {
            throw new RepositoryException(1900101);
        }
        setDirty();

        element.setNamespace(name);
    }


    /*************************************
     * @return name of the primary key this foreign key refers to.
     */
    public String getPrimaryKeyNameInternal()
    {
        // The key name is kept in the element's default value expression slot.
        return element.getDefaultValueExpression();
    }

    /*******************************************
     * @see com.telrator.server.repository.ForeignKey#getPrimaryKeyName()
     */
    @Override
    public String getPrimaryKeyName()
    {
        checkDeletedOrClosed();
        return getPrimaryKeyNameInternal();
    }


    /*************************************
     * Set the primary key name that the foreign key refers to.
     *
     * @param keyName - name of the primary key this foreign key refers to.
     */
    @Override
    public void setPrimaryKeyName(
            final String keyName)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        // Same rules as setPrimaryKeyTableName: no change returns early, and more than 255
        // characters throws 1900101.
        if ((keyName == null) ? (element.getDefaultValueExpression() == null) : keyName.equals(element.getDefaultValueExpression())) {
            return;
        }
        if (keyName != null && keyName.length() > 255) {
            throw new RepositoryException(1900101);
        }
        setDirty();

        element.setDefaultValueExpression(keyName);
    }


    /*************************************
     * @see com.telrator.server.repository.ForeignKey#getPrimaryKeyColumnName(int)
     */
    @Override
    public String getPrimaryKeyColumnName(
            final int position)
    {
        checkDeletedOrClosed();

        // Column pairs come from the element's own record type, one entry per column.
        RecordDataType foreignKeyType = (RecordDataType)element.getDataType();
        // With 3 columns, position 3 throws IndexOutOfBoundsException with message "3", while 0 to
        // 2 are read.
        if (position >= foreignKeyType.getNumElements()) {
            throw new IndexOutOfBoundsException(Integer.toString(position));
        }

        // Primary-key column names are read from the entry namespaces, foreign-key column names
        // from the entry names.
        return foreignKeyType.getElementNamespace(position);
    }


    /*******************************************
     * @see com.telrator.server.repository.ForeignKey#setPrimaryKeyColumnName(int, java.lang.String)
     */
    @Override
    public void setPrimaryKeyColumnName(
            final int    position,
            final String name)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        RecordDataType foreignKeyType = (RecordDataType)element.getDataType();
        if (position >= foreignKeyType.getNumElements()) {
            throw new IndexOutOfBoundsException(Integer.toString(position));
        }

        String existingName = foreignKeyType.getElementNamespace(position);
        // An unchanged name, or null over null, returns before setDirty, so a no-op write never
        // marks the table dirty.
        if ((name == null) ? (existingName == null) : name.equals(existingName)) {
            return;
        }

        setDirty();

        // The record type is read again after setDirty, and the change is written to that
        // instance.
        foreignKeyType = (RecordDataType)element.getDataType();
        foreignKeyType.setElementNamespace(position, name);
    }


    /*************************************
     * @see com.telrator.server.repository.ForeignKey#getForeignKeyColumnName(int)
     */
    @Override
    public String getForeignKeyColumnName(
            final int position)
    {
        checkDeletedOrClosed();

        RecordDataType foreignKeyType = (RecordDataType)element.getDataType();
        if (position >= foreignKeyType.getNumElements()) {
            throw new IndexOutOfBoundsException(Integer.toString(position));
        }

        return foreignKeyType.getElementName(position);
    }


    /*******************************************
     * @see com.telrator.server.repository.ForeignKey#setForeignKeyColumnName(int, java.lang.String)
     */
    @Override
    public void setForeignKeyColumnName(
            final int position, final String name)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        RecordDataType foreignKeyType = (RecordDataType)element.getDataType();
        if (position >= foreignKeyType.getNumElements()) {
            throw new IndexOutOfBoundsException(Integer.toString(position));
        }

        // Same flow as setPrimaryKeyColumnName, but the compare and the write use the entry name
        // instead of the namespace.
        String existingName = foreignKeyType.getElementName(position);
        if ((name == null) ? (existingName == null) : name.equals(existingName)) {
            return;
        }

        setDirty();

        foreignKeyType = (RecordDataType)element.getDataType();
        foreignKeyType.setElementName(position, name);
    }

    @Override
    public int getNumColumns() {
        checkDeletedOrClosed();

        // The column count is the number of entries in the element's record type.
        RecordDataType foreignKeyType = (RecordDataType)element.getDataType();
        return foreignKeyType.getNumElements();
    }


    /*************************************
     * @see com.telrator.server.repository.ForeignKey#ensureNumColumns(int)
     */
    @Override
    public void ensureNumColumns(
            final int numColumns) {
        checkDeletedOrClosed();
        checkReadOnly();

        // Only grows: with 3 columns, ensureNumColumns(2) changes nothing and ensureNumColumns(5)
        // calls setNumColumns(5).
        if (getNumColumns() < numColumns) {
            setNumColumns(numColumns);
        }
    }


    /*************************************
     * @see com.telrator.server.repository.ForeignKey#setNumColumns(int)
     */
    @Override
    public void setNumColumns(
            final int numColumns)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        RecordDataType foreignKeyType = (RecordDataType)element.getDataType();
        int numElements = foreignKeyType.getNumElements();

        // An equal count returns before setDirty.
        if (numElements == numColumns) {
            return;
        }

        setDirty();

        foreignKeyType = (RecordDataType)element.getDataType();
        // Entries from the old count up to the new one get fresh ids from the repository; growing
        // from 2 to 4 gives positions 2 and 3 new ids. Shrinking runs the loop zero times.
        foreignKeyType.setNumElements(numColumns);
        for (int i=numElements; i < numColumns; i++) {
            int id = connection.repository.generateId();
            foreignKeyType.setElementId(i, id);
        }
    }


    /*************************************
     * Return our parent.
     */
    public Table getTable()
    {
        // The cast assumes the parent is a Table.
        return (Table) parent;
    }


    /*************************************
     * Return the foreign key resource type.
     */
    @Override
    public short getType()
    {
        // 17 is also the code passed to fixAttributesUponDelete in deleteInternal.
        return 17;
    }


    /*************************************
     * Delete this foreign key from its parent table.
     */
    @Override
    public void deleteInternal()
    {
        setDirty();
        // Runs before deleteElement, while this key still holds its place in the parent's
        // foreign-key record type.
        fixAttributesUponDelete((short)17, getPositionInternal());
        getParentType().deleteElement(element);

        // The deleted set lives on the parent table's state and is created on first use; isDeleted
        // reports true once this element id is in it.
        TableState tableState = (TableState)parent.state;

        if (tableState.deletedChildren == null)
            tableState.deletedChildren = new HashSet<Integer>();
        tableState.deletedChildren.add(new Integer(element.getId()));

        // If we created the element, remove it from resource cache
        if (isNew) {
            // The cache entry is removed only for a key created through this object, found by its
            // element id.
            connection.resourceCache.remove(element.getId());
        }
    }


    /*************************************
     * A foreign key is dirty when its parent table is.
     */
    @Override
    public boolean isDirty()
    {
        // No dirty flag is kept here; the answer is always the parent table's.
        checkDeletedOrClosed();
        return parent.isDirty();
    }


    /*************************************
     * Return the foreign key record type of the parent table.
     */
    @Override
    public RecordDataType getParentType()
    {
        return ((TableImpl)parent).getForeignKeyDataType();
    }


    /*************************************
     * Return the prefix used for this foreign key's attributes.
     */
    @Override
    public String getAttributePrefix()
    {
        // For the key at position 2 the prefix is "fk:2:".
        return "fk:" + getPositionInternal() + ":";
    }


    /*************************************
     * Return whether this foreign key is marked deleted in its parent table.
     */
    @Override
    public boolean isDeleted()
    {
        // Unlike most methods this does not call checkDeletedOrClosed; it only reads the parent's
        // set, and a null set means not deleted.
        Set deletedChildren = ((TableState)parent.state).deletedChildren;
        return (deletedChildren != null && deletedChildren.contains(new Integer(element.getId())));
    }

    /*************************************
     * @see com.telrator.server.repository.ForeignKey#getPrimaryKeyTable()
     */
    @Override
    public Table getPrimaryKeyTable() {
        checkDeletedOrClosed();
        // The stored table name is parsed as a Path and looked up as resource type 2, then cast to
        // Table.
        Path path = new Path(getPrimaryKeyTableNameInternal());
        return (Table) connection.getResource(path, (short)2);
    }


    /**
     * @see com.telrator.server.repository.ForeignKey#getPrimaryColumnSet()
     */
    @Override
    public RecordDataType getPrimaryColumnSet() {
        checkDeletedOrClosed();
        Table pkTable = getPrimaryKeyTable();
        // Returns null when no table is found for the stored name.
        if (pkTable == null) {
            return null;
        }
        // The result is named after the referenced table, has that table's id as subtype and its
        // path as namespace, and has one entry per key column.
        RecordDataType fromColumns = DataTypeFactory.createTableDataType(pkTable.getName());
        fromColumns.setSubType(pkTable.getId());
        fromColumns.setNumElements(getNumColumns());
        fromColumns.setNamespace(pkTable.getPath().toString());

        // copy column definitions from target table
        for (int i=0; i < getNumColumns(); i++) {
            String pkColumnName = getPrimaryKeyColumnName(i);
            Column pkColumn = pkTable.getColumn(pkColumnName);
            // A column name missing from the referenced table leaves that position as
            // setNumElements left it; no error is raised.
            if (pkColumn != null) {
                fromColumns.setElementId(i, pkColumn.getId());
                fromColumns.setElementName(i, pkColumn.getName());
                fromColumns.setElementType(i, pkColumn.getDataType());
            }
        }

        return fromColumns;
    }


    /**
     * @see com.telrator.server.repository.ForeignKey#getForeignColumnSet()
     */
    @Override
    public RecordDataType getForeignColumnSet() {
        checkDeletedOrClosed();
        // Same construction as getPrimaryColumnSet, but built from the owning table and the
        // foreign-key column names.
        Table fkTable = getTable();
        if (fkTable == null) {
            return null;
        }
        RecordDataType toColumns = DataTypeFactory.createTableDataType(fkTable.getName());
        toColumns.setSubType(fkTable.getId());
        toColumns.setNumElements(getNumColumns());
        toColumns.setNamespace(fkTable.getPath().toString());

        // copy column definitions from the owning table
        for (int i=0; i < getNumColumns(); i++) {
            String fkColumnName = getForeignKeyColumnName(i);
            Column fkColumn = fkTable.getColumn(fkColumnName);
            // Missing columns are skipped the same way as in getPrimaryColumnSet.
            if (fkColumn != null) {
                toColumns.setElementId(i, fkColumn.getId());
                toColumns.setElementName(i, fkColumn.getName());
                toColumns.setElementType(i, fkColumn.getDataType());
            }
        }

        return toColumns;
    }

}
