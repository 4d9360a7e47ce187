/*
 * Exposes a repository table's columns, indexes and foreign keys as metadata objects, all held as
 * elements of record data types in the shared TableState. Columns are the elements of the table's
 * own record data type, while indexes and foreign keys are elements of two further record data
 * types. Those two types are cached decoded in TableState and stored as encoded byte arrays under
 * the indexData and foreignKeyData attributes. Lookups map a name, position or id to an element
 * and ask the connection for the metadata object by the element's id. Mutators check the table is
 * neither deleted, closed nor read-only, call setDirty() before editing, generate ids through the
 * repository and register new child objects in the connection's resource cache.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.Empty;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Public methods run checkDeletedOrClosed() first. The ...Internal variants skip that check, and
 * where they take a decorate flag they pass it to the connection instead of always passing true.
 */
public class TableImpl extends ResourceImpl implements Table
{

    private static final Logger logger = Logger.getLogger(TableImpl.class);

    /**
     * Attribute key under which the encoded index data is kept; getAttributeNames() leaves it out
     * of the names it returns.
     */
    protected static final String ATTR_INDEX_DATA = "indexData";
    /**
     * Attribute key for the encoded foreign key data, written by setForeignKeyDataType() and
     * TableState.reset().
     */
    protected static final String ATTR_FOREIGN_KEY_DATA = "foreignKeyData";
    /**
     * The table type occupies the low 8 bits of state.flags, and a shift of 0 reads them in place,
     * e.g. flags 0x1203 give table type 0x03.
     */
    protected static final int TABLE_TYPE_MASK = 0xFF;
    protected static final int TABLE_TYPE_SHIFT = 0;

    /**
     * Set once deleteInternal() has been called on this table.
     */
    protected boolean toBeDeleted = false;

    /**
     * If the state has no data type yet, an empty table data type named after the table is
     * created, so the column methods below find a record data type to work on.
     */
    public TableImpl(RepositoryConnectionImpl connection, ResourceState state)
    {
        super(connection, state);
        if (!state.hasDataType())
        {
            state.setDataType(DataTypeFactory.createTableDataType(getName()));
        }
    }

    @Override
    public void setName(String name)
    {
        // The table data type carries the table's name as well, so it is renamed together with the
        // resource.
        super.setName(name);
        getTableDataType().setName(name);
    }

    /**
     * Linear, case-sensitive search in position order; the null-safe comparison lets a null name
     * match a column whose name is null. It returns the first match or null, and each step builds
     * the column through getColumn(int).
     */
    @Override
    public Column getColumn(String name)
    {
        int numCols = getNumColumns();
        for (int i = 0; i < numCols; i++)
        {
            Column c = getColumn(i);
            if (name == null ? c.getName() == null : name.equals(c.getName()))
            {
                return c;
            }
        }
        return null;
    }

    /**
     * Maps the position to an element of the table data type and fetches the decorated column
     * metadata by that element's id; the position must be valid for getElement().
     */
    @Override
    public Column getColumn(int position)
    {
        checkDeletedOrClosed();
        RecordElement element = getTableDataType().getElement(position);
        return (Column) connection.getMetadataInternal(this, element.getId(), true);
    }

    /**
     * @see Table#getNumColumns()
     */
    @Override
    public int getNumColumns()
    {
        checkDeletedOrClosed();
        return getTableDataType().getNumElements();
    }

