package com.telrator.server.repository;

import com.telrator.data.RecordDataType;

import java.util.Iterator;
import java.util.List;

/**
 * This class is used by other <b>decorator</b> classes to wrap a
 * given table metadata.
 */
public class TableDecorator extends ResourceDecorator implements Table {

    /**
     * The standard constructor for the repository.
     * @param metadata The metadata instance around which we are wrapping.
     */
    public TableDecorator(Metadata metadata) {
        // Every Table method below forwards to the wrapped metadata unchanged. Subclasses change
        // behaviour by overriding only the methods they need.
        super(metadata);
    }

    /**
     * Gets the the metadata of this decorator, cast as a table object.
     * @return The metadata of this decorator, cast as a table object.
     */
    protected Table getTable() {
        // The wrapped metadata has to implement Table. Otherwise each delegated call fails here
        // with a ClassCastException.
        return (Table) metadata;
    }

    /** {@inheritDoc} */
    @Override
    public Column getColumn(String name) {return getTable().getColumn(name);}

    /** {@inheritDoc} */
    @Override
    public Column getColumn(int position) {return getTable().getColumn(position);}

    /** {@inheritDoc} */
    @Override
    public int getNumColumns() {return getTable().getNumColumns();}

    /** {@inheritDoc} */
    @Override
    public void setNumColumns(int colSize) {getTable().setNumColumns(colSize);}

    /** {@inheritDoc} */
    @Override
    public void ensureNumColumns(int colSize) {getTable().ensureNumColumns(colSize);}

    /** {@inheritDoc} */
    @Override
    public Column getColumnById(int cid) {return getTable().getColumnById(cid);}

    /** {@inheritDoc} */
    @Override
    public List<Index> getIndexes() {return getTable().getIndexes();}

    /** {@inheritDoc} */
    @Override
    public Index getIndex(String name) {return getTable().getIndex(name);}

    /** Does nothing. */
    public void setTableIndex(String name, String type) {}

    /** {@inheritDoc} */
    @Override
    public Iterator getIndexNames() {return getTable().getIndexNames();}

    /** {@inheritDoc} */
    @Override
    public Index createIndex(String name) {return getTable().createIndex(name);}

    /** {@inheritDoc} */
    @Override
    public Index getPrimaryKey() {return getTable().getPrimaryKey();}


    /** {@inheritDoc} */
    @Override
    public byte getTableType() {return getTable().getTableType();}

    /** {@inheritDoc} */
    @Override
    public void setTableType(byte subtype) {getTable().setTableType(subtype);}

    /** {@inheritDoc} */
    @Override
    public Column[] getColumns() {return getTable().getColumns();}

    /** {@inheritDoc} */
    @Override
    public RecordDataType getTableDataType() {return getTable().getTableDataType();}

    /** {@inheritDoc} */
    @Override
    public void setTableDataType(RecordDataType datatype) {getTable().setTableDataType(datatype);}

    /** {@inheritDoc} */
    @Override
    public ForeignKey getForeignKey(String name) {return getTable().getForeignKey(name);}

    /** {@inheritDoc} */
    @Override
    public Iterator getForeignKeyNames() {return getTable().getForeignKeyNames();}

    /** {@inheritDoc} */
    @Override
    public ForeignKey createForeignKey(String name) {return getTable().createForeignKey(name);}
}
