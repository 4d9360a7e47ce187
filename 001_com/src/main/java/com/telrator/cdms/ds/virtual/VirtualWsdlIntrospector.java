/*
 * Light introspector for published virtual WSDL services. It walks existing metadata, treats
 * type-8 nodes as containers and returns their stored children. It rejects re-introspection with
 * error 2900001.
 */
package com.telrator.cdms.ds.virtual;

import com.telrator.cdms.datasource.AbstractLightIntrospector;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;

/**
 * Introspects virtual WSDL services published (i.e. not introspected).
 */
public class VirtualWsdlIntrospector extends AbstractLightIntrospector
{
    public VirtualWsdlIntrospector(DataSource dataSource, int scanFlags) throws DataSourceException
    {
        super(dataSource, scanFlags);
    }

    public Container reintrospectDataSource(ReportHandler report) throws DataSourceException
    {
        throw new DataSourceException(2900001,
        		new Object[] { "reintrospectDataSource(ReportHandler)" });
    }

    /**
     * A non-container yields null rather than an empty array.
     */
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
     * Must agree with introspectNode on which types hold children; both test for type 8 alone.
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
