package com.telrator.cdms.ds.system;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;

/**
 * The "System" data source (/system/datasources/system): the tables of SystemTables, whose rows
 * the server computes from its own managers when they are read. Its tables are created with it
 * and cannot be changed.
 */
public class SystemDataSource extends AbstractDataSource
{
    public SystemDataSource()
    {
        this.type = "System";
        this.isPhysical = true;
    }

    @Override
    protected DataSourceConnection createIafConnection(TransactionContext tcontext) throws DataSourceException
    {
        return new SystemConnection(this, tcontext);
    }

    /**
     * Creates every system table, with its columns, in the data source's container.
     */
    @Override
    protected void addResources() throws DataSourceException
    {
        Container container = getMetadata();
        for (SystemTables.Def def : SystemTables.ALL) {
            Table table = (Table) container.createMetadata(def.name, (short) 2, (short) -120);
            table.setNumColumns(def.columns.length);
            for (int i = 0; i < def.columns.length; i++) {
                Column column = table.getColumn(i);
                column.setName(def.columns[i]);
                column.setDataType(def.types[i]);
            }
        }
    }

    @Override
    public short getMetadataSubType()
    {
        return -100;
    }
}
