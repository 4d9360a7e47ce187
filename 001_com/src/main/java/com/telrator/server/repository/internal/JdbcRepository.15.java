package com.telrator.server.repository.internal;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ChangeTokenLog;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.PersistedTask;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the JDBC base for the repository. Each method checks a connection out of the pool,
 * commits its own writes, and returns the connection in a finally block. Pool and SQL failures are
 * rethrown as RepositoryException.
 */
public abstract class JdbcRepository extends RepositoryImpl {
	private static final Logger logger = Logger.getLogger(JdbcRepository.class);

	protected Pool<Connection> pool;

	@Override
	protected List fetchChangeTokenLog() {
		if ( logger.isDebug() )
			logger.debug("fetchFirstChangeToken");
		String sql =
			"SELECT server_id, global_cid, replace_token_range FROM change_token_log\n"+
			"ORDER BY global_cid";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		List changeTokenLog = new LinkedList();
		try{
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);
			if ( logger.isDebug() )
				logger.debug(sql);
			resultSet = executeQuery(statement, sql);

			while ( resultSet.next() ) {
				int serverId = resultSet.getInt(1);
				int firstCid = resultSet.getInt(2);
				String replacedTokenRange = resultSet.getString(3);

				ChangeToken changeToken = new ChangeToken(serverId, firstCid);
				ChangeTokenLog tokenLog = new ChangeTokenLog(changeToken, replacedTokenRange);
				// The query sorts by global_cid ascending and each row is inserted at the head, so
				// the returned list runs from highest global_cid to lowest. For example, rows with
				// cids 5, 7 and 9 give [9, 7, 5]. An empty table gives an empty list.
				changeTokenLog.add(0, tokenLog);
			}
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			closeConnection(connection, false);
		}
		return changeTokenLog;
	}

	@Override
	public boolean existsChangeToken(ChangeToken changeToken) {
		if ( logger.isDebug() )
			logger.debug("existsChangeToken");
		String sql =
			"SELECT * FROM change_token_log\n"+
			"WHERE global_cid = " + changeToken.getCid() + " and "+
			" server_id = " + changeToken.getServerId();

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);
			if ( logger.isDebug() )
				logger.debug(sql);
			resultSet = executeQuery(statement, sql);
			// A single matching row is enough, so further rows are never read.
			if ( resultSet.next() )
				return true;
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			closeConnection(connection, false);
		}
		return false;
	}

	@Override
	protected void addTokenLog(ChangeTokenLog changeTokenLog) {
		if ( logger.isDebug() )
			logger.debug("addTokenLog");
		// The insert has no column list, so the values must follow the table's column order:
		// server_id, global_cid, replace_token_range. This is the same order fetchChangeTokenLog
		// reads them in.
		String sql = "INSERT INTO change_token_log VALUES (?, ?, ?)";
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);
			if ( logger.isDebug() )
				logger.debug(sql);
			ChangeToken changeToken = changeTokenLog.getChangeToken();
			statement.setInt(1, changeToken.getServerId());
			statement.setInt(2, changeToken.getCid());
			statement.setString(3, changeTokenLog.getReplacedTokenString());
			statement.execute();
			connection.commit();
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection, false);
		}
	}

	@Override
	protected void removeTokenLog(ChangeToken changeToken) {
		if ( logger.isDebug() )
			logger.debug("removeTokenLog");
		// An entry is identified by server_id and global_cid together. Deleting by one of them
		// alone could remove entries written by other servers.
		String sql = "DELETE FROM change_token_log WHERE server_id = ? AND global_cid = ?";
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);
			if ( logger.isDebug() )
				logger.debug(sql);
			statement.setInt(1, changeToken.getServerId());
			statement.setInt(2, changeToken.getCid());
			statement.execute();
			connection.commit();
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection, false);
		}
	}

	@Override
	public void clearChangeTokenLog() {
		if ( logger.isDebug() )
			logger.debug("clearChangeTokenLog");
		// The superclass clear runs before the table delete, so it still happens even if the
		// database call later throws.
		super.clearChangeTokenLog();
		String sql = "DELETE FROM change_token_log";
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);
			if ( logger.isDebug() )
				logger.debug(sql);
			statement.execute();
			connection.commit();
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection, false);
		}
	}

	/**
	 * Returns a list of id/cid pairs of live resource records, not after
	 * the given cid, whose id has a delete record for the given resource
	 * name and short type after the given cid.
	 *
	 * @param name	Resource name to find deleted resource for.
	 * @param type	Resource short type to find deleted resource for.
	 * @param cid	Resource last modified cid to find matching deleted resource for.
	 * @return		List of IdCidPair.
	 */
	@Override
	protected List fetchDeletedResources(String name, short type, int cid) {
		if(logger.isDebug()) {
			logger.debug("fetchDeletedResources(name=" + name
					+ ", type=" + type + ", cid=" + cid + ")");
		}

		String sql =
				"SELECT m.id, m.cid FROM metadata m,\n"
						+"(SELECT id, cid FROM metadata\n"
						+" WHERE type = ? AND name = ? AND deleted = 1 AND cid > ?) d\n"
						+"WHERE m.id = d.id AND m.deleted = 0 AND m.cid <= ?";
		List idcids = new ArrayList(1000);
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);

			if ( logger.isDebug() ) {
				logger.debug(sql);
			}

			// The binding order must match the placeholders: type, name, then cid twice. The first
			// cid picks delete records after it and the second picks live records at or before it.
			// For example, with cid 100, a delete record for id 7 at cid 120 plus a live id 7 row
			// at cid 90 yields the pair (7, 90).
			int index = 1;
			statement.setShort(index++, type);
			statement.setString(index++, name);
			statement.setInt(index++, cid);
			statement.setInt(index++, cid);

			resultSet = executeQuery(statement, sql);

			while( resultSet.next() ) {
				int id = resultSet.getInt(1);
				int rcid = resultSet.getInt(2);
				idcids.add(new IdCidPair(id, rcid));
			}
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			resetRowCount(connection);
			closeConnection(connection, false);
		}
		return idcids;
	}

	@Override
	protected boolean deletedMemberFound(String domain, String member, short type, int cid) {
		if(logger.isDebug()) {
			logger.debug("deletedMemberFound(domain=" + domain
					+ ", member=" + member + ", type=" + type + ", cid=" + cid + ")");
		}

		String sql =
				"SELECT 1 FROM security_members se,\n"
						+"(SELECT s.domain_id, s.id FROM security_members s, metadata m\n"
						+" WHERE s.domain_id = m.id\n"
						+" AND s.name = ?\n"
						+" AND m.name = ?\n"
						+" AND s.type = ?\n"
						+" AND s.deleted = 1\n"
						+" AND s.cid > ?) d\n"
						+"WHERE d.domain_id = se.domain_id\n"
						+"AND d.id = se.id\n"
						+"AND se.cid <= ?\n"
						+"AND se.deleted = 0";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);

			if ( logger.isDebug() ) {
				logger.debug(sql);
			}

			// member binds the security_members name and domain binds the metadata name of the
			// owning domain row. The same cid bounds the deleted member (after it) and the live
			// member (at or before it). Any single matching row makes the result true.
			int index = 1;
			statement.setString(index++, member);
			statement.setString(index++, domain);
			statement.setShort(index++, type);
			statement.setInt(index++, cid);
			statement.setInt(index++, cid);

			resultSet = executeQuery(statement, sql);
			if( resultSet.next() ) {
				return true;
			}
			return false;
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			resetRowCount(connection);
			closeConnection(connection, false);
		}
	}

	/**
	 * Retrieves the highest commit id of the commit records created before
	 * the retention period.
	 * If no such commit records exist, it returns 0.
	 * 
	 * @return maxCid Highest committed cid.
	 */
	@Override
	protected int getHighestCid(long retentionPeriod) {

		// Commits created before this time are older than the retention period.
		long commitTime = System.currentTimeMillis() - retentionPeriod;

		if( logger.isDebug() ) {
			logger.debug("getHighestCid(retention period=" + retentionPeriod );
		}

		String sql = "SELECT max(cid) FROM metadata_commits WHERE created < ?";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		int maxCid = 0;
		try {
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);

			if ( logger.isDebug() )
				logger.debug(sql);

			statement.setLong(1, commitTime);

			resultSet = executeQuery(statement, sql);
			if( resultSet.next() ) {
				// max() over no matching rows yields SQL NULL, and getInt reads NULL as 0, so the
				// result is 0 both when no row is returned and when no commit is older than the
				// cutoff.
				maxCid = resultSet.getInt(1);
			}
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			resetRowCount(connection);
			closeConnection(connection, false);
		}
		return maxCid;
	}

	@Override
	protected void truncateTokenLog(int globalCid) {
		if ( logger.isDebug() )
			logger.debug("truncateTokenLog(globalCid = " + globalCid);

		// The strict less-than keeps the entry whose global_cid equals the argument. Only older
		// entries are removed.
		String sql = "DELETE FROM change_token_log WHERE global_cid < ?";
		Connection connection = null;
		PreparedStatement statement = null;
		try{
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);
			if ( logger.isDebug() )
				logger.debug(sql);
			statement.setInt(1, globalCid);
			statement.execute();
			connection.commit();
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection, false);
		}
	}

	protected void executeDDL(String ddl) {
		Connection c = null;
		Statement s = null;
		// The flag stays true until the commit succeeds, so closeConnection receives true, meaning
		// roll back, only when the DDL or commit failed.
		boolean rollback = true;
		try{
			c = (Connection)pool.checkOut(null);
			s = c.createStatement();
			executeUpdate(s, ddl);
			c.commit();
			rollback = false;
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeStatement(s);
			closeConnection(c, rollback);
		}
	}

	/**
	 * Resets the commit records back to their unsynched state.
	 */
	@Override
	public void resetCommitRecords() {
		if( logger.isDebug() ) {
			logger.debug("resetCommitRecords()");
		}
		// There is no WHERE clause, so every commit record gets globalcid and serverid reset to 0.
		String sql = "UPDATE metadata_commits SET globalcid = 0, serverid = 0";
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);

			if( logger.isDebug() ) {
				logger.debug(sql);
			}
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
	protected void writeLockStates(LockStateUpdate lockUpdate) {
		LockState lockState = lockUpdate.getAddedLock();
		List<Integer> replacedLocks = lockUpdate.getRemovedLocks();
		Connection c = null;
		PreparedStatement s = null;
		try{
			c = (Connection)pool.checkOut(null);

			// If a lock needs to be added, then first lock it before removing other locks.
			if( lockState != null )
			{
				String sql = "insert into metadata_locks (id,owner,created) values(?,?,?)";
				s = c.prepareStatement(sql);
				s.setInt(1, lockState.getResourceId());
				s.setInt(2, lockState.getOwnerId());
				s.setLong(3, lockState.getLockTime());
				if( logger.isDebug() )
					logger.debug("Locking Resource " + lockState.getResourceId() + " by owner " + lockState.getOwnerId() + " at " + lockState.getLockTime());
				s.execute();
				// The statement is closed here because s is reassigned for the delete below. Only
				// the last statement is left for the finally block.
				closeStatement(s);
			}

			// If there are replaced locks, remove them from the db
			if( replacedLocks != null )
			{
				String sql = "delete from metadata_locks where id = ?";
				s = c.prepareStatement(sql);
				
				int batchSize = 0;
				for( int i = 0; i < replacedLocks.size(); i++ )
				{
					s.setInt(1, replacedLocks.get(i) );
					addBatch(s);
					batchSize++;
					if( logger.isDebug() )
						logger.debug("Unlocking Resource " + replacedLocks.get(i));
					// Full batches are flushed as soon as they reach getBatchSize(1), and the
					// remainder after the loop. For example, a size of 100 and 250 ids gives
					// flushes of 100, 100 and 50.
					if (batchSize == getBatchSize(1) )
					{
						batchSize = 0;
						executeBatch(s);
					}
				}
				if( batchSize > 0 )
					executeBatch(s);
			}
			// A single commit covers both the insert and the deletes, so they become visible
			// together.
			c.commit();
		}catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally{
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	@Override
	protected Map<Integer, LockState> loadLockedResources() {
		if( logger.isDebug()) {
			logger.debug("loadLockedResources");
		}
		String sql = "SELECT id, owner, created FROM metadata_locks";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Map<Integer, LockState> lockStates = new HashMap<Integer, LockState>();
		try {
			connection = (Connection) pool.checkOut(null);
			statement = connection.prepareStatement(sql);

			if ( logger.isDebug() ) {
				logger.debug(sql);
			}
			resultSet = executeQuery(statement, sql);

			// Rows are keyed by resource id. If two rows share an id, the later one read replaces
			// the earlier in the map.
			while ( resultSet.next() ) {
				int resourceId = resultSet.getInt(1);
				int ownerId = resultSet.getInt(2);
				long time = resultSet.getLong(3);
				lockStates.put(resourceId, new LockState(resourceId, ownerId, time));
			}
		} catch (PoolException e){
			throw new RepositoryException(e);
		} catch (SQLException e){
			throw new RepositoryException(e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			closeConnection(connection, false);
		}
		return lockStates;
	}

	/**
	 * Additions, updates and removals run in that order on one connection and are committed once
	 * at the end. A null or empty list skips its phase.
	 */
	@Override
	protected void updateLocks(List<LockState> addedLocks, List<LockState> updatedLocks, List<LockState> removedLocks) {
		Connection connection = null;
		PreparedStatement statement = null;

		try{
			connection = (Connection) pool.checkOut(null);

			// add locks
			if( addedLocks != null && !addedLocks.isEmpty() ) {
				String sql = "insert into metadata_locks (id,owner,created) values(?,?,?)";
				statement = connection.prepareStatement(sql);

				int batchSize = 0;
				for( LockState lock : addedLocks ) {
					statement.setInt(1, lock.getResourceId());
					statement.setInt(2, lock.getOwnerId());
					statement.setLong(3, lock.getLockTime());

					addBatch(statement);
					batchSize++;

					if( logger.isDebug() ) {
						logger.debug("Locking Resource " + lock.getResourceId() + " by owner " + lock.getOwnerId() + " at " + lock.getLockTime());
					}
					if( batchSize == getBatchSize(1) ) {
						batchSize = 0;
						executeBatch(statement);
					}
				}
				if( batchSize > 0 ) {
					executeBatch(statement);
				}
				// Each phase closes its statement before the next phase reassigns the variable.
				// The finally block handles the statement still open when an exception leaves a
				// phase early.
				closeStatement(statement);
			}

			// update existing locks
			if( updatedLocks != null && !updatedLocks.isEmpty() ) {
				String sql = "update metadata_locks set owner = ?, created = ? where id = ?";
				statement = connection.prepareStatement(sql);

				int batchSize = 0;
				for( LockState lock : updatedLocks ) {
					statement.setInt(1, lock.getOwnerId());
					statement.setLong(2, lock.getLockTime());
					statement.setInt(3, lock.getResourceId());

					addBatch(statement);
					batchSize++;

					if( logger.isDebug()) {
						logger.debug("Locking Resource (update) " + lock.getResourceId() + " by owner " + lock.getOwnerId() + " at " + lock.getLockTime());
					}
					if( batchSize == getBatchSize(1)) {
						batchSize = 0;
						executeBatch(statement);
					}
				}
				if( batchSize > 0 )
					executeBatch(statement);

				closeStatement(statement);
			}

			// remove locks
			if( removedLocks != null && !removedLocks.isEmpty() ) {
				String sql = "delete from metadata_locks where id = ?";
				statement = connection.prepareStatement(sql);

				int batchSize = 0;
				for( LockState lock : removedLocks ) {
					statement.setInt(1, lock.getResourceId());
					addBatch(statement);
					batchSize++;

					if( logger.isDebug()) {
						logger.debug("Unlocking Resource " + lock.getResourceId());
					}
					if( batchSize == getBatchSize(1) ) {
						batchSize = 0;
						executeBatch(statement);
					}
				}
				if( batchSize > 0 ) {
					executeBatch(statement);
				}
				closeStatement(statement);
			}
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
	 * Subclasses supply the SQL dialect for pattern lookups. This class does not build that
	 * statement itself.
	 */
	protected abstract String getSqlForGetResourceByPattern(
			boolean compareValues, int resourceType, String columnName,
			boolean metadataModeEnabled, String orderBy);

	/**
	 * Subclasses that return true here must also override the two function getters below, which
	 * otherwise throw UnsupportedOperationException. Callers check this first.
	 */
	protected boolean supportsBlobCompressionFunction() {return false;}

	protected String getBlobCompressFunction() { throw new UnsupportedOperationException(); }

	protected String getBlobUncompressFunction(String columnName) { throw new UnsupportedOperationException(); }

	/******
	 * Task related methods
	 */
	@Override
	public List<PersistedTask> getActiveTasks(Set<String> types) {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = (Connection)pool.checkOut(null);
			statement = connection.createStatement();

			StringBuilder buff = new StringBuilder();

			buff.append("select * from system_tasks");
			// Only tasks in one of these six statuses count as active. Any other status is
			// excluded from the result.
			buff.append(" where status in ('").append(TaskStatus.RUN_PENDING.name());
			buff.append("', '").append(TaskStatus.RUNNING.name());
			buff.append("', '").append(TaskStatus.CANCEL_PENDING.name());
			buff.append("', '").append(TaskStatus.FINISH_WAITING.name());
			buff.append("', '").append(TaskStatus.CANCEL_WAITING.name());
			buff.append("', '").append(TaskStatus.FAIL_WAITING.name());
			buff.append("') ");

			// A null or empty set applies no type filter, so active tasks of every type are
			// returned. With types {"A"}, the clause becomes "and task_type in ('A')". A null
			// element is written by String.valueOf as the text 'null'.
			if( types != null && !types.isEmpty() ) {
				buff.append("and task_type in (");
				boolean first = true;
				for( String type : types ) {
					if( first ) {
						first = false;
					} else if( !first ) {
						buff.append(", ");
					}
					buff.append("'");
					// escape quotes so a type value cannot end the SQL literal
					buff.append(String.valueOf(type).replace("'", "''"));
					buff.append("'");
				}
				buff.append(")");
			}

			ArrayList<PersistedTask> tasks = new ArrayList<PersistedTask>();
			ResultSet cursor = statement.executeQuery(buff.toString());
			while( cursor.next() ) {
				tasks.add(new PersistedTask(cursor));
			}
			// The read is committed before the connection goes back to the pool, matching the
			// other methods here, which all return the connection with rollback set to false.
			connection.commit();
			return tasks;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection, false);
		}
	}

}
