/*
 * Relational introspector for the virtual relational source. Catalogs and schemas come from the
 * superclass defaults, while tables and procedures come back as empty arrays. The column, key,
 * index and parameter steps do nothing, so these steps contribute no objects under the schemas.
 * Re-introspection returns null and logs nothing to the report handler.
 */
package com.telrator.cdms.ds.virtual;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.RelationalIntrospector;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;

public class VirtualRelationalIntrospector extends RelationalIntrospector
{
    public VirtualRelationalIntrospector(DataSource dataSource,
                                         int scanFlags) throws DataSourceException
    {
        super(dataSource, scanFlags);
    }

    public Container reintrospectDataSource(ReportHandler reportObj) throws DataSourceException, InterruptedException
    {
        // Returns null, and no entries are logged to reportObj.
        return null;
    }

    protected Metadata[] introspectCatalogs(Metadata mdrNode) throws DataSourceException, InterruptedException
    {
        return introspectDefaultCatalogs(mdrNode);
    }

    protected Metadata[] introspectSchemas(Metadata mdrNode) throws DataSourceException, InterruptedException
    {
        return introspectDefaultSchemas(mdrNode);
    }

    protected Metadata[] introspectTables(Metadata mdrNode) throws DataSourceException, InterruptedException
    {
        // Returns an empty Table array rather than null, so code that iterates the result sees
        // zero elements.
        return new Table[0];
    }

    protected void introspectColumns(Table mdrNode) throws DataSourceException, InterruptedException
    {
    }

    protected void introspectPrimaryKeys(Table mdrNode) throws DataSourceException, InterruptedException
    {
    }

    protected void introspectIndexes(Table mdrNode) throws DataSourceException, InterruptedException
    {
    }

    protected void introspectForeignKeys() throws DataSourceException, InterruptedException
    {
    }

    protected void introspectForeignKeys(Schema schema) throws DataSourceException, InterruptedException
    {
    }

    protected Metadata[] introspectProcedures(Metadata mdrNode) throws DataSourceException, InterruptedException
    {
        // Follows the same empty-array convention as introspectTables.
        return new Procedure[0];
    }

    protected void introspectParameters(Procedure mdrNode) throws DataSourceException, InterruptedException
    {
    }
}
