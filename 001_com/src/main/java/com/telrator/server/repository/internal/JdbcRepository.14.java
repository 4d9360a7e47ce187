package com.telrator.server.repository.internal;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.RepositoryException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JDBC base for the repository. Each operation checks a connection out of pool and closes it in
 * finally, so none is held between calls. Row limits and space checks do nothing here, and
 * subclasses replace them.
 */
public abstract class JdbcRepository extends RepositoryImpl {
	
    private final static Logger logger = Logger.getLogger(JdbcRepository.class);
    
    /**
     * The source of every connection used below.
     */
    protected Pool<Connection> pool;

    // ------------------------------------------------------------------------
    // "batch" support
    // ------------------------------------------------------------------------
    /**
     * Adds a SQL command to the current batch of commmands for a statement.
     */
    protected void addBatch(Statement s, String sql) throws SQLException {
        checkSpace(false);

        if (isSupportsBatchUpdates()) {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) {
                    commitProgressInfo.updateProgress();
                }
            }
            s.addBatch(sql);
        } else {
            // Without batch support the command runs at once and its row count is dropped, so a
            // later executeBatch returns an empty array.
            executeUpdate(s, sql);
        }
    }

    /**
     * Adds a SQL command to the current batch of commmands for a prepared statement.
     */
    protected void addBatch(PreparedStatement ps) throws SQLException {
        checkSpace(false);
        if ( isSupportsBatchUpdates() ) {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) {
                    commitProgressInfo.updateProgress();
                }
            }
            ps.addBatch();
        } else {
            // Runs at once through execute, and its boolean result is dropped.
            execute(ps);
        }
    }

    /**
     * Wraps executing an update on a statement.
     */
    protected int executeUpdate(Statement s, String sql) throws SQLException {
        checkSpace(false);
        long start = System.currentTimeMillis();
        
        try {
            // Progress is marked before the statement runs, so it advances even if the statement
            // then fails. The null check and the call share one lock, so code that takes the same
            // lock cannot swap the field between them.
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) commitProgressInfo.updateProgress();
            }
            return s.executeUpdate(sql);
            
        } catch (SQLException ex) {
        	logger.info("Failed repository operation: " + sql);
            // Unlike the PreparedStatement overload, failures leave as a RepositoryException with
            // code 2900112 that carries the SQL text and the driver message. The SQLException
            // itself is not passed on.
            throw new RepositoryException( 2900112, sql, ex.getMessage() );
            
        } finally {
            // Runs on success and on failure, so slow failed operations are logged too.
            // pingInterval is in seconds: with 30, only runs over 30000 ms are logged, and 30500
            // ms prints as 30 seconds because of integer division.
            long duration = System.currentTimeMillis() - start;
    		// Read on every call, so a changed interval applies from the next operation.
    		long pingInterval = NewConfig.getInteger("/server/config/monitor/pingInterval");
            if ( duration > pingInterval*1000 ) {
            	logger.info("The repository operation completed in " + (duration/1000) + " seconds.");
            }
		}
    }

    /**
     * Wraps executing an update on a prepared statement.
     */
    protected int executeUpdate(PreparedStatement ps, String sql) throws SQLException {
        checkSpace(false);

		long start = System.currentTimeMillis();
		try {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) commitProgressInfo.updateProgress();
            }
			return ps.executeUpdate();
            
		} catch ( SQLException ex ) {
			logger.info("Failed repository operation:" + sql);
			// Rethrown unchanged so callers can handle the SQLException; the callers in this class
			// wrap it in a RepositoryException.
			throw ex;
            
		} finally {
            long duration = System.currentTimeMillis() - start;
    		long pingInterval = NewConfig.getInteger("/server/config/monitor/pingInterval");
            if ( duration > pingInterval*1000 ) {
            	logger.info("The repository operation completed in " + (duration/1000) + " seconds.");
            }
		}
    }
    
    /**
     * Wraps executing a query on a statement, throws a RepositoryException.
     */
    protected ResultSet executeQuery(Statement s, String sql) throws SQLException {
        long start = System.currentTimeMillis();
        
        try {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) commitProgressInfo.updateProgress();
            }
            return s.executeQuery(sql);

        } catch (SQLException ex) {
        	logger.info("Failed repository operation: " + sql);
            throw new RepositoryException( 2900112, sql, ex.getMessage() );
            
        } finally {
            long duration = System.currentTimeMillis() - start;
    		long pingInterval = NewConfig.getInteger("/server/config/monitor/pingInterval");
            if ( duration > pingInterval*1000 ) {
            	logger.info("The repository operation completed in " + (duration/1000) + " seconds.");
            }
        }
    }


    /**
     * Wraps executing a query on a prepared statement, keeps sqlException.
     */
    protected ResultSet executeQuery(PreparedStatement ps, String sql) throws SQLException {
		long start = System.currentTimeMillis();
		
		try {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) commitProgressInfo.updateProgress();
            }
			return ps.executeQuery();
            
		} catch ( SQLException ex ) {
			logger.info("Failed repository operation:" + sql);
			throw ex;
            
		} finally {
            long duration = System.currentTimeMillis() - start;
    		long pingInterval = NewConfig.getInteger("/server/config/monitor/pingInterval");
            if ( duration > pingInterval*1000 ) {
            	logger.info("The repository operation completed in " + (duration/1000) + " seconds.");
            }
		}
    }
    
    /**
     * Executes the current batch for a statement. Returns an empty array when
     * batch updates are not supported.
     */
    protected int[] executeBatch(Statement s) throws SQLException {
		long start = System.currentTimeMillis();
        
        try {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) commitProgressInfo.updateProgress();
            }
            if (isSupportsBatchUpdates()) {
                return s.executeBatch();
            }
            // An empty array, not null, when commands already ran one by one in addBatch.
            return new int[0];
        } finally {
            long duration = System.currentTimeMillis() - start;
    		long pingInterval = NewConfig.getInteger("/server/config/monitor/pingInterval");
            if ( duration > pingInterval*1000 ) {
            	logger.info("The repository operation completed in " + (duration/1000) + " seconds.");
            }
        }
    }

    protected boolean execute(PreparedStatement ps) throws SQLException {
        checkSpace(false);

        long start = System.currentTimeMillis();
        try {
            synchronized(commitProgressLock) {
                if (commitProgressInfo != null) {
                    commitProgressInfo.updateProgress();
                }
            }
            return ps.execute();
        } finally {
            long duration = System.currentTimeMillis() - start;
    		long pingInterval = NewConfig.getInteger("/server/config/monitor/pingInterval");
            if ( duration > pingInterval*1000 ) {
            	logger.info("The repository operation completed in " + (duration/1000) + " seconds.");
            }
        }
    }

    /**
     * This class checks no space; subclasses override it. The write wrappers call it before
     * running, while the query wrappers and executeBatch do not.
     */
    @Override
    protected void checkSpace(boolean force) {
    }
    
    // ------------------------------------------------------------------------
    // Diagnostic info support
    // ------------------------------------------------------------------------
    @Override
    public void getDiagnosticInfo( PrintWriter out ) {
    }

    /**
     * Prints each row as "name.column: value", with the name taken from column 1 and the value
     * trimmed; a null value prints as an empty string. The loop covers columns 2 through the
     * column count minus 1, so with 5 columns it prints 2, 3 and 4. Every result set the statement
     * returned is walked and closed; the statement itself stays open.
     */
    protected void systemTableToString(ResultSet r, PrintWriter out) throws SQLException {
        Statement s = r.getStatement();
        while (r != null) {
            // Metadata is read again for each result set because a later set may have other
            // columns.
            ResultSetMetaData md = r.getMetaData();
            while ( r.next()) {
                for (int i=2; i < md.getColumnCount(); i++) {
                    String name = r.getString(1);
                    if (name!=null) name = name.trim();
                    out.print( name + "." );

                    String colName = md.getColumnName(i);
                    if (colName!=null) colName = colName.trim();
                    out.print( colName + ": " );

                    Object o = r.getObject(i);
                    if (o==null) o = "";

                    out.println( o.toString().trim() );
                }
            }

            r.close();
            // Cleared first so the loop ends when getMoreResults reports no further result set.
            r = null;

            // advance to the next result set, if any
            if (s.getMoreResults()) {
                r = s.getResultSet();
            }
        }
    }

    // ------------------------------------------------------------------------
    // Misc support
    // ------------------------------------------------------------------------

    /**
     * Returns a list of resources matching a pattern, supports * and . wildcard characters.
     *
     * @param pattern the pattern with * and . to match resource name against.
     * @param referenceCid the CID for version checking.
     * @param maxResults the maximum number of results to fetch.
     * @param ignoreCase true for case insensitive match, false for case sensitive match.
     * @param checkPrivileges true to include only allowed resources, false otherwise.
     * @param groupIds the group IDs passed on to the query.
     *
     * @return the list of IdCidPair's matching the pattern.
     **/
    @Override
    protected List fetchResourceByPattern(
        String pattern,
        int    referenceCid,
        int    maxResults,
        boolean ignoreCase,
        boolean checkPrivileges,
        String groupIds ) {
        if (logger.isDebug()) logger.debug("fetchResourceByPattern(pattern=" + pattern + ", ignoreCase=" + ignoreCase + ", referenceCid=" + referenceCid + ")");

        // Literal underscores must be escaped before '.' becomes '_', or the new single-character
        // wildcards would be escaped too. Example: "a_b.*" becomes "a\_b_%": "\_" matches an
        // underscore, "_" any one character and "%" any run.
        String escapeStr = "\\";
        // change _ to \_
        pattern = pattern.replace("_", escapeStr + "_");
        // change * to %
        pattern = pattern.replace('*','%');
        // change . to _
        pattern = pattern.replace('.','_');
        
        // The escape string is a single backslash, and the same string goes to the SQL builder as
        // the pattern that uses it.
        String sql = getSqlForGetResourceByPattern(ignoreCase, maxResults, escapeStr, checkPrivileges, groupIds);

        List idcids = new ArrayList(1000);
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = (Connection)pool.checkOut(null);
            // The connection limit is set only for a positive maxResults, before the statement is
            // prepared.
            if(maxResults > 0) {
                setRowCount(connection, maxResults);
            }
            statement = connection.prepareStatement(sql);
            if(logger.isDebug()) {
                logger.debug(sql);
            }
            // Binding must follow the placeholders in sql: the pattern, then referenceCid, then
            // referenceCid again only when checkPrivileges is true.
            int index = 1;
            statement.setString(index++, pattern);
            statement.setInt(index++, referenceCid);
            if (checkPrivileges) statement.setInt(index++, referenceCid);
            resultSet = executeQuery(statement, sql);
            // A maxResults of 0 means no limit. The size check caps the list even when setRowCount
            // does nothing, as in this class.
            while(resultSet.next() && (idcids.size() < maxResults || maxResults == 0)) {
                int id = resultSet.getInt(1);
                int cid = resultSet.getInt(2);
                idcids.add(new IdCidPair(id, cid));
            }
        }
        catch(PoolException e) {
            throw new RepositoryException(e);
        }
        catch(SQLException e) {
            throw new RepositoryException(e);
        }
        finally {
            closeResultSet(resultSet);
            closeStatement(statement);
            // Runs before the connection returns to the pool, so a limit set above does not carry
            // over to its next user. It also runs with null when check-out failed, so overrides of
            // resetRowCount must accept null.
            resetRowCount(connection);
            closeConnection(connection,false);
        }
        return idcids;
    }

    @Override
    protected Collection<IdCidPair> fetchResourcesByNameAndType(
        String name,
        short type,
        int referenceCid)
    {
        // A LinkedHashMap keeps ids in the order first seen, which follows the descending cid of
        // each id's newest row.
        Map<Integer, IdCidPair> result = new LinkedHashMap<Integer, IdCidPair>();
        if (logger.isDebug()) logger.debug("fetchResourcesByNameAndType(name=" + name + ", type=" + type + ", referenceCid" + referenceCid + ")");

        int cids[] = null;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try {
            c = (Connection)pool.checkOut(null);
            // cid<=? limits rows to versions at or before referenceCid.
            String sql = "select id, cid from metadata where name=? and type=? and cid<=? order by cid desc";
            if (logger.isDebug()) logger.debug(sql);
            ps = c.prepareStatement(sql);
            ps.setString(1, name);
            ps.setInt(2, type);
            ps.setInt(3, referenceCid);

            r = executeQuery(ps,sql);
            while(r.next()) {
                int id = r.getInt(1);

                // rows come newest cid first; keep only the latest entry per id
                if( result.get(id)==null ) {
                    result.put(id, new IdCidPair(id, r.getInt(2)));
                }
            }
        }
        catch (PoolException e) {
            throw new RepositoryException(e);
        }
        catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(ps);
            closeConnection(c, false);
        }
        return result.values();
    }

    /**
     * Returns a list of ids of resources changed from the source cid to the target cid. This includes those
     * resources that had privileges changed in that range.
     *
     * @param lowCid the source cid.
     * @param highCid the target cid.
     *
     * @return the list of resource ids that were either updated or had their privileges changed.
     **/
    @Override
    protected List fetchUpdatedResources(int lowCid, int highCid) {
        if (logger.isDebug()) logger.debug("fetchUpdatedResources(lowCid=" + lowCid + ", highCid=" + highCid);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT hm.id FROM\n");
        sql.append("(SELECT id FROM metadata\n");
        sql.append("WHERE cid > ? AND cid <= ?\n");
        // Type 11 rows are left out of both metadata subqueries.
        sql.append("AND type <> 11 GROUP BY id) hm\n");
        sql.append("LEFT JOIN\n");
        sql.append("(SELECT id FROM metadata\n");
        sql.append("WHERE cid <= ? AND type <> 11\n");
        sql.append(" GROUP BY id) lm\n");
        // The LEFT JOIN keeps every hm row, so the result is every id with a non-type-11 metadata
        // change in (lowCid, highCid], plus every resource id with a privilege change in the same
        // range; UNION drops duplicates. Example: lowCid 5 and highCid 9 cover cids 6 to 9.
        sql.append("ON hm.id = lm.id\n");
        sql.append("UNION\n");
        sql.append("SELECT resource_id id FROM security_privileges\n");
        sql.append("WHERE cid > ? AND cid <= ?\n");
        sql.append("GROUP BY resource_id\n");

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        List resources = new ArrayList(1000);

        try
        {
            connection = (Connection)pool.checkOut(null);
            statement = connection.prepareStatement(sql.toString());
            if(logger.isDebug()) {
                logger.debug(sql);
            }

            // Five placeholders in order: lowCid and highCid for hm, lowCid for lm, then lowCid
            // and highCid for security_privileges.
            int index = 1;
            statement.setInt(index++, lowCid);
            statement.setInt(index++, highCid);
            statement.setInt(index++, lowCid);
            statement.setInt(index++, lowCid);
            statement.setInt(index++, highCid);

            resultSet = executeQuery(statement, sql.toString());

            while(resultSet.next()) {
                int id = resultSet.getInt(1);
                resources.add(new Integer(id));
            }
        } catch (PoolException e) {
           throw new RepositoryException(e);
        } catch (SQLException e) {
           throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeStatement(statement);
            closeConnection(connection, false);
        }
        return resources;
    }

    /**
     * Returns a list of ids of security members changed from the cid to the target cid.
     *
     * @param lowCid the source cid.
     * @param highCid the target cid.
     *
     * @return the list of updated set of members.
     **/
    @Override
    protected List fetchUpdatedMembers(int lowCid, int highCid) {
        if (logger.isDebug()) logger.debug("fetchUpdatedResources(lowCid=" + lowCid + ", highCid=" + highCid);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT hm.id FROM\n");
        sql.append("(SELECT id FROM\n");
        sql.append("(SELECT id FROM security_members\n");
        sql.append("WHERE cid > ? AND cid <= ?\n");
        sql.append("UNION\n");
        sql.append("SELECT group_id id FROM security_group_members\n");
        sql.append("WHERE cid > ? AND cid <= ?\n");
        sql.append("UNION\n");
        sql.append("SELECT member_id id FROM security_group_members\n");
        sql.append("WHERE cid > ? AND cid <= ?) c\n");
        // Ids come from changed member rows and from both the group and the member side of group
        // memberships changed in (lowCid, highCid].
        sql.append("GROUP BY id) hm\n");
        sql.append("LEFT JOIN\n");
        sql.append("(SELECT id FROM security_members\n");
        sql.append("WHERE cid <= ? GROUP BY id) lm\n");
        sql.append("ON hm.id = lm.id");

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        List members = new ArrayList(1000);

        try {
            connection = (Connection)pool.checkOut(null);
            statement = connection.prepareStatement(sql.toString());
            if(logger.isDebug()) {
                logger.debug(sql);
            }

            // Seven placeholders: three lowCid/highCid pairs for the inner union, then lowCid for
            // lm.
            int index = 1;
            statement.setInt(index++, lowCid);
            statement.setInt(index++, highCid);
            statement.setInt(index++, lowCid);
            statement.setInt(index++, highCid);
            statement.setInt(index++, lowCid);
            statement.setInt(index++, highCid);
            statement.setInt(index++, lowCid);

            resultSet = executeQuery(statement, sql.toString());

            while(resultSet.next()) {
                int id = resultSet.getInt(1);
                members.add(new Integer(id));
            }
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeStatement(statement);
            closeConnection(connection, false);
        }
        return members;
    }

    protected void setRowCount(Connection connection, int maxResults) throws SQLException {
    }

    protected void resetRowCount(Connection connection) {
    }

    /**
     * Check if the specified catalog exists
     */
    public boolean catalogExists(String catalogName, boolean ignoreCase) {
        boolean found = false;
        Connection connection = null;
        ResultSet resultSet = null;

        try {
            connection = (Connection)pool.checkOut(null);
            DatabaseMetaData dbMetadata = connection.getMetaData();
            resultSet = dbMetadata.getCatalogs();

            String fetchedCatalog;
            while(resultSet.next()) {
                // Column 1 of getCatalogs is the catalog name, and a null name never matches.
                // catalogName must not be null.
                fetchedCatalog = resultSet.getString(1);
                if(ignoreCase) {
                    // found is overwritten on each row, so only the break keeps a match.
                    found = catalogName.equalsIgnoreCase(fetchedCatalog);
                } else {
                    found = catalogName.equals(fetchedCatalog);
                }
                if(found) {
                    break;
                }
            }
        } catch(PoolException e) {
            throw new RepositoryException(e);
        } catch(SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeConnection(connection, false);
        }
        return found;
    }

    /**
     * Check if the specified schema exists
     */
    public boolean schemaExists(String schemaName, boolean ignoreCase) {
        boolean found = false;
        Connection connection = null;
        ResultSet resultSet = null;

        try {
            connection = (Connection)pool.checkOut(null);
            DatabaseMetaData dbMetadata = connection.getMetaData();
            resultSet = dbMetadata.getSchemas();

            String fetchedSchema;
            while(resultSet.next()) {
                // Column 1 of getSchemas is the schema name, and a null name never matches.
                // schemaName must not be null.
                fetchedSchema = resultSet.getString(1);
                if(ignoreCase) {
                    found = schemaName.equalsIgnoreCase(fetchedSchema);
                } else {
                    found = schemaName.equals(fetchedSchema);
                }
                if(found) {
                    break;
                }
            }
        } catch(PoolException e) {
            throw new RepositoryException(e);
        } catch(SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeConnection(connection, false);
        }
        return found;
    }
    
    /**
     * Returns a list of the cluster members.
     **/
    @Override
    public List getClusterMembers() {
        if (logger.isDebug()) logger.debug("getClusterMembers");
        
        // The column positions read below follow this select list.
        String sql = 
            "SELECT host_name, jdbc_port, display_name, server_id, \n" +
            "subject_dn, issuer_dn, server_name \n" +
            "FROM system_cluster_members \n" +
            "ORDER BY display_name";

        List members = new ArrayList();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            connection = (Connection)pool.checkOut(null);
            statement = connection.prepareStatement(sql);
            if (logger.isDebug()) logger.debug(sql);
            resultSet = executeQuery(statement, sql);
            while(resultSet.next()) {
                String hostName = resultSet.getString(1);
                int jdbcPort = resultSet.getInt(2);
                String displayName = resultSet.getString(3);
                int serverId = resultSet.getInt(4);
                String subjectDn = resultSet.getString(5);
                String issuerDn = resultSet.getString(6);
                String serverName = resultSet.getString(7);
                ClusterMember member = new ClusterMember(hostName, jdbcPort, displayName, serverId, subjectDn, issuerDn, serverName);
                members.add(member);
            }
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeStatement(statement);
            closeConnection(connection, false);
        }
        return members;
    }

    /**
     * Adds a cluster member to the cluster members table.
     */
    @Override
    public void addClusterMember(ClusterMember member) {
        if (logger.isDebug()) logger.debug("addClusterMember");
        
        // There is no column list, so the seven values must follow the table's column order, the
        // same order getClusterMembers selects.
        String sql = 
            "INSERT INTO system_cluster_members " +
            "VALUES (?, ?, ?, ?, ?, ?, ?)";
        
        Connection connection = null;
        PreparedStatement statement = null;
        
        try {
            connection = (Connection)pool.checkOut(null);
            statement = connection.prepareStatement(sql);
            if (logger.isDebug()) logger.debug(sql);
            statement.setString(1, member.getHostName());
            statement.setInt(2, member.getJdbcPort());
            statement.setString(3, member.getDisplayName());
            statement.setInt(4, member.getServerId());
            statement.setString(5, member.getSubjectDN());
            statement.setString(6, member.getIssuerDN());
            statement.setString(7, member.getServerName());
            statement.execute();
            // JDBC commit throws when auto-commit is on, so this needs pooled connections with
            // auto-commit off.
            connection.commit();
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(statement);
            closeConnection(connection, false);
        }
    }
    
    /**
     * Updates cluster member in the cluster members table.
     */
    @Override
    public void updateClusterMember(ClusterMember member) {
        if (logger.isDebug()) logger.debug("addClusterMember");
        
        // Host name, port and server name keep their values. A server_id with no row updates
        // nothing and raises no error.
        String sql = 
            "UPDATE system_cluster_members SET \n" +
            "display_name = ?, subject_dn = ?, issuer_dn = ? \n" +
            "WHERE server_id = ?";
        
        Connection connection = null;
        PreparedStatement statement = null;
        
        try {
            connection = (Connection)pool.checkOut(null);
            statement = connection.prepareStatement(sql);
            if (logger.isDebug()) logger.debug(sql);
            statement.setString(1, member.getDisplayName());
            statement.setString(2, member.getSubjectDN());
            statement.setString(3, member.getIssuerDN());
            statement.setInt(4, member.getServerId());
            statement.execute();
            connection.commit();
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(statement);
            closeConnection(connection, false);
        }
    }

    @Override
    public void deleteClusterMember(int memberId) {
    	if (logger.isDebug()) logger.debug("clearClusterMembers");

    	// A memberId with no row deletes nothing and raises no error.
    	String sql =
    			"DELETE FROM system_cluster_members \n" +
   			    "WHERE server_id = " + memberId;


    	Connection connection = null;
    	PreparedStatement statement = null;

    	try {
    		connection = (Connection)pool.checkOut(null);
    		statement = connection.prepareStatement(sql);
    		if (logger.isDebug()) logger.debug(sql);
    		statement.execute();
    		connection.commit();
    	} catch (PoolException e) {
    		throw new RepositoryException(e);
    	} catch (SQLException e) {
    		throw new RepositoryException(e);
    	} finally {
    		closeStatement(statement);
    		closeConnection(connection, false);
    	}
    }

    /**
     * Removes all cluster members from the cluster members table.
     */
    @Override
    public void clearClusterMembers() {
    	if (logger.isDebug()) logger.debug("clearClusterMembers");

    	String sql =
    			"DELETE FROM system_cluster_members";


        Connection connection = null;
        PreparedStatement statement = null;

        try {
        	connection = (Connection)pool.checkOut(null);
        	statement = connection.prepareStatement(sql);
        	if (logger.isDebug()) logger.debug(sql);
        	statement.execute();
        	connection.commit();
        } catch (PoolException e) {
        	throw new RepositoryException(e);
        } catch (SQLException e) {
        	throw new RepositoryException(e);
        } finally {
        	closeStatement(statement);
        	closeConnection(connection, false);
        }
    }

    /**
     * Returns the row count for a table.
     **/
    @Override
    protected int fetchRowCount(String tableName) {
        if (logger.isDebug()) logger.debug("fetchRowCount for " + tableName);

        String sql = "SELECT count(1) FROM " + tableName;

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        int rowCount = 0;

        try {
            connection = (Connection)pool.checkOut(null);
            statement = connection.createStatement();
            if (logger.isDebug()) logger.debug(sql);
            resultSet = executeQuery(statement, sql);
            // An empty result leaves rowCount at 0.
            if(resultSet.next()) {
                rowCount = resultSet.getInt(1);
            }
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeStatement(statement);
            closeConnection(connection, false);
        }
        return rowCount;
    }

    /**
     * Returns the cid stored in max_deleted_cid, or -1 if there is none.
     **/
    @Override
    protected int fetchMaxDeletedCid() {
        if (logger.isDebug()) logger.debug("fetchMaxDeletedCid");

        String sql = "SELECT cid FROM max_deleted_cid";

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        // Stays -1 when the table has no row. Only the first row is read, and a NULL cid reads as
        // 0.
        int cid = -1;

        try {
            connection = (Connection)pool.checkOut(null);
            statement = connection.prepareStatement(sql);
            if (logger.isDebug()) logger.debug(sql);
            resultSet = executeQuery(statement, sql);
            if(resultSet.next()) {
                cid = resultSet.getInt(1);
            }
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(resultSet);
            closeStatement(statement);
            closeConnection(connection, false);
        }
        return cid;
    }
}
