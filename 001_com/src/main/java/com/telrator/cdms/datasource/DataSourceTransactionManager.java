/*
 * Keeps, per data source id, a list of the connections registered as holding a transaction, and
 * renders the open ones as text for reporting. addTransaction and removeTransaction are
 * synchronized and never change a list already stored: they clone it, edit the clone and put the
 * clone back, so getDataSourceTransactions can iterate without locking. The single shared instance
 * is created when the class loads.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceTransactionManager 
{
    /**
     * Maps data source id to its registered connections; a list stored here is treated as
     * read-only.
     */
    private Map<Integer, List<DataSourceConnection> > dsTxns;
    private static DataSourceTransactionManager INSTANCE = new DataSourceTransactionManager();
    private static Logger logger = Logger.getLogger(DataSourceTransactionManager.class);

    private DataSourceTransactionManager()
    {
        dsTxns = new ConcurrentHashMap<Integer, List<DataSourceConnection> >();
    }

    public static DataSourceTransactionManager getInstance() 
    {
        return INSTANCE;
    }

    public synchronized void addTransaction(DataSourceConnection dsConn) 
    {
        int dsID = dsConn.getDataSource().getId();
        List<DataSourceConnection> dsConns = dsTxns.get(dsID);
        if (dsTxns.get(dsID) == null)
            dsConns = new ArrayList<DataSourceConnection>();
        else
        {
            // Duplicates are not checked, so adding the same connection A twice stores [A, A].
            dsConns = (List<DataSourceConnection>) ((ArrayList) dsConns).clone();
        }
        dsConns.add(dsConn);
        dsTxns.put(dsID, dsConns);
     }

    public synchronized void removeTransaction(DataSourceConnection dsConn) 
    {
        int dsID = dsConn.getDataSource().getId();
        List<DataSourceConnection> dsConns = dsTxns.get(dsID);
        if (dsConns != null)
        {
            //Copy on write so readers iterating the old list are not disturbed
            List tempList = (List) ((ArrayList) dsConns).clone();
            // List.remove drops only the first equal entry, so [A, A] becomes [A]; an emptied list
            // stays in the map under its id.
            tempList.remove(dsConn);
            dsTxns.put(dsID, tempList);
        }
     }

    public String getDataSourceTransactions(DataSource ds)
    {
        List<DataSourceConnection> dsConns = dsTxns.get(ds.getId());
        StringBuilder buf = new StringBuilder();
        // Covers both an id never registered and a list emptied by removeTransaction; either
        // yields an empty string.
        if (dsConns != null && dsConns.size() > 0)
        {
            for (DataSourceConnection dsConn : dsConns)
            {
                if (!dsConn.isClosed())
                {
                    TransactionContext tcontext = dsConn.getTransactionContext();
                    buf.append("   Transaction (ID="+tcontext.getId()+", ");
                    buf.append("mode="+tcontext.getModeSysTableString()+", ");
                    buf.append("state="+tcontext.getStateString()+")\n");
                    buf.append("      open datasource transaction using connection="+dsConn.getPhysicalDataSourceConnection()+"\n");

                    // Every registered connection must be an AbstractConnection, or this cast
                    // throws ClassCastException.
                    AbstractConnection aConn = (AbstractConnection)dsConn;
                    for (DataSourceRequest req : aConn.requestsList.keySet())
                    {
                        buf.append("         Request(").append(req.getStatusString()).append("): ").append(req.getRequestString()).append("\n");
                    }
                }
            }
        }
        return buf.toString();
    }
}