    /**
     * @see Table#setNumColumns(int)
     */
    @Override
    public void setNumColumns(int numColumns)
    {
        // Grows the table by appending new columns or shrinks it by deleting columns from the end.
        // An equal count returns before setDirty(), so no change is recorded.
        checkDeletedOrClosed();
        checkReadOnly();

        RecordDataType tableType = getTableDataType();
        int numElements = tableType.getNumElements();
        if (numElements == numColumns)
        {
            return;
        }

        // The type is read again after setDirty() so the edits below go to the data type the table
        // holds once it is marked dirty, not to the reference fetched above.
        setDirty();
        tableType = getTableDataType();
        numElements = tableType.getNumElements();

        if (numElements < numColumns)
        {
            tableType.setNumElements(numColumns);
            if (numColumns > 0)
            {
                // One id is generated per final column, but only ids[numElements] to
                // ids[numColumns - 1] are used: growing from 2 to 5 gives ids[2], ids[3] and
                // ids[4] to the three new elements. The long ids are narrowed to int.
                long[] ids = new long[numColumns];
                connection.repository.generateIds(ids);
                for (int i = numElements; i < numColumns; i++)
                {
                    // The cast to RecordElementImpl gives access to setId(), which the
                    // RecordElement interface is not used for here.
                    RecordElementImpl element = (RecordElementImpl) tableType.getElement(i);
                    element.setId((int) ids[i]);
                    // Each new column gets a ColumnImpl built with true and written to the
                    // resource cache, the same pattern createIndex() follows for indexes.
                    ColumnImpl cmi = new ColumnImpl(connection, this, element, true);
                    connection.resourceCache.write(cmi);
                }
            }
        }
        else
        {
            // Deletes from the last position down so the positions still to be deleted never move:
            // shrinking from 5 to 2 deletes positions 4, 3 and 2 in that order.
            for (int i = numElements; i > numColumns; i--)
            {
                Column c = getColumn(i - 1);
                if (c != null)
                {
                    c.delete();
                }
            }
        }

    }

