/*
 * Ships data by handing a source query to the target connection as a single SQL statement built by
 * a subclass, instead of moving rows through the server. shipTo(String) creates the target table,
 * obtains the statement from getLinkSql and runs it in a separate transaction. On IafException the
 * target table is deleted again and the failure is rethrown as DataShipException. When
 * PerfTraceUtil is enabled the call is timed and the trace logged at the end. Cursor-based
 * shipping is not supported.
 */
package com.telrator.cdms.datasource.dataship;

import com.telrator.cdms.datasource.IafException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.data.TableCursor;

import java.sql.Statement;

public abstract class ExternalDataTransferImpl extends DataTransferImpl
{
    protected static Logger m_logger   = Logger.getLogger(ExternalDataTransferImpl.class.getName());

    protected String        m_linkName;

    /**
     * sets the link name to use for the transferring data outside the cis
     * server. Behavior depends on the implementation of the class used.
     */
    public void setLinkName(String linkName)
    {
        m_linkName = linkName;
    }

    @Override
    public void shipTo(TableCursor srcCursor)
    {
        throw new CompositeRuntimeException(new RuntimeException("Unsupported Operation"));
    }

    @Override
    public void shipTo(String srcSql)
    {
        if (PerfTraceUtil.enabled)
        {
            PerfTraceUtil.begin(m_targetTableMetadata.getPath().getName());
            PerfTraceUtil.enter(this, "shipTo");
        }

        createTargetTable(m_targetTableMetadata);
        Statement statement = null;
        try
        {
            String linkSql = getLinkSql(srcSql);

            m_tgtDsrcConnection.executeInSeparateTxn(linkSql, false);
        }
        catch (IafException ex)
        {
            m_logger.log("Exception during rollback", ex);
            deleteTargetTable();
            throw new DataShipException(ex);
        }
        finally
        {
            try
            {
                if (statement != null)
                    statement.close();
            }
            catch (Exception ignore)
            {
                // Do Nothing
            }

            if (PerfTraceUtil.enabled)
            {
                PerfTraceUtil.exit();
                m_logger.info(PerfTraceUtil.dump());
            }
        }
    }

    /**
     * Subclasses turn the source query into the statement run on the target connection; m_linkName
     * is available to them for this.
     */
    protected abstract String getLinkSql(String srcSql);

}
