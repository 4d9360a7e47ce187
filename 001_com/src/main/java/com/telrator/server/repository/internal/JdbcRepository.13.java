package com.telrator.server.repository.internal;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterDefinitionImpl;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.TimerEntry;
import com.telrator.server.repository.TransactionLogEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class JdbcRepository extends RepositoryImpl {
    /** The Logger. */
    private static final Logger      logger = Logger.getLogger(JdbcRepository.class);

    protected Pool<Connection>       pool;

    /**
     * Results are ordered by txnid only, so entries within one transaction come back in no order
     * the query fixes; read methods never commit and return the connection without rollback.
     */
    @Override
    public List								getInterruptedTransactionLogEntries() {
        if (logger.isDebug()) {
            logger.debug("getInterruptedTransactionLogEntries()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // entries of type 2 whose transaction has no entry of type 6, 9 or 7
            String sql = "select * from transaction_log where  type=2 and txnid not in ( select distinct txnid from transaction_log  where type in (6,9,7)) order by txnid";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            ArrayList entryList = new ArrayList();
            while(r.next()) {
                TransactionLogEntry entry = new TransactionLogEntry();
                // Columns are read by position from select *, so the table order must stay type,
                // serial, timestamp, txnid, userid, workunitid, data, matching the insert at 151.
                entry.type = r.getShort(1);
                entry.serial = r.getLong(2);
                entry.timestamp = r.getLong(3);
                entry.txnid = r.getLong(4);
                entry.userid = r.getInt(5);
                // getLong returns 0 for SQL NULL, so wasNull is what separates a real 0 from a
                // missing value; workunitid stays null when the column is NULL.
                long workunitid = r.getLong(6);
                if (!r.wasNull())
                    entry.workunitid = Long.valueOf(workunitid);
                entry.data = getBinaryColumn(r,7);
                entryList.add(entry);
            }

            return entryList;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeConnection(c, false);
        }

    }

    /**
     * Returns the entries of one transaction in serial order, or an empty list if none exist.
     */
    @Override
    public List								getTransactionLogEntries(long transactionId) {
        if (logger.isDebug()) {
            logger.debug("getTransactionLogEntries(transactionId=" + transactionId + ")");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            String sql = "select * from transaction_log where txnid="
                            + transactionId + " order by serial";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            List entries = new ArrayList();
            while(r.next()) {
                TransactionLogEntry entry = new TransactionLogEntry();
                entry.type = r.getShort(1);
                entry.serial = r.getLong(2);
                entry.timestamp = r.getLong(3);
                entry.txnid = r.getLong(4);
                entry.userid = r.getInt(5);
                long workunitid = r.getLong(6);
                if (!r.wasNull())
                    entry.workunitid = Long.valueOf(workunitid);
                entry.data = getBinaryColumn(r,7);
                entries.add(entry);
            }

            return entries;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeConnection(c, false);
        }
    }

    @Override
    public void									insertTransactionLogEntries(List entries) {
        // Runs before a connection is checked out, so a failure here takes no connection from the
        // pool.
        checkSpace(false);

        Connection c = null;
        PreparedStatement s = null;
        // Starts true so that any exception before the commit makes closeConnection roll back; it
        // is cleared only after commit succeeds.
        boolean rollback = true;
        try {
            if (logger.isDebug()) {
                logger.debug("writeTransactionLogEntries(entries)");
            }

            String sql = "insert into transaction_log (type,serial,timestamp,txnid,userid,workunitid,data) values (?,?,?,?,?,?,?)";
            c = pool.checkOut(null);
            s = c.prepareStatement(sql);
            int batchSize = 0;
            Iterator entriesIt = entries.iterator();
            while(entriesIt.hasNext()) {
                TransactionLogEntry entry = (TransactionLogEntry)entriesIt.next();
                s.setShort(1,entry.type);
                s.setLong(2,entry.serial);
                // The stored timestamp is the insert time, not entry.timestamp.
                s.setLong(3,System.currentTimeMillis());
                s.setLong(4,entry.txnid);
                s.setInt(5, entry.userid);
                if (entry.workunitid == null)
                    s.setNull(6,java.sql.Types.BIGINT);
                else
                    s.setLong(6,entry.workunitid.longValue());
                setBinaryParameter(s,7,entry.data);
                addBatch(s);
                batchSize++;

                // Flushes every getBatchSize(3) = 100 rows, e.g. 250 entries go as 100, 100 and
                // then 50 at 176; all of them are committed once at 179.
                if (batchSize == getBatchSize(3)) {
                    executeBatch(s);
                    batchSize = 0;
                }
            }
            if (batchSize > 0)
                executeBatch(s);

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    public void									deleteTransaction(long transactionId) {

        if (logger.isDebug()) {
            logger.debug("deleteTransaction(transactionId=" + transactionId + ")");
        }

        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // Delete all matching log entries
            String sql = "delete from transaction_log where txnid = " + transactionId;
            if (logger.isDebug())
                logger.debug(sql);
            executeUpdate(s,sql);

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    public List<Adapter>									getAdapters() {
        if (logger.isDebug()) {
            logger.debug("getDsDrivers()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);

            //SQL ds_drivers table and column order
            //0 id
            //1 userid
            //2 name
            //3 type
            //4 loaded
            s = c.createStatement();
            String sql = "select * from ds_drivers order by name";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            // LinkedHashMap keeps the name order from the query while letting properties be
            // attached by driver id.
            Map adapters = new LinkedHashMap();
            while(r.next()) {
                AdapterDefinition adapterDef = new AdapterDefinitionImpl(r.getInt(1),r.getInt(2),
                                r.getString(3),r.getString(4),
                                r.getInt(5) != 0, true, false, false);
                adapters.put(Integer.valueOf(r.getInt(1)), new AdapterImpl(adapterDef));
            }

            // The first result set is closed before the same statement runs the property query.
            closeResultSet(r);
            sql = "select * from ds_driver_properties";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);

            while(r.next()) {
                Adapter adapter = (Adapter)adapters.get(Integer.valueOf(r.getInt(1)));
                // Property rows whose driver id matches no ds_drivers row are ignored.
                if (adapter == null)
                    continue;

                // Property columns are name, value and a required flag, where any nonzero value
                // means required.
                AdapterProperty property = new AdapterProperty(r.getString(2),r.getString(3),r.getInt(4) != 0);
                adapter.addAdapterProperty(property);
            }

            return new ArrayList(adapters.values());
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeConnection(c, false);
        }
    }

    @Override
    public void									insertAdapter(AdapterDefinition adapter) {
        if (logger.isDebug()) {
            logger.debug("insertAdapter(Adapter=" + adapter.getId() + ")");
        }

        Connection c = null;
        PreparedStatement ps = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);

            //SQL ds_drivers table and column order
            //0 id
            //1 userid
            //2 name
            //3 type
            //4 loaded
            StringBuilder sql = new StringBuilder("insert into ds_drivers values (?,?,?,?,?)");
            ps = c.prepareStatement(sql.toString());
            ps.setInt(1, adapter.getId());
            ps.setInt(2, adapter.getUserId());
            ps.setString(3,adapter.getAdapterName());
            ps.setString(4, adapter.getAdapterType());
            ps.setInt(5, adapter.isAdapterLoaded() ? 1 : 0);
            executeUpdate(ps,sql.toString());
            // Closed here because ps is reassigned below and the finally block closes only the
            // last statement it holds.
            ps.close();

            AdapterProperty[] properties = adapter.getAdapterProperties();
            // With no properties only the driver row is written and no second statement is
            // prepared.
            if (properties.length > 0) {
                sql = new StringBuilder("insert into ds_driver_properties values (?,?,?,?)");
                ps = c.prepareStatement(sql.toString());

                for (int i = 0; i < properties.length; i++) {
                    ps.setInt(1, adapter.getId());
                    ps.setString(2, properties[i].getName());
                    ps.setString(3, properties[i].getValue());
                    ps.setInt(4, properties[i].isRequired() ? 1 : 0);
                    addBatch(ps);
                }

                executeBatch(ps);
            }

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(ps);
            closeConnection(c, rollback);
        }
    }

    @Override
    public void									updateAdapter(AdapterDefinition adapter) {
        if (logger.isDebug()) {
            logger.debug("updateAdapter(Adapter=" + adapter.getId() + ")");
        }

        Connection c = null;
        Statement s = null;
        PreparedStatement ps = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);

            //First update ds_drivers table
            StringBuilder sql = new StringBuilder("update ds_drivers set userid=?,name=?,type=?,loaded=? where id=?");
            ps = c.prepareStatement(sql.toString());
            ps.setInt(1, adapter.getUserId());
            ps.setString(2,adapter.getAdapterName());
            ps.setString(3, adapter.getAdapterType());
            ps.setInt(4, adapter.isAdapterLoaded() ? 1 : 0);
            ps.setInt(5, adapter.getId());
            executeUpdate(ps,sql.toString());
            // Closed before ps is reassigned for the property inserts, because the finally block
            // closes only the last one.
            ps.close();

            //Second, delete old properties
            s = c.createStatement();
            // Properties are replaced wholesale: every old row for this driver is deleted, then
            // the current set is inserted, all in one transaction.
            sql = new StringBuilder("delete from ds_driver_properties where driver_id=" + adapter.getId());
            executeUpdate(s,sql.toString());

            //Third, insert new properties
            AdapterProperty[] properties = adapter.getAdapterProperties();
            if (properties.length > 0) {
                sql = new StringBuilder("insert into ds_driver_properties values (?,?,?,?)");
                ps = c.prepareStatement(sql.toString());

                for (int i = 0; i < properties.length; i++) {
                    ps.setInt(1, adapter.getId());
                    ps.setString(2, properties[i].getName());
                    ps.setString(3, properties[i].getValue());
                    ps.setInt(4, properties[i].isRequired() ? 1 : 0);
                    addBatch(ps);
                }

                executeBatch(ps);
            }

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(ps);
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    public void									deleteAdapter(int driverId) {
        if (logger.isDebug()) {
            logger.debug("deleteAdapter(AdapterId=" + driverId + ")");
        }

        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            //Delete all matching driver properties first
            String sql = "delete from ds_driver_properties where driver_id = " + driverId;
            if (logger.isDebug())
                logger.debug(sql);
            // Both deletes go in one batch and one commit, so either both apply or, on failure,
            // both are rolled back; properties are deleted before the driver row.
            addBatch(s,sql);

            sql = "delete from ds_drivers where id = " + driverId;
            if (logger.isDebug())
                logger.debug(sql);
            addBatch(s,sql);

            executeBatch(s);

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    //
    // Timer Methods
    //

    @Override
    protected List							getTimerEntriesInternal() {
        // Timer rows are read by position as id, last scheduled time, last run time.
        if (logger.isDebug()) {
            logger.debug("getTimerEntries()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try {
            c = pool.checkOut(null);
            s = c.createStatement();
            String sql = "select * from timer_log";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            List entries = new ArrayList();
            while(r.next()) {
                TimerEntry entry = new TimerEntry(r.getInt(1),r.getLong(2),r.getLong(3));
                entries.add(entry);
            }

            return entries;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeConnection(c, false);
        }
    }

    @Override
    protected void							writeTimerEntriesInternal(List entries) {
        if (logger.isDebug()) {
            logger.debug("getTimerEntries()");
        }

        Connection c = null;
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // Builds a comma-separated id list for the IN clause, e.g. entries with ids 3, 7 and 9
            // give "3,7,9".
            StringBuilder ids = new StringBuilder();
            Iterator it = entries.iterator();
            while(it.hasNext()) {
                TimerEntry entry = (TimerEntry)it.next();
                ids.append(entry.id);

                if (it.hasNext())
                    ids.append(',');
            }

            String sql = "select id from timer_log where id in (" + ids.toString() + ")";
            if (logger.isDebug())
                logger.debug(sql);

            // Ids already in timer_log are updated and all other entries are inserted, so each
            // call works as an upsert keyed by id.
            r = executeQuery(s,sql);
            HashSet existingIds = new HashSet();
            while(r.next())
                existingIds.add(Integer.valueOf(r.getInt(1)));

            int batchSize = 0;
            Iterator it1 = entries.iterator();
            while(it1.hasNext()) {
                TimerEntry entry = (TimerEntry)it1.next();
                if (existingIds.contains(Integer.valueOf(entry.id)))
                    continue;

                // The insert statement is prepared only when at least one entry is new, so an
                // all-existing list prepares no insert.
                if (ps == null) {
                    sql = "insert into timer_log values (?,?,?)";
                    ps = c.prepareStatement(sql);
                }
                ps.setInt(1,entry.id);
                ps.setLong(2,entry.lastScheduledTime);
                ps.setLong(3,entry.lastRunTime);
                addBatch(ps);
                batchSize++;

                // Flushes every getBatchSize(5) = 100 rows; the rest is sent at 534, and
                // everything is committed together at 570.
                if (batchSize == getBatchSize(5)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }

            // Closing the insert statement and resetting it to null makes the update loop prepare
            // its own statement at 547; leaving it set would send updates through the insert
            // statement.
            if (ps != null) {
                if (batchSize > 0)
                    executeBatch(ps);
                ps.close();
                ps = null;
            }

            batchSize = 0;
            Iterator it2 = entries.iterator();
            while(it2.hasNext()) {
                TimerEntry entry = (TimerEntry)it2.next();
                if (!existingIds.contains(Integer.valueOf(entry.id)))
                    continue;

                if (ps == null) {
                    sql = "update timer_log set last_sched_time=?,last_run_time=? where id=?";
                    ps = c.prepareStatement(sql);
                }

                ps.setLong(1,entry.lastScheduledTime);
                ps.setLong(2,entry.lastRunTime);
                ps.setInt(3,entry.id);
                addBatch(ps);
                batchSize++;

                if (batchSize == getBatchSize(5)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }

            if (ps != null) {
                if (batchSize > 0)
                    executeBatch(ps);
                ps.close();
            }

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    protected void								deleteTimerEntriesInternal(List entries) {

        if (logger.isDebug()) {
            logger.debug("deleteTimerEntries(entries)");
        }

        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // Delete all matching entries
            StringBuilder ids = new StringBuilder();
            Iterator it = entries.iterator();
            while(it.hasNext()) {
                TimerEntry entry = (TimerEntry)it.next();
                ids.append(entry.id);

                if (it.hasNext())
                    ids.append(',');
            }

            String sql = "delete from timer_log where id in (" + ids.toString() + ")";
            if (logger.isDebug())
                logger.debug(sql);
            executeUpdate(s,sql);

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    //
    // Database Maintenance Methods
    //

    void										closeResultSet(ResultSet rs) {
        // Close errors are logged at debug and swallowed so a failure while cleaning up in finally
        // never replaces the exception being thrown.
        if (rs != null)
            try {
                rs.close();
            } catch (SQLException e) {
                logger.debug("Error while closing result set", e);
            }
    }

    void										closeStatement(Statement s) {
        if (s != null)
            try {
                s.close();
            } catch (SQLException e) {
                logger.debug("Error while closing statement", e);
            }
    }

    /**
     * Rolls back before checkIn so the connection goes back to the pool with no pending changes;
     * failures here are logged and swallowed so cleanup never hides the original exception.
     */
    void										closeConnection(Connection c,boolean needsRollback) {
        if (c != null) {
            if (needsRollback)
                try {
                    c.rollback();
                } catch (SQLException e) {
                    logger.debug("Error during rollback in closeConnection", e);
                }
            try {
                pool.checkIn(c);
            } catch (Exception e) {
                logger.debug("Error while closing connection", e);
            }
        }
    }

    @Override
    protected void performDatabaseUpgrade(int newVersion) {
        // nothing to upgrade by default; subclasses override
    }

    // checks that the metadata_version table exists
    @Override
    public boolean								schemaExists() {
        if (logger.isDebug()) {
            logger.debug("schemaExists()");
        }

        Connection c = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            DatabaseMetaData metaData = c.getMetaData();
            // Catalog and schema come from repository properties and narrow the getTables lookup;
            // under JDBC a null value does not narrow the search.
            String catalogName = (String)(((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME));
            String schemaName = (String)(((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME));
            r = metaData.getTables(catalogName, schemaName, "metadata_version", null);
            // True as soon as any matching table row is returned.
            boolean result = r.next();

            if (logger.isDebug())
                logger.debug("schemaExists returned " + result);

            return result;
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeConnection(c, false);
        }
    }

    @Override
    public List								executeSQLFile(File file) {
        if (logger.isDebug()) {
            logger.debug("executeSQLFile(file=" + file.toString() + ")");
        }

        List errors = new ArrayList();
        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // nextStatement returns null at the end of the file, which ends the loop.
            SchemaParser schemaParser = new SchemaParser(new BufferedReader(new FileReader(file)));
            String sql = null;
            while((sql = schemaParser.nextStatement()) != null) {
                if (logger.isDebug())
                    logger.debug(sql);

                // Each statement runs on its own; a failure is recorded with its SQL and the file,
                // and the next statement still runs.
                try
                {
                    // a failing statement is recorded and processing continues
                    executeUpdate(s,sql);
                } catch (Exception e) {
                    RepositoryException re = new RepositoryException(e,2900011,file,sql,e.getMessage());
                    errors.add(re);
                }
            }

            // Commits even when some statements failed, so the ones that succeeded are kept; the
            // returned list is empty only if every statement succeeded.
            c.commit();
            rollback = false;
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }

        return errors;
    }


    //
    // Internal utility methods
    //

    protected byte[]				getBinaryColumn(ResultSet r, int col) throws SQLException {
        // Overridable so a subclass can read binary columns another way; the default returns the
        // raw bytes.
        return r.getBytes(col);
    }

    /**
     * Overridable counterpart of getBinaryColumn for writing binary parameters.
     */
    protected void					setBinaryParameter(PreparedStatement ps, int pos, byte[] bytes) throws SQLException {
        ps.setBytes(pos,bytes);
    }

    /**
     * Returns the annotation unchanged by default; subclasses may override it.
     */
    protected String                                getSystemTableAnnotation(String annotation)
    {
        return annotation;
    }

    /**
     * Key 3 is used for transaction log inserts and key 5 for timer writes; keys 4 and 8 give
     * 1000, other listed keys give 100, and unlisted keys give 200.
     */
    protected int									getBatchSize(int batchSizeKey) {
        switch(batchSizeKey) {

        case 1:
            return 100;
        case 2:
            return 100;
        case 3:
            return 100;
        case 4:
            return 1000;
        case 5:
            return 100;
        case 6:
            return 100;
        case 7:
            return 100;
        case 8:
            return 1000;

            default:
                return 200;
            }
    }

    /**
     * Returns true only when a module manager exists with level above 3, the repository data
     * source resource is found, its capabilities are present and "jdbc.batch_updates" is true;
     * otherwise false.
     */
    protected boolean checkSupportsBatchUpdates()
    {
    	boolean result = false;
    	if (((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager() != null && ((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getModuleManager().getCurrentLevel() > 3){
    	    RepositoryConnection repoConn = ((RepositoryManager)RepositoryManager.Provider.getInstance(new Object[0])).getReadOnlyConnection();
        	try{
    	    	Resource resource = repoConn.getResource(NamespaceConstants.PATH_REPOSITORY_DATASOURCE, (short) 8);
    	        if(resource!=null){
    	        	DataSource ds = ((DataSourceManager)DataSourceManager.Provider.getInstance(new Object[0])).getDataSource(resource.getId(), repoConn);
    	        	Capabilities capabilities = ds.getMetaInfo(null);
    	        	if(capabilities!=null){
    	        		result = Boolean.valueOf(capabilities.getBoolean("jdbc.batch_updates"));
    	        	}
    	        }
        	} catch (DataSourceException ex){
        		logger.log(ex);
        	}finally{
        	    if (repoConn != null)
        	        repoConn.close(false);
        	}
    	}
    	return result;
    }

}
