/*
 * Light introspector that returns the children already stored under type-8 container nodes instead
 * of reading a source. It refuses re-introspection with error code 2900001.
 */
package com.telrator.cdms.ds.virtual;

import com.telrator.cdms.datasource.AbstractLightIntrospector;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;

/**
 * Introspects Composite Web Service data sources published by Composite.
 */
public class CompositeWebServiceIntrospector extends AbstractLightIntrospector
{
    public CompositeWebServiceIntrospector(DataSource dataSource, int scanFlags) throws DataSourceException
    {
        super(dataSource, scanFlags);
    }

    public Container reintrospectDataSource(ReportHandler report) throws DataSourceException
    {
        throw new DataSourceException(2900001,
        		new Object[] { "reintrospectDataSource(ReportHandler)" });
    }

    protected Metadata[] introspectNode(Metadata parentNode) throws DataSourceException
    {
        // This only introspects container nodes
        if (parentNode.getType() == 8) {
            return parentNode.getChildrenAsArray();
        }

        // if node is not a container, just return.
        return null;
    }

    /**
     * Agrees with introspectNode: type 8 is the one container type, and every other type is
     * treated as a leaf.
     */
    protected boolean isNodeContainer(Metadata parentNode)
    {
        switch (parentNode.getType()) {
            case 8:
                return true;
        }

        return false;
    }
}
