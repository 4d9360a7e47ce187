/*
 * Non-physical data source of type VirtualRelational. It supports no operation, cannot create a
 * connection and ignores metadata deletion. It adds a ddlContainerPath string property to the
 * inherited definitions.
 */
package com.telrator.cdms.ds.virtual;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.Metadata;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class VirtualRelationalDataSource extends AbstractDataSource
{
    public VirtualRelationalDataSource()
    {
        this.type = "VirtualRelational";
        this.isPhysical = false;
    }

    @Override
	protected DataSourceConnection createIafConnection(TransactionContext tcontext) throws DataSourceException
    {
        // Throws an unchecked exception rather than a DataSourceException, so a caller that
        // catches only DataSourceException will not catch it.
        throw new UnsupportedOperationException();
    }

    public boolean supports(String operation)
    {
        // Returns false for every operation name, including null.
        return false;
    }
    
    @Override
	public void deleteMetadata(Metadata parent, Metadata meta) throws DataSourceException
    {
    }

    @Override
    public short getMetadataSubType()
    {
        return -100;
    }

    @Override
    public List<DsPropertyDef> getPropertyDefs(String dataSourceType, String adapterName)
    {
        List<DsPropertyDef> result = super.getPropertyDefs(dataSourceType, adapterName);

        DsPropertyDef def = new DsPropertyDef("ddlContainerPath", "DDL Container Path", false, 1, (byte) 9);
        result.add(def);

        return result;
    }
}