    @Override
    public void ensureNumColumns(int numColumns)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        // Only ever grows the column count; a target at or below the current count changes
        // nothing.
        if (getNumColumns() < numColumns)
        {
            setNumColumns(numColumns);
        }
    }

    @Override
    public Column getColumnById(int id)
    {
        checkDeletedOrClosed();
        // Index and foreign key ids resolve through the same call, so the instanceof test turns
        // them into null.
        Metadata m = connection.getMetadataInternal(this, id, true);
        return (m instanceof Column) ? (Column) m : null;
    }

    /**
     * @see Table#getIndexes()
     */
    @Override
    public List<Index> getIndexes()
    {
        checkDeletedOrClosed();
        // Returns a new list on each call, empty when the table has no index data; null elements
        // in the index data are skipped.
        List<Index> indexList = new ArrayList<Index>();
        RecordDataType indexType = getIndexDataType();
        if (indexType == null)
        {   // no indices defined on this table
            return indexList;
        }
        for (RecordElement element : indexType)
        {
            if (element == null)
            {
                continue;
            }
            indexList.add((Index) connection.getMetadataInternal(this, element.getId(), true));
        }
        return indexList;
    }

    @Override
    public Index getIndex(String name)
    {
        checkDeletedOrClosed();
        return getIndexInternal(name, true);
    }

    /**
     * @see Table#getIndex(String)
     */
    public Index getIndexInternal(String name, boolean decorate)
    {
        // Looks the name up in the index data type and resolves the element id through the
        // connection with the given decorate flag. It returns null when there is no index data or
        // no index of that name.
        RecordDataType indexType = getIndexDataType();
        if (indexType == null)
        {   // no indices defined on this table
            return null;
        }
        RecordElement element = indexType.getElement(name);
        if (element == null)
        {
            return null;
        }
        return (Index) connection.getMetadataInternal(this, element.getId(), decorate);
    }

    /**
     * @see Table#getIndexNames()
     */
    @Override
    public Iterator getIndexNames()
    {
        checkDeletedOrClosed();
        return getIndexNamesInternal();
    }

    /**
     * @see Table#getIndexNames()
     */
    public Iterator getIndexNamesInternal()
    {
        // Copies the names into a new list in element order, so an iterator already handed out
        // does not see later additions or removals. Empty.ITERATOR stands for both absent and
        // empty index data.
        RecordDataType indexType = getIndexDataType();
        if (indexType == null)
        {   // no indices defined on this table
            return Empty.ITERATOR;
        }
        int numIndexes = indexType.getNumElements();
        if (numIndexes == 0)
        {
            return Empty.ITERATOR;
        }
        List names = new ArrayList();
        for (int i = 0; i < numIndexes; i++)
        {
            names.add(indexType.getElementName(i));
        }
        return names.iterator();
    }

    /**
     * @see Table#createIndex(String)
     */
    @Override
    public Index createIndex(String name)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        // The checks run in this order: a null name, then an existing index of that name, then a
        // name longer than 255 characters. A name of exactly 255 characters is accepted.
        if ((name == null))
        {
            throw new RepositoryException(1900110);
        }

        if ((getIndex(name) != null))
        {
            throw new RepositoryException(1900109, name, getPath());
        }

        if ((name != null) && (name.length() > 255))
        {
            throw new RepositoryException(1900101);
        }

        // setDirty() runs before the index data is read or created, as setIndexDataType() requires
        // of its caller.
        setDirty();
        RecordDataType indexType = getIndexDataType();

        // The index data type is created only on the first index; setIndexDataType() also stores
        // its encoded form in the attributes.
        if (indexType == null)
        {   // create the special table with all indices.
            indexType = DataTypeFactory.createTableDataType(ATTR_INDEX_DATA);
            setIndexDataType(indexType);
        }

        // The new index is appended at the end: with two existing indexes pos is 2 and the count
        // becomes 3.
        int pos = indexType.getNumElements();
        indexType.setNumElements(pos + 1);

        RecordElementImpl element = (RecordElementImpl) indexType.getElement(pos);
        element.setName(name);
        // The id comes from the same repository generator used for column ids, and
        // getIndexInternal() later finds the index through this id.
        element.setId(connection.repository.generateId());
        // For indexData table, each element itself is a table.
        element.setDataType(DataTypeFactory.createTableDataType(name));

        IndexImpl child = new IndexImpl(connection, this, element, true);
        // mark this cmi for creation.
        connection.resourceCache.write(child);
        // mark it as NOT the primary key.
        child.setIndexType((byte) 4);
        child.testSystemTableImpact();

        // The caller receives the object as decorated by the repository, while the resource cache
        // holds the IndexImpl itself.
        return (Index) connection.getRepository().decorate(child);
    }

    /**
     * @see Table#getPrimaryKey()
     */
    @Override
    public Index getPrimaryKey()
    {
        checkDeletedOrClosed();
        // Walks the index names in element order and returns the first index whose type is 5, or
        // null. Each step goes through the public getIndex(), so the deleted-or-closed check
        // repeats for every index.
        Iterator it = getIndexNamesInternal();
        while (it.hasNext())
        {
            Index index = getIndex((String) it.next());
            // index type 5 is the primary key
            if (index.getIndexType() == 5)
            {
                return index;
            }
        }
        return null;
    }

    /**
     * @see Table#getForeignKey(String)
     */
    @Override
    public ForeignKey getForeignKey(String name)
    {
        checkDeletedOrClosed();
        return getForeignKeyInternal(name, true);
    }

    /**
     * @see Table#getForeignKey(String)
     */
    public ForeignKey getForeignKeyInternal(String name, boolean decorate)
    {
        // Same lookup as getIndexInternal(), but on the foreign key data type.
        RecordDataType foreignKeyDataType = getForeignKeyDataType();
        if (foreignKeyDataType == null)
        {   // no foreign keys defined on this table
            return null;
        }
        RecordElement element = foreignKeyDataType.getElement(name);
        if (element == null)
        {
            return null;
        }
        return (ForeignKey) connection.getMetadataInternal(this, element.getId(), decorate);
    }

    /**
     * @see Table#getForeignKeyNames()
     */
    @Override
    public Iterator getForeignKeyNames()
    {
        checkDeletedOrClosed();
        return getForeignKeyNamesInternal();
    }

    /**
     * @see Table#getForeignKeyNames()
     */
    public Iterator getForeignKeyNamesInternal()
    {
        // Builds a snapshot of the names in element order, the same way getIndexNamesInternal()
        // does.
        RecordDataType foreignKeyDataType = getForeignKeyDataType();
        if (foreignKeyDataType == null)
        {   // no foreign keys defined on this table
            return Empty.ITERATOR;
        }
        int numForeignKeyes = foreignKeyDataType.getNumElements();
        if (numForeignKeyes == 0)
        {
            return Empty.ITERATOR;
        }
        List names = new ArrayList();
        for (int i = 0; i < numForeignKeyes; i++)
        {
            names.add(foreignKeyDataType.getElementName(i));
        }
        return names.iterator();
    }

    /**
     * @see Table#createForeignKey(String)
     */
    @Override
    public ForeignKey createForeignKey(String name)
    {
        checkDeletedOrClosed();
        checkReadOnly();

        // Validation order and error codes match createIndex(). Unlike that method, no index type
        // is set and no system table check is run on the new child.
        if ((name == null))
        {
            throw new RepositoryException(1900110);
        }

        if ((getForeignKey(name) != null))
        {
            throw new RepositoryException(1900109, name, getPath());
        }

        if (name != null && name.length() > 255)
        {
            throw new RepositoryException(1900101);
        }

        setDirty();
        RecordDataType foreignKeyDataType = getForeignKeyDataType();
        if (foreignKeyDataType == null)
        {   // create the special table with all foreign keys.
            foreignKeyDataType = DataTypeFactory.createTableDataType(ATTR_FOREIGN_KEY_DATA);
            setForeignKeyDataType(foreignKeyDataType);
        }
        // The foreign key is appended after the existing ones with a freshly generated id, in the
        // data type created lazily just above.
        int pos = foreignKeyDataType.getNumElements();
        foreignKeyDataType.setNumElements(pos + 1);
        RecordElementImpl element = (RecordElementImpl) foreignKeyDataType.getElement(pos);

        element.setName(name);
        element.setId(connection.repository.generateId());
        // For foreignKeyData table, each element itself is a table.
        element.setDataType(DataTypeFactory.createTableDataType(name));

        ForeignKeyImpl child = new ForeignKeyImpl(connection, this, element, true);
        connection.resourceCache.write(child);

        return (ForeignKey) connection.getRepository().decorate(child);
    }

    @Override
    public byte getTableType()
    {
        checkDeletedOrClosed();
        // Extracts the low 8 bits of the flags; getTableTypeInternal() does the same without the
        // deleted-or-closed check.
        return (byte) ((state.flags & TABLE_TYPE_MASK) >> TABLE_TYPE_SHIFT);
    }

    public byte getTableTypeInternal()
    {
        return (byte) ((state.flags & TABLE_TYPE_MASK) >> TABLE_TYPE_SHIFT);
    }

    @Override
    public void setTableType(byte tableType)
    {
        checkDeletedOrClosed();
        checkReadOnly();
        // An unchanged type returns before setDirty(), so no change is recorded.
        if (getTableType() == tableType)
        {
            return;
        }
        setDirty();
        state.flags &= ~TABLE_TYPE_MASK;
        // Clears the low 8 bits, then ORs in the new type. The mask 0xFF stops a negative byte
        // from sign-extending into higher flag bits: flags 0x1203 with type (byte) -1 give 0x12FF.
        state.flags |= (tableType & 0xFF) << TABLE_TYPE_SHIFT;
    }

    @Override
    public Column[] getColumns()
    {
        checkDeletedOrClosed();
        // Builds one decorated column per element, in position order, each fetched by its element
        // id.
        RecordElement[] elements = getTableDataType().getElements();
        Column[] columns = new Column[elements.length];
        for (int i = 0; i < elements.length; i++)
        {
            columns[i] = (Column) connection.getMetadataInternal(this, elements[i].getId(), true);
        }
        return columns;
    }

    @Override
    public List getChildrenInternal(boolean decorate)
    {
        // Collects the columns first, then the indexes, each resolved by element id with the given
        // decorate flag; only these two kinds go into the list.
        List children = new ArrayList();
        RecordElement[] elements = ((RecordDataType) state.getDataType()).getElements();
        for (int i = 0; i < elements.length; i++)
        {
            children.add(connection.getMetadataInternal(this, elements[i].getId(), decorate));
        }
        RecordDataType indexType = getIndexDataType();
        if (indexType != null)
        {
            elements = indexType.getElements();
            for (int i = 0; i < elements.length; i++)
            {
                children.add(connection.getMetadataInternal(this, elements[i].getId(), decorate));
            }
        }
        return children;
    }

    @Override
    protected void deleteChildrenInternal()
    {
        // Deletes the columns first. A column id with no metadata is logged as a warning and
        // skipped, so the deletion does not stop there. The indexes are deleted after the columns.
        RecordElement[] elements = ((RecordDataType) state.getDataType()).getElements();
        for (int i = 0; i < elements.length; i++)
        {
            Metadata m = connection.getMetadataInternal(this, elements[i].getId(), true);
            if (m != null)
            {
                m.delete();
            }
            else
            {
                logger.warn("No meta for " + elements[i].getName() + " cid=" + connection.getCid() + "this=" + getName());
            }
        }
        RecordDataType indexType = getIndexDataType();
        if (indexType != null)
        {
            elements = indexType.getElements();
            for (int i = 0; i < elements.length; i++)
            {
                connection.getMetadataInternal(this, elements[i].getId(), true).delete();
            }
        }
    }

    /**
     * @see Table#getTableDataType()
     */
    @Override
    public RecordDataType getTableDataType()
    {
        // Casts the inherited data type to a record data type; the constructor puts a table data
        // type in place when the state had none.
        return (RecordDataType) super.getDataType();
    }

    /**
     * @see Table#getTableDataType()
     */
    public RecordDataType getTableDataTypeInternal()
    {
        return (RecordDataType) super.getDataTypeInternal();
    }

    /**
     * @see Table#setTableDataType(RecordDataType)
     */
    @Override
    public void setTableDataType(RecordDataType tableType)
    {
        // Before the type is stored, every element whose id is -1 gets a generated id, e.g.
        // element ids [-1, 12] become [new id, 12]. A null type goes to setDataType() unchanged.
        if (tableType != null)
        {
            // make sure that each record element has an ID after setting the tableType.
            int ilen = tableType.getNumElements();
            for (int i = 0; i < ilen; i++)
            {
                if (tableType.getElementId(i) == -1)
                {
                    tableType.setElementId(i, connection.repository.generateId());
                }
            }
        }
        setDataType(tableType);
    }

    /**
     * Get a child Metadata by name and Type. The Metadata may be an incomplete
     * CMI.
     *
     * @param name name of the child Metadata
     * @param type Metadata type: 6 for an index, 17 for a foreign key, 5 for a
     * column
     */
    @Override
    public Metadata getChild(String name, short type,
                             boolean caseSensitive)
    {
        // The type code picks the data type to search: index data for 6, foreign key data for 17,
        // the table's own data type for 5. Any other code, missing index or foreign key data, or
        // no element of that name gives null. caseSensitive is passed on to getElement().
        checkDeletedOrClosed();
        if (type == 6)
        {
            RecordDataType indexType = getIndexDataType();
            if (indexType != null)
            {
                RecordElement element = null;
                element = indexType.getElement(name, caseSensitive);
                if (element != null)
                {
                    return connection.getMetadataInternal(this, element.getId(),
                                                          true);
                }
            }
        }
        else if (type == 17)
        {
            RecordDataType foreignKeyType = getForeignKeyDataType();
            if (foreignKeyType != null)
            {
                RecordElement element = null;
                element = foreignKeyType.getElement(name, caseSensitive);
                if (element != null)
                {
                    return connection.getMetadataInternal(this, element.getId(),
                                                          true);
                }
            }
        }
        else if (type == 5)
        {
            RecordDataType tableType = getTableDataType();
            RecordElement element = null;
            element = tableType.getElement(name, caseSensitive);
            if (element != null)
            {
                return connection.getMetadataInternal(this, element.getId(),
                                                      true);
            }
        }
        return null;
    }

    /**
     * Build the contained MetadataImpl (column, index or foreign key) for the
     * given globally unique ID.
     *
     * @param id id
     * @return connection metadata impl, or null if not found
     */
    @Override
    public MetadataImpl getMetadataInternal(int id)
    {
        // try if it is a column id
        RecordDataType tableType = (RecordDataType) state.getDataType();
        // Searches columns, then indexes, then foreign keys, and builds a fresh object for the
        // first element with a matching id. That object is built with false as its last argument,
        // where the creation paths pass true. In the column loop, a null element ends the search
        // with null.
        int numElements = tableType.getNumElements();
        for (int i = 0; i < numElements; i++)
        {
            RecordElement element = tableType.getElement(i);
            if (element == null)
            {
                return null;
            }
            if (element.getId() == id)
            {
                return new ColumnImpl(connection, this,
                                      (RecordElementImpl) element, false);
            }
        }
        // try if it is a index id
        RecordDataType indexType = getIndexDataType();
        if (indexType != null)
        {
            numElements = indexType.getNumElements();
            for (int i = 0; i < numElements; i++)
            {
                RecordElement element = indexType.getElement(i);
                if (element.getId() == id)
                {
                    return new IndexImpl(connection, this,
                                         (RecordElementImpl) element, false);
                }
            }
        }

        // try if it is a foreign key id
        RecordDataType foreignKeyType = getForeignKeyDataType();
        if (foreignKeyType != null)
        {
            numElements = foreignKeyType.getNumElements();
            for (int i = 0; i < numElements; i++)
            {
                RecordElement element = foreignKeyType.getElement(i);
                if (element.getId() == id)
                {
                    return new ForeignKeyImpl(connection, this,
                                              (RecordElementImpl) element, false);
                }
            }
        }
        return null;
    }

    /**
     * Return an iterator over the attribute names for this Metadata.
     *
     * @return an Iterator of attribute names for this Metadata
     */
    @Override
    public java.util.Iterator getAttributeNames()
    {
        checkDeletedOrClosed();
        // Returns the inherited attribute names without indexData. The list is created only once a
        // name is kept, and Empty.ITERATOR is returned when no name remains.
        List attrNames = null;
        Iterator it = super.getAttributeNames();
        while (it.hasNext())
        {
            String name = (String) it.next();
            if (name.equals(ATTR_INDEX_DATA))
            {
                continue;
            }
            if (attrNames == null)
            {
                attrNames = new ArrayList();
            }
            attrNames.add(name);
        }
        if (attrNames == null)
        {
            return Empty.ITERATOR;
        }
        return attrNames.iterator();
    }

    @Override
    public void deleteInternal()
    {
        // The flag is set before the superclass deletion runs, so toBeDeleted() already reports
        // true while it runs. Afterwards the decoded index and foreign key data cached in the
        // state are dropped.
        toBeDeleted = true;
        super.deleteInternal();
        TableState t = (TableState) state;
        t.foreignKeyType = null;
        t.indexType = null;
    }

    public boolean toBeDeleted()
    {
        return toBeDeleted;
    }

    @Override
    void prepareForCommit()
    {
        // Writes the decoded index data back into the indexData attribute before commit, so edits
        // made on the cached data type are stored. Nothing happens when there is no index data or
        // the state is not dirty. Empty index data removes the attribute instead, e.g. after the
        // last index element is gone.
        RecordDataType indexType = getIndexDataType();
        if (indexType != null)
        {
            if (!state.dirty)
            {
                return; // no need to update indexes
            }
            if (indexType.getNumElements() > 0)
            {
                if (state.attributes == null)
                {
                    state.attributes = new HashMap<>(1);
                }
                try
                {
                    state.attributes.put(ATTR_INDEX_DATA,
                                         BinaryDataTypeCoder.encode(indexType));
                }
                catch (IOException e)
                {
                    throw new RepositoryException(e);
                }
            }
            else
            {
                if (state.attributes != null)
                {
                    state.attributes.remove(ATTR_INDEX_DATA);
                }
            }
        }
    }

    /**
     * Package only method to set index data on the table. The caller must make
     * sure to call setDirty() on the table.
     *
     * @param indexType a table datatype representing index data table
     */
    void setIndexDataType(RecordDataType indexType)
    {
        ((TableState) state).indexType = indexType;
        // The attributes map is created on demand, and the encoded bytes are stored at once so the
        // attribute matches the cached type at this point. An encoding failure is rethrown as a
        // RepositoryException.
        if (state.attributes == null)
        {
            state.attributes = new HashMap<>(8);
        }
        try
        {
            state.attributes.put(ATTR_INDEX_DATA,
                                 BinaryDataTypeCoder.encode(indexType));
        }
        catch (IOException e)
        {
            throw new RepositoryException(e);
        }
    }

    /**
     * Package only method to set foreign key data on the table. The caller must
     * make sure to call setDirty() on the table.
     *
     * @param foreignKeyType a table datatype representing foreign key data table
     */
    void setForeignKeyDataType(RecordDataType foreignKeyType)
    {
        ((TableState) state).foreignKeyType = foreignKeyType;
        // Mirrors setIndexDataType() for the foreignKeyData attribute.
        if (state.attributes == null)
        {
            state.attributes = new HashMap<>(8);
        }
        try
        {
            state.attributes.put(ATTR_FOREIGN_KEY_DATA,
                                 BinaryDataTypeCoder.encode(foreignKeyType));
        }
        catch (IOException e)
        {
            throw new RepositoryException(e);
        }
    }

    /**
     * Get the index data from this table, by checking the indexData attribute.
     * If the index data is not found then null is returned.
     *
     * @return TableDatatype containing all the indices, or null if no indices
     * exist on this table
     */
    RecordDataType getIndexDataType()
    {
        // Returns the cached decoded type when present. Otherwise it decodes the indexData
        // attribute once and caches the result in the state, so later calls and edits share that
        // one object. A decoding failure is rethrown as a CompositeRuntimeException.
        if (((TableState) state).indexType != null)
        {   // it is not null because it was just read or explicitly set
            return ((TableState) state).indexType;
        }
        // see if indexData was set on the Attribute.
        if (state.attributes != null)
        {
            // The value read here is the byte array written by setIndexDataType(),
            // prepareForCommit() or TableState.reset().
            byte[] bytes = (byte[]) state.attributes.get(ATTR_INDEX_DATA);
            if (bytes != null)
            {
                try
                {
                    ((TableState) state).indexType = (RecordDataType) BinaryDataTypeCoder.decode(bytes);
                }
                catch (IOException e)
                {
                    throw new CompositeRuntimeException(e);
                }

            }
        }
        return ((TableState) state).indexType;
    }

    /**
     * Get the foreign key data from this table, by checking the foreign key
     * Data attribute. If the foreign key data is not found then null is
     * returned.
     *
     * @return TableDatatype containing all the foreign keys, or null if no
     * foreign keys exist on this table
     */
    RecordDataType getForeignKeyDataType()
    {
        // Same cache-then-decode path as getIndexDataType(), using the foreignKeyData attribute.
        if (((TableState) state).foreignKeyType != null)
        {   // it is not null because it was just read or explicitly set
            return ((TableState) state).foreignKeyType;
        }
        // see if foreignKeyData was set on the Attribute.
        if (state.attributes != null)
        {
            byte[] bytes = (byte[]) state.attributes.get(ATTR_FOREIGN_KEY_DATA);
            if (bytes != null)
            {
                try
                {
                    ((TableState) state).foreignKeyType = (RecordDataType) BinaryDataTypeCoder.decode(bytes);
                }
                catch (IOException e)
                {
                    throw new CompositeRuntimeException(e);
                }
            }
        }
        return ((TableState) state).foreignKeyType;
    }
}
