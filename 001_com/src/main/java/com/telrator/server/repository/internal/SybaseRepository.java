/*
 * Sybase-specific repository on top of JdbcRepository: it reads and batch-inserts event-log rows,
 * runs SQL script files, purges garbage through a stored procedure, watches free database space
 * through sp_spaceused, builds the pattern-search SQL and applies or reverses schema DDL. Each
 * method checks a connection out of the pool, works on it and hands it back in a finally block
 * through closeConnection with a rollback flag, wrapping pool and JDBC failures in
 * RepositoryException. Methods that need auto-commit commit or roll back first, switch it on, and
 * switch manual commit back on in finally, so the connection goes back to the pool in
 * manual-commit mode. The space-check counter and flags are instance fields shared by every caller
 * of checkSpace.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolException;
import com.telrator.data.DataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.event.EventEntry;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.RepositoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SybaseRepository extends JdbcRepository {
	static private final Logger logger = Logger.getLogger(SybaseRepository.class);
	
	/**
	 * Counts non-forced checkSpace calls; it is reset to zero whenever a real space check runs
	 * after the counter has reached 1000.
	 */
	private int INSERT_CNT = 0;
	/**
	 * True once the low-space warning has been logged, so the warning appears once per drop into
	 * low space rather than on every check.
	 */
	private boolean IS_LOW = false;
	/**
	 * Set after the first space figures are logged, so a healthy database logs its size only once.
	 */
	private boolean IS_INITIALIZED = false;

	//@see com.telrator.common.pool.PooledObject#getParallelizationThreshold()
	public int getParallelizationThreshold() {
		return Integer.MAX_VALUE;
	}
	
	//@see com.telrator.server.repository.Repository#getEventEntries(int, long, int)
	public List getEventEntries(int maxEvents, long minTime, int typeId) {
		// A value of -1 for any parameter means no limit, no time bound or no type filter, in that
		// order.
		if (logger.isDebug()) logger.debug("getEventEntries(maxEvents="+maxEvents+",minTime="+minTime+",typeId="+typeId+")");
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);
			StringBuffer sql = new StringBuffer();
			sql.append("select id,severity,typeid,status,parentid,");
			sql.append("description,time,userid,attributes,snmpid ");
			sql.append("from event_log");
			boolean hasWhere = false;
			if (minTime != -1) {
				sql.append(" where time >= ?");
				hasWhere = true;
			}
			if (typeId != -1) {
				sql.append(hasWhere ? " and" : " where");
				hasWhere = true;
				// typeId is an int, so it is appended as a literal; only minTime is a bound
				// parameter.
				sql.append(" typeid = " + typeId);
			}
			// Newest ids come first, so a maxEvents limit keeps the most recent entries.
			sql.append(" order by id desc");
			if (logger.isDebug()) logger.debug(sql);
			ps = c.prepareStatement(sql.toString());
			if (minTime != -1) {
				// Parameter 1 exists only when the time clause was appended above, so the same
				// minTime test guards both.
				ps.setTimestamp(1, new Timestamp(minTime));
			}
			r = executeQuery(ps, sql.toString());
			List entries = new ArrayList();
			int i = 1;
			while (r.next()) {
				EventEntry entry = new EventEntry();
				entry.setEventId(r.getLong(1));
				entry.setSeverity(r.getString(2));
				entry.setTypeId(r.getInt(3));
				entry.setStatus(r.getString(4));
				entry.setParentId(r.getLong(5));
				// Description and attributes are stored as binary columns and decoded here as
				// UTF-8, matching the encoding used on insert.
				byte[] bytes = r.getBytes(6); //description
				if (bytes != null)
					entry.setDescription(new String(bytes, "UTF-8"));
				else
					entry.setDescription(null);
				entry.setTime(r.getTimestamp(7).getTime());
				entry.setUserId(r.getInt(8));
				bytes = r.getBytes(9); //'attributes' column
				if (bytes != null) {
					entry.setAttributesFromInternalProperties(new String(bytes, "UTF-8"));
				}
				else {
					entry.setAttributesFromInternalProperties(null);
				}
				entry.setSnmpId(r.getInt(10));
				
				entries.add(entry);
				// The counter starts at 1, so maxEvents = 3 breaks right after the third entry is
				// added; a maxEvents of 0 never equals i and returns every row.
				if (maxEvents != -1) {
					if (i == maxEvents)
						break;
					else
						i++;
				}
			}
			return entries;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RepositoryException(e);
		}
		finally {
			closeResultSet(r);
			closeStatement(ps);
			// Read-only work, so the connection is returned without a rollback.
			closeConnection(c, false);
		}
	}
	
	
	//@see com.telrator.server.repository.Repository#insertEventEntries(java.util.List)
	public void insertEventEntries(List entries) {
		// Non-forced, so sp_spaceused actually runs only after the counter passes 1000.
		checkSpace(false); //Check for space before insert
		Connection c = null;
		PreparedStatement s = null;
		// Stays true unless the final commit succeeds, so any failure makes closeConnection roll
		// back every batch already sent.
		boolean rollback = true;
		try {
			if (logger.isDebug()) {
				logger.debug("insertEventEntries(eventEntries)");
			}
			// Values are positional, so the ten parameters must follow the event_log column order.
			String sql = "insert into event_log values (?,?,?,?,?,?,?,?,?,?)";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			int batchSize = 0;
			Iterator entriesIt = entries.iterator();
			while (entriesIt.hasNext()) {
				EventEntry entry = (EventEntry) entriesIt.next();
				s.setLong(1, entry.getEventId());
				s.setString(2, entry.getSeverity());
				s.setInt(3, entry.getTypeId());
				s.setString(4, entry.getStatus());
				s.setLong(5, entry.getParentId());
				if (entry.getDescription() != null) {
					setBinaryParameter(s, 6, entry.getDescription().getBytes("UTF-8"));
				}
				else {
					s.setBytes(6, null);
				}
				s.setTimestamp(7, new Timestamp(entry.getTime()));
				s.setInt(8, entry.getUserId());
				// The presence of attribute keys decides whether the serialized attribute string
				// is written or the column is set to null.
				if (entry.getAttributeKeys() != null) {
					setBinaryParameter(s, 9, entry.getAttributesInternalString().getBytes("UTF-8"));
				}
				else {
					s.setBytes(9, null);
				}
				s.setInt(10, entry.getSnmpId());
				
				try {
					addBatch(s);
				} catch (SQLException e) {
					throw e;
				}
				batchSize++;
				// Flushes each full batch; with a batch size of 100 and 250 entries, two batches
				// go out in the loop and the last 50 go out after it.
				if (batchSize == getBatchSize(2)){
					executeBatch(s);
					batchSize = 0;
				}
			}
			if (batchSize > 0)
				executeBatch(s);
			// One commit covers all batches, so the whole list is inserted or none of it is.
			c.commit();
			rollback = false;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RepositoryException(e);
		}
		finally {
			closeStatement(s);
			closeConnection(c, rollback);
		}
	}
	
	//@see com.telrator.server.repository.internal.JdbcRepository#deleteGarbage()
	protected void deleteGarbage() {
		if (logger.isDebug())
			logger.debug("deleteGarbage()");
		Connection c = null;
		CallableStatement s = null;
		
		//We're going to delete up to max_deleted_cid, so update that max cid
		//to the max of the cids in the garbage.
		Statement updateTokenStmt = null;
		// Raises max_deleted_cid to the highest cid found in the three garbage tables; including
		// the table's own current value means the result never drops and stays unchanged when all
		// garbage tables are empty.
		StringBuffer updateTokenSql = new StringBuffer();
		updateTokenSql.append("UPDATE max_deleted_cid SET cid =\n");
		updateTokenSql.append("(SELECT MAX(max_deleted) FROM\n");
		updateTokenSql.append("(SELECT mg.cid max_deleted FROM metadata_garbage mg\n");
		updateTokenSql.append("UNION ALL\n");
		updateTokenSql.append("SELECT gmg.cid max_deleted FROM security_group_members_garbage gmg\n");
		updateTokenSql.append("UNION ALL\n");
		updateTokenSql.append("SELECT meg.cid max_deleted FROM security_members_garbage meg\n");
		updateTokenSql.append("UNION ALL\n");	
		updateTokenSql.append("SELECT ma.cid max_deleted FROM max_deleted_cid ma");
		updateTokenSql.append(") cm)");
		
		try {
			c = pool.checkOut(null);
			updateTokenStmt = c.createStatement();
			executeUpdate(updateTokenStmt, updateTokenSql.toString());
			resetMaxDeletedCid();
			String sql = "{call delete_garbage ()}";
			// Commits the token update before switching modes, so it is kept even if the procedure
			// call then fails.
			c.commit();
			// The delete_garbage procedure runs with auto-commit on, so each of its statements
			// commits as it goes.
			c.setAutoCommit(true);
			s = c.prepareCall(sql);
			execute(s); // could throw SQLException
			c.setAutoCommit(false);
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeStatement(s);	
			closeStatement(updateTokenStmt);
			if (c != null) {
				try {
					// Repeats the switch back to manual commit so that failure paths also return
					// the connection in that mode; errors here are only logged.
					c.setAutoCommit(false);
				} catch (SQLException e) {
					logger.log(e);
				}
			}
			closeConnection(c, false);
		}
	}
	
	//@see com.telrator.server.repository.internal.JdbcRepository#getSqlForCurrentTimestamp()
	protected String getSqlForCurrentTimestamp() {
		return "getdate()";
	}
	
	//@see com.telrator.server.repository.Repository#executeSQLFile(java.io.File)
	public List executeSQLFile(File file){
		if (logger.isDebug())
			logger.debug("executeSQLFile(file="+file.toString()+")");
		// Collects the failures of individual statements; the method still commits the statements
		// that succeeded.
		List errors = new ArrayList();
		Connection c = null;
		Statement s = null;
		boolean rollback = true;
		try {
			c = pool.checkOut(null); 
			
			//Clean and schema scripts run with auto-commit on
			if (file.getName().indexOf("_clean") > 0 || file.getName().indexOf("_schema") > 0){
				c.commit();
				c.setAutoCommit(true);
			}
		
			s = c.createStatement();
			SchemaParser schemaParser = new SchemaParser(new BufferedReader(new FileReader(file)));
		
			String sql = null;
			while ((sql = schemaParser.nextStatement()) != null){
				if (logger.isDebug())
					logger.debug(sql);
				try {
					// A failing statement is wrapped with the file and statement text and
					// collected, and parsing continues with the next statement.
					executeUpdate(s, sql);
				}
				catch (SQLException e){
					RepositoryException re = new RepositoryException(e,2900011,file,sql,e.getMessage());
					errors.add(re);
				}
			}
			c.commit();
			rollback = false;
		} catch (Exception e) {
			// Anything outside the per-statement handling, such as an unreadable file or a pool
			// failure, aborts the whole script and rolls back.
			throw new RepositoryException(e);
		} finally {
			closeStatement(s);
			// Same name test as above, so manual commit is restored only for scripts that switched
			// it off; any exception here, including one from a connection that was never checked
			// out, is only logged.
			if (file.getName().indexOf("_clean") > 0 || file.getName().indexOf("_schema") > 0){
				try {
					c.setAutoCommit(false);
				}
				catch (Exception e){
					logger.log(e);
				}
			}
			closeConnection(c, rollback);	
		}
		return errors;
	}
	
	//@see com.telrator.server.repository.internal.JdbcRepository#checkSpace(boolean)
	protected void checkSpace(boolean force) {
		checkSpace(logger, force, null);
	}
	
	/**
	 * Worker for space checks; a null logger silences all logging, and a non-null returnValues map
	 * receives every column name and value reported by sp_spaceused.
	 */
	protected void checkSpace(Logger logger, boolean force, Map returnValues) {
		//By default, only check Sybase every 1000 times.  
		if (!force && INSERT_CNT++ < 1000){
			return;
		}
		else if (INSERT_CNT >= 1000)
			INSERT_CNT = 0;

		if (logger != null && logger.isDebug()){
			logger.debug("checkSpace()");
		}

		//Run sp_spaceused and calculate the space remaining

		Connection c = null;
		CallableStatement s = null;
		ResultSet rs = null;
		ResultSetMetaData meta = null;
		String sql = "{? = call sp_spaceused}";
		String dbSize = null;
		String dbData = null;
		String dbIndex = null;
		String dbReserved = null;
		try {
			c = pool.checkOut(null);
			// Commits pending work before auto-commit is switched on.
			c.commit();
			c.setAutoCommit(true);

			s = c.prepareCall(sql);
			s.registerOutParameter(1, Types.INTEGER);
			boolean results = execute(s); // could throw SQLException

			int rowsAffected = 0;
			// Some programs may not know whether the return value is a result set or an integer
			// value. In that case, the execute method may be called to
			// execute the stored procedure, and then the getResultSet method or
			// the getUpdateCount method can be called to see what was returned.
			do {
				if (results) {
					rs = s.getResultSet();
					// return meta data about the result set
					meta = rs.getMetaData();
					while (rs.next()) {
						int size = meta.getColumnCount();
						// save current row of result set
						for (int cnt = 1; cnt <= size; cnt++) {
							String columnName = meta.getColumnName(cnt);
							String columnValue = rs.getString(columnName);
							if (logger != null && logger.isDebug()){
								logger.debug(columnName + "=" + columnValue);
							}
							if (returnValues != null){
								returnValues.put(columnName, columnValue);
							}
							// Column names are matched after lower-casing and trimming; values are
							// kept as the raw strings with their unit suffixes.
							if ("database_size".equals(columnName.toLowerCase().trim())){
								dbSize = columnValue;
							}
							else if ("data".equals(columnName.toLowerCase().trim())){
								dbData = columnValue;
							}
							else if ("index_size".equals(columnName.toLowerCase().trim())){
								dbIndex = columnValue;
							}
							else if ("reserved".equals(columnName.toLowerCase().trim())){
								dbReserved = columnValue;
							}
						}
					}
					closeResultSet(rs);	
				} else {
					rowsAffected = s.getUpdateCount();
				}
				results = s.getMoreResults();
			} while (results || rowsAffected != -1);
			
			// Any of the three figures missing ends the check quietly; dbReserved is used only for
			// logging and may be null.
			if (dbSize == null){
				if (logger != null && logger.isDebug())
					logger.debug("Unable to determine database size from Sybase repository.");
				return;
			}
			if (dbData == null){
				if (logger != null && logger.isDebug())
					logger.debug("Unable to determine total space used by data from Sybase repository.");
				return;
			}
			if (dbIndex == null){
				if (logger != null && logger.isDebug())
					logger.debug("Unable to determine total space used by index from Sybase repository.");
				return;
			}
			long totSize = getDBSize(dbSize);
			long totData = getDBSize(dbData);
			long totIndex = getDBSize(dbIndex);
			// Example: size "100 MB" is 104857600 bytes, data 80 MB and index 5 MB leave 15728640
			// bytes free, which is 15% and so above the 10% limit, yet still below 20 MB, so space
			// counts as low.
			long freeSpace = totSize - totData - totIndex;
			double pctFree = ((double) freeSpace / (double) totSize) * 100;
			
			if (pctFree <= 10 || freeSpace < 20971520){ // 20MB
				// Logs only on the change from healthy to low.
				if (!IS_LOW && logger != null){
					logSpaceInfo(dbSize, dbReserved);
					logger.log("Sybase repository is running low space.  Please increase space to ensure repository to work properly");
					IS_LOW = true;
					IS_INITIALIZED = true;
				}
			}
			else {
				// Clearing the flag lets a later drop into low space warn again.
				IS_LOW = false;
				if (!IS_INITIALIZED && logger != null){
					logSpaceInfo(dbSize, dbReserved);
					IS_INITIALIZED = true;
				}
			}
			c.setAutoCommit(false);

		} catch (Exception e) {
			// Failures are only logged, never thrown, so a failed space check cannot block an
			// insert.
			if (logger != null){
				logger.log("Unable to check Sybase repository space usage: ",e);
			}
		} finally {
			closeResultSet(rs);
			closeStatement(s);
			if (c != null) {
				try {
					c.setAutoCommit(false);
				} catch (SQLException e) {
					if (logger != null)
						logger.log(e);
				}
			}
			closeConnection(c, false);
		} 
	}
	
	
	protected void logSpaceInfo(String dbSize, String dbReserved){
		//Log info
		logger.info("Sybase database has total size of "+dbSize);
		logger.info("The total amount of space used by data and indexes in Sybase database is "+dbReserved);
	}
	
	/**
	 * Converts an sp_spaceused figure to bytes with 1024-based units, e.g. "12.5 MB" gives
	 * 13107200; a string without KB, MB or GB is logged and yields 0, while a non-numeric figure
	 * throws NumberFormatException.
	 */
	protected long getDBSize(String str) {
		String sizeStr = str.toUpperCase();
		long size = 0;
		if (sizeStr.indexOf("KB") >= 0) {
			sizeStr = sizeStr.replaceAll("KB", "").trim();
			size = (long) (Double.parseDouble(sizeStr) * 1024);
		} else if (sizeStr.indexOf("MB") >= 0) {
			sizeStr = sizeStr.replaceAll("MB", "").trim();
			size = (long) (Double.parseDouble(sizeStr) * 1024 * 1024);
		} else if (sizeStr.indexOf("GB") >= 0) {
			sizeStr = sizeStr.replaceAll("GB", "").trim();
			size = (long) (Double.parseDouble(sizeStr) * 1024 * 1024 * 1024);
		} else {
			logger.log("Unrecognized size string: " + sizeStr);
		}

		return size;
	}
	
	//@see com.telrator.server.repository.internal.JdbcRepository#getDiagnosticInfo(java.io.PrintWriter)
	public void getDiagnosticInfo(PrintWriter out) {
		super.getDiagnosticInfo(out);
		//Add sp_configure & sp_spaceused
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try {
		c = pool.checkOut(null);
		// sp_configure runs with auto-commit on; manual commit is restored in finally.
		c.setAutoCommit(true);
		s = c.createStatement();
		out.println("Sybase server configuration:");
		out.println();
		String sql = "sp_configure";
		r = executeQuery(s, sql);
		systemTableToString(r, out);
		out.println();
		
		out.println("Sybase space usage:");
		out.println();
		Map spaceUsage = new HashMap();
		// Forced and with a null logger, so the check runs whatever the counter says and only
		// fills the map; checkSpace uses its own pooled connection while this one is still checked
		// out.
		checkSpace(null,true,spaceUsage);
		Iterator it = spaceUsage.keySet().iterator();
		while (it.hasNext()){
			String name = (String)it.next();
			String value = (String)spaceUsage.get(name);
			out.println(name+": "+value);
		}
		out.println();
		}
		catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		}
		finally {
			closeStatement(s);
			if (c != null) {
				try {
					c.setAutoCommit(false);
				} catch (SQLException e) {
					logger.debug(e);
				}
			}
			closeConnection(c, false);
		}
		  
	}

	
	//@see com.telrator.server.repository.internal.JdbcRepository#getSqlForGetResourceByPattern(boolean, int, java.lang.String, boolean, java.lang.String)
	protected String getSqlForGetResourceByPattern(boolean ignoreCase, int maxResults, String escapeStr,
			boolean checkPrivileges,String groupIds) {
		// The first bound parameter is the LIKE pattern, the second the reference cid and, when
		// checkPrivileges is set, the third is the cid limit for privileges; groupIds is spliced
		// in as a ready-made list.
		String nameClause = null;
		if (ignoreCase){
			// Only the column is upper-cased; the pattern parameter is not changed here.
			nameClause = "UPPER(m.name) ";
		}
		else {
			nameClause = "m.name ";
		}

		String escapeClause = "";

		// escapeStr must not be null; single quotes in it are doubled so the escape literal stays
		// closed, e.g. "'" becomes "''".
		if (escapeStr.length() > 0)
			escapeClause = "escape '" + escapeStr.replace("'", "''") + "' ";
		
		// Returns each matching id with its highest cid up to the reference cid, leaving out any
		// id with a deleted row at any cid and any type outside the listed codes.
		String sql =					
			 	"SELECT m.id, MAX(m.cid) \n"+
				 "FROM metadata m\n"+ 
				 "WHERE "+nameClause+"LIKE ? "+escapeClause+"\n"+
				"AND m.cid <= ? \n"+
				"AND m.id NOT IN (SELECT id FROM metadata WHERE deleted = "+1+") \n"+
				"AND m.type IN ("+1+", "+8+", "
				+10+", "
				+9+", "
				+20+", "
				+3+", "
				+2+", "
				+4+", "
				+12+")\n"+
				(checkPrivileges ? "AND (     EXISTS ( \n"+
						 "             SELECT 1 \n"+
						 "             FROM security_privileges p \n"+
						 "             WHERE p.resource_id = m.id \n"+ 
						 "             AND p.cid = (SELECT MAX(p2.cid) FROM security_privileges p2 WHERE p2.resource_id = m.id AND p2.cid <= ?) \n"+
						 "             AND p.member_id IN ("+groupIds+") \n"+
						 "             AND p.privilege > "+0+")) \n"
						 : "")+
				"GROUP BY m.id";
	
		return sql;
	}

	/**
	 * Sybase "set rowcount" caps the rows of later statements on this same connection until
	 * resetRowCount clears it.
	 */
	protected void setRowCount(Connection connection, int maxResults) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement("set rowcount ?");
			statement.setInt(1, maxResults);
			statement.execute();
		} finally {
			closeStatement(statement);
		}
	}
	
	//@see com.telrator.server.repository.internal.JdbcRepository#resetRowCount(java.sql.Connection)
	protected void resetRowCount(Connection connection) {
		PreparedStatement statement = null;
		try {
			// A row count of 0 removes the cap; failures are only logged at debug level.
			statement = connection.prepareStatement("set rowcount 0");
			statement.execute();
		} catch (SQLException e) {
			logger.debug("Error while closing statement", e);
		} finally {
			closeStatement(statement);
		} 
	}
	
	
	/**
	 * Returns one Dependent per dependency row for the path and type with cid at or below
	 * referenceCid; a null signature column gives a null DataType.
	 */
	public Set fetchDependents(String path, short type, int referenceCid){
		if (logger.isDebug())
			logger.debug("fetchDependents(path='"+path+"', type="+type+", referenceCid="+referenceCid+")");
		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			String sql = "select id, signature from metadata_dependencies (parallel 1) where path=? and type=? and cid<=?";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			s.setString(1, path);
			s.setShort(2, type);
			s.setInt(3, referenceCid);
			r = executeQuery(s, sql);
			Set deps = new HashSet();
			while (r.next()){
				byte[] bytes = getBinaryColumn(r,2);
				DataType datatype = null;	
				if (bytes != null){
					// Signatures are binary-coded DataTypes decoded against the repository's
					// shared dataTypeCache.
					datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
				}
				deps.add(new Dependent(r.getInt(1),datatype,path,type));
			}
			return deps;
		}
		catch (IOException e){
			throw new RepositoryException(e);
		} catch (PoolException e) {
			throw new RepositoryException(e);
		}
		catch (SQLException e){
			throw new RepositoryException(e);
		}
		finally {
			closeResultSet(r);	
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	protected void performDatabaseUpgrade(int newVersion) {

		// Only version 26 changes the schema; 25 and every other version do nothing here.
		if (newVersion == 25) {
			return;
		}
		else if (newVersion == 26) {
			// Update security_members, system_users and create system_access_fail.
			//
			// - Added 'locked' column to security_members.
			// - Added 'access_timestamp' and 'reset_timestamp' columns to system_users.
			// - Created system_access_fail table.

			executeDDL("ALTER TABLE security_members add locked bit default 0");

            // Add columns to system_users table.
            //
            // access_timestamp  NUMERIC(20,0) DEFAULT 0,
            // reset_timestamp   NUMERIC(20,0) DEFAULT 0
            executeDDL("ALTER TABLE system_users add \n"
                + "access_timestamp  NUMERIC(20,0) DEFAULT 0,\n"
                + "reset_timestamp  NUMERIC(20,0) DEFAULT 0 ");

           // Create The system_access_fail Table.
            //
            // CREATE TABLE system_access_fail (
            //   user_id NUMERIC(10,0) NOT NULL,
            //   athn_fail_timestamp NUMERIC(20,0) DEFAULT 0
            // )
            executeDDL("CREATE TABLE system_access_fail (\n"
                    + "  user_id              NUMERIC(10,0) NOT NULL,\n"
                    + "  athn_fail_timestamp  NUMERIC(20,0) DEFAULT 0\n"
                    + ")");

            // IF OBJECT_ID('system_access_fail_user_index') IS NULL
            // CREATE INDEX system_access_fail_user_index ON system_access_fail(user_id)
            executeDDL("IF OBJECT_ID('system_access_fail_user_index') IS NULL\n"
                    + "CREATE INDEX system_access_fail_user_index ON system_access_fail(user_id)");

            // IF OBJECT_ID('system_access_fail_userts_index') IS NULL
            // CREATE INDEX system_access_fail_uts_index ON system_access_fail(user_id,athn_fail_timestamp)
            executeDDL("IF OBJECT_ID('system_access_fail_userts_index') IS NULL\n"
                    + "CREATE INDEX system_access_fail_uts_index "
                    + "ON system_access_fail(user_id,athn_fail_timestamp)");
        }
	}

	protected int performDatabaseRollback() {
		final boolean rollback = true;

		// Remove column from security_members, system_users and drop system_access_fail table.
		//
		// - Removed 'locked' column from security_members.
		// - Removed 'access_timestamp' and 'reset_timestamp' columns from system_users.
		// - Dropped system_access_fail table.

		// Remove column from security_members.
		executeDDL("ALTER TABLE security_members drop locked");

		// Remove columns from system_users table.
		//
		// access_timestamp  NUMERIC(20,0) DEFAULT 0,
		// reset_timestamp   NUMERIC(20,0) DEFAULT 0
		executeDDL("ALTER TABLE system_users drop access_timestamp,reset_timestamp");

		// Drop the system_access_fail table.
		//
		// IF OBJECT_ID('system_access_fail') IS NOT NULL DROP TABLE system_access_fail
		executeDDL("IF OBJECT_ID('system_access_fail') IS NOT NULL DROP TABLE system_access_fail");

		// This is the version number that the schema will now be at. 
		return 24;
	}

	/**
	 * Runs a single statement in auto-commit mode on a pooled connection and wraps pool and SQL
	 * failures in RepositoryException.
	 */
	protected void executeDDL(String ddl) {
		Connection c = null;
		Statement s = null;
		boolean isAutoCommit = false;
		try {
			c = pool.checkOut(null);
			// Roll back before switching to auto-commit.
			isAutoCommit = c.getAutoCommit();
			if (!isAutoCommit) {
				// Rolls back pending work first, because under JDBC switching auto-commit on in
				// the middle of a transaction would commit that work.
				c.rollback();
				c.setAutoCommit(true);
			}

			// Run the DDL and commit it.
			s = c.createStatement();
			// With auto-commit on, the DDL is committed as it executes.
			executeUpdate(s, ddl);
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeStatement(s);
			// Restores manual commit only when this method turned it off; a connection that was
			// already in auto-commit is left as it was.
			if (!isAutoCommit && c != null) {
				try {
					c.setAutoCommit(false);
				} catch (SQLException ex) {
					logger.log(ex);
				}
			}
			closeConnection(c, true);
		}
	}

}
