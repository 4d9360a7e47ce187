package com.telrator.server.repository.internal;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.RepositoryException;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class JdbcRepository extends RepositoryImpl
{
	private static final Logger logger = Logger.getLogger(JdbcRepository.class);

	protected Pool<Connection> pool;

	/**
	 * Runs independent units of work on a shared thread pool and merges their results. Results are
	 * merged in the order the work was added, not the order it finished.
	 */
	protected static class ParallelOperation<V>
	{
		/**
		 * Number of slices a large member list is split into for parallel inserts.
		 */
		static final int DEGREE = 4;

		private static ThreadPool threadPool = new ThreadPool("Repository-ParallelOperation-Min", -1, 1);

		private List<FutureTask<Collection<V>>> tasks
				= new ArrayList<FutureTask<Collection<V>>>();

		public void addWork(Callable<Collection<V>> callable)
		{
			tasks.add(new FutureTask<Collection<V>>(callable));
		}

		/**
		 * Using the thread pool, execute parallel work
		 * Note that if there are multiple threads throwing exceptions
		 * this object will rethrow the first exception encountered,
		 * wrapped in a RepositoryException
		 * @return the collection of objects returned from iterative calls of FutureTask.get()
		 */
		public Collection<V> execute()
		{
			// Every task is queued before any result is awaited, so the tasks can overlap.
			for(FutureTask<Collection<V>> task : tasks)
			{
				threadPool.runJob(task);
			}

			Collection<V> results = new ArrayList<V>();
			Throwable error = null;

			// Waits on every task even after one has failed, so no task is still running when
			// execute throws. The error kept is the first one in task order, not the first to
			// happen in time.
			for(FutureTask<Collection<V>> task : tasks)
			{
				try
				{
					results.addAll(task.get());
				}
				catch(Throwable t)
				{
					logger.log(t);
					if (error == null)
					{
						error = t;
					}
				}
			}
			if (error != null)
			{
				throw new RepositoryException(error);
			}

			return results;
		}
	}

	/**
	 * Inserts all member rows in one batch and one transaction, so either every row is stored or
	 * none is. A null changeToken stores 0 for both server_id and global_cid.
	 */
	protected void insertMemberStatesInternal(final List stateList)
	{
		if (logger.isDebug())
		{
			StringBuilder idCids = new StringBuilder();
			for (Iterator it = stateList.iterator(); it.hasNext();)
			{
				MemberState ms = (MemberState)it.next();
				idCids.append('{').append(ms.id).append(',').append(ms.cid).append('}');
				if (it.hasNext()) idCids.append(',');
			}
			logger.debug("insertMemberStates(stateList={"+idCids.toString()+"})");
		}

		Connection c = null;
		PreparedStatement s = null;
		// Cleared only after commit, so any exception before that makes closeConnection roll back.
		boolean rollback = true;
		try
		{
			String sql = "insert into security_members "
					+ "(domain_id,id,cid,name,type,password,deleted,isexternal,annotation,rights,server_id,global_cid,locked) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			int batchSize = 0;
			for (int i = 0; i < stateList.size(); i++)
			{
				MemberState ms = (MemberState)stateList.get(i);
				s.setInt(1, ms.domainId);
				s.setInt(2, ms.id);
				s.setInt(3, ms.cid);
				s.setString(4, ms.name);
				s.setShort(5, ms.type);
				if (ms.password != null)
					s.setString(6, ms.password.toString());
				else
					s.setNull(6, Types.VARCHAR);
				s.setBoolean(7, ms.deleted);
				s.setBoolean(8, ms.external);
				s.setString(9, getSystemTableAnnotation(ms.annotation));
				s.setInt(10, ms.rights);
				s.setInt(11, ms.changeToken != null ? ms.changeToken.getServerId() : 0);
				s.setInt(12, ms.changeToken != null ? ms.changeToken.getCid() : 0);
				s.setBoolean(13, ms.locked);
				addBatch(s);
				batchSize++;
			}
			// An empty list sends no batch, but the commit still runs.
			if (batchSize > 0)
				executeBatch(s);
			c.commit();
			rollback = false;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeStatement(s);
			closeConnection(c, rollback);
		}
	}

	@Override
	protected void insertGroupMembers(final int cid, final List stateList)
	{
		// Picks one of three strategies by how many batches the list needs. For example, 250
		// members with a batch size of 100 need 3 batches.
		int batchSize = getBatchSize(1);
		int numBatches = (int) Math.ceil((double)stateList.size() / batchSize);

		if (numBatches == 1)
		{
			insertGroupMembersInternal(cid, stateList);
		}
		else if (numBatches <= getParallelizationThreshold())
		{
			// Each batch is committed on its own connection, so a later failure does not undo
			// batches already committed.
			insertGroupMembersBatched(cid, stateList);
		}
		else //Parallelize DML on large batches
		{
			ParallelOperation<MemberState> parallelOperation = new ParallelOperation<MemberState>();
			// With 1000 members and a batch size of 100 this gives slices of 275, starting at 0,
			// 275, 550 and 825. Each slice is inserted by insertGroupMembersBatched.
			int parallelBatchSize = (stateList.size() + batchSize) / ParallelOperation.DEGREE;

			for (int i = 0; i <= stateList.size(); i += parallelBatchSize) {
				final List subList = stateList.subList(i, Math.min(i + parallelBatchSize, stateList.size()));
				parallelOperation.addWork(new Callable<Collection<MemberState>>()
				{
					@Override
					public Collection call() throws Exception
					{
						insertGroupMembersBatched(cid, subList);
						return Collections.EMPTY_LIST;
					}
				});
			}
			parallelOperation.execute();
		}
	}

	/**
	 * Splits the list into chunks of getBatchSize(1) members. Each chunk is a separate
	 * transaction.
	 */
	protected void insertGroupMembersBatched(final int cid, final List stateList)
	{
		int batchSize = getBatchSize(1);
		for (int i = 0; i <= stateList.size(); i += batchSize)
		{
			List subList = stateList.subList(i, Math.min(i + batchSize, stateList.size()));
			insertGroupMembersInternal(cid, subList);
		}
	}

	/**
	 * Writes only the change in group membership. Each parent group that was dropped gets a row
	 * with deleted=true. Each group that was added gets a row with deleted=false. Groups present
	 * both before and after produce no row. Every row carries the cid argument rather than the
	 * member's own cid.
	 */
	protected void insertGroupMembersInternal(int cid, List stateList)
	{
		if (logger.isDebug())
		{
			StringBuilder idCids = new StringBuilder();
			for (Iterator it = stateList.iterator(); it.hasNext();)
			{
				MemberState ms = (MemberState)it.next();
				idCids.append('{').append(ms.id).append(',').append(ms.cid).append('}');
				if (it.hasNext()) idCids.append(',');
			}
			logger.debug("insertGroupMembers(stateList={"+idCids.toString()+"})");
		}

		Connection c = null;
		PreparedStatement s = null;
		boolean rollback = true;
		try
		{
			String sql = "insert into security_group_members "
					+ "(group_id,member_id,cid,deleted,server_id,global_cid) "
					+ "values (?,?,?,?,?,?)";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			// Counts rows, not members: one member can add several rows, or none.
			int batchSize = 0;
			for (int i = 0; i < stateList.size(); i++)
			{
				MemberState state = (MemberState)stateList.get(i);
				for (int j = 0; j < state.oldParentGroupIds.size(); j++)
				{
					int id = state.oldParentGroupIds.getAt(j);
					if (!state.parentGroupIds.contains(id))
					{
						s.setInt(1, id);
						s.setInt(2, state.id);
						s.setInt(3, cid);
						s.setBoolean(4, true);
						s.setInt(5, state.changeToken != null ? state.changeToken.getServerId() : 0);
						s.setInt(6, state.changeToken != null ? state.changeToken.getCid() : 0);
						addBatch(s);
						batchSize++;
					}
				}
				for (int j = 0; j < state.parentGroupIds.size(); j++)
				{
					int id = state.parentGroupIds.getAt(j);
					if (!state.oldParentGroupIds.contains(id))
					{
						s.setInt(1, id);
						s.setInt(2, state.id);
						s.setInt(3, cid);
						s.setBoolean(4, false);
						s.setInt(5, state.changeToken != null ? state.changeToken.getServerId() : 0);
						s.setInt(6, state.changeToken != null ? state.changeToken.getCid() : 0);
						addBatch(s);
						batchSize++;
					}
				}
			}
			if (batchSize > 0)
				executeBatch(s);
			c.commit();
			rollback = false;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeStatement(s);
			closeConnection(c, rollback);
		}
	}

	@Override
	protected void insertCommitState(CommitState cs)
	{
		if (logger.isDebug())
		{
			logger.debug("insertCommitState(cs={"+cs.toString()+"}");
		}
		Connection c = null;
		PreparedStatement s = null;
		boolean rollback = true;
		try
		{
			String sql = "insert into metadata_commits (cid,globalcid,serverid,userid,status,created, annotation) values(?,?,?,?,?,?,?)";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			s.setInt(1, cs.cid);
			s.setInt(2, cs.globalCid);
			s.setInt(3, cs.serverId);
			s.setInt(4, cs.uid);
			s.setByte(5, cs.status);
			s.setLong(6, cs.created);
			s.setString(7, getSystemTableAnnotation(cs.annotation));
			executeUpdate(s, sql);
			c.commit();
			rollback = false;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeStatement(s);
			closeConnection(c, rollback);
		}
	}

	@Override
	protected void updateCommitState(CommitState cs)
	{
		if (logger.isDebug())
		{
			logger.debug("updateCommitState(cs={"+cs.toString()+"}");
		}
		Connection c = null;
		PreparedStatement s = null;
		boolean rollback = true;
		try
		{
			// Matches on cid alone, so every row with that cid is updated.
			String sql = "update metadata_commits set userid=?,status=?,created=?,annotation=?,globalcid=?,serverid=? where cid=?";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			s.setInt(1, cs.uid);
			s.setByte(2, cs.status);
			s.setLong(3, cs.created);
			s.setString(4, getSystemTableAnnotation(cs.annotation));
			s.setInt(5, cs.globalCid);
			s.setInt(6, cs.serverId);
			s.setInt(7, cs.cid);
			executeUpdate(s, sql);
			c.commit();
			rollback = false;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeStatement(s);
			closeConnection(c, rollback);
		}
	}

	protected List fetchAllResourceIdCids(int referenceCid)
	{
		if (logger.isDebug())
		{
			logger.debug("fetchAllResourceIdCids( referenceCid="+referenceCid+")");
		}
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try
		{
			// Rows come ordered by id then cid, so only the first row of each id is kept. If that
			// row is deleted, the id is dropped entirely. The prevId sentinel of -1 relies on ids
			// never being -1.
			String sql = "select id, cid, deleted from metadata where cid<="
					+ referenceCid + " order by id,cid";
			c = pool.checkOut(null);
			s = c.createStatement();
			r = s.executeQuery(sql);
			List idCids = new ArrayList();
			int prevId = -1;
			while (r.next())
			{
				int id = r.getInt(1);
				if (id == prevId)
				{
					// skip duplicate ids
					continue;
				}
				prevId = id;
				if (r.getBoolean(3))
				{
					// already deleted, skip
					continue;
				}
				idCids.add(new IdCidPair(id, r.getInt(2)));
			}
			return idCids;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	@Override
	public Set fetchDependents(String path, short type, int referenceCid)
	{
		if (logger.isDebug())
		{
			logger.debug("fetchDependents(path='"+path+"', type="+type+", referenceCid="+referenceCid+")");
		}

		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			String sql = "select id, signature from metadata_dependencies where path=? and type=? and cid<=?";
			c = pool.checkOut(null);
			s = c.prepareStatement(sql);
			s.setString(1, path);
			s.setShort(2, type);
			s.setInt(3, referenceCid);
			r = executeQuery(s, sql);
			// Every row with cid at or below referenceCid is returned. A null signature gives a
			// Dependent with a null datatype.
			HashSet deps = new HashSet();
			while (r.next())
			{
				byte[] bytes = getBinaryColumn(r, 2);
				DataType datatype = null;
				if (bytes != null)
				{
					try
					{
						datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
					}
					// log context information to diagnose the corrupted tuples
					catch (EOFException eof)
					{
						String msg = "Error decoding resource "+path+" of type "+type+"\n"
								+ "byte length = "+bytes.length+" : "+ bytes;
						logger.log(msg, eof);
					}
				}
				deps.add(new Dependent(r.getInt(1), datatype, path, type));
			}
			return deps;
		}
		catch (IOException e)
		{
			throw new RepositoryException(e);
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	@Override
	public Set fetchDependents(Set<PathType> pathTypes, int referenceCid)
	{
		if (logger.isDebug())
		{
			StringBuffer pathsString = new StringBuffer();
			for (Iterator ptIt = pathTypes.iterator(); ptIt.hasNext();)
			{
				pathsString.append(ptIt.next());
				if (ptIt.hasNext())
					pathsString.append(',');
			}
			StringBuffer typesString = new StringBuffer();
			for (Iterator ptIt = pathTypes.iterator(); ptIt.hasNext();)
			{
				typesString.append(ptIt.next());
				if (ptIt.hasNext())
					typesString.append(',');
			}
			logger.debug("fetchDependents(paths={"+pathsString.toString()+"}, types={"+typesString.toString()+"}, referenceCid="+referenceCid+")");
		}

		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			// Returns before a connection is checked out.
			if (pathTypes.size() == 0)
				return Collections.EMPTY_SET;

			c = pool.checkOut(null);
			HashSet deps = new HashSet();

			// Past 200 pairs, the whole dependency table up to referenceCid is scanned once and
			// filtered in memory, instead of building a very long OR clause.
			if (pathTypes.size() > 200)
			{
				StringBuffer sql = new StringBuffer();
				sql.append("select id, signature, path, type");
				sql.append(" from metadata_dependencies");
				sql.append(" where cid<=").append(referenceCid);
				s = c.prepareStatement(sql.toString());
				r = executeQuery(s, sql.toString());
				while (r.next())
				{
					String pathname = r.getString(3);
					// A null path column is matched as an empty Path. The Dependent keeps the raw
					// column value.
					if (pathTypes.contains(new PathType(pathname == null ? new Path() : new Path(pathname), r.getShort(4))))
					{
						byte[] bytes = getBinaryColumn(r, 2);
						DataType datatype = null;
						if (bytes != null)
						{
							try
							{
								datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
							}
							// log context information to diagnose the corrupted tuples
							catch (EOFException eof)
							{
								String msg = "Error decoding resource "+r.getString(3)+" of type "+r.getShort(4)+"\n"
										+ "byte length = "+bytes.length+" : "+ bytes;
								logger.log(msg, eof);
							}
						}
						deps.add(new Dependent(r.getInt(1), datatype, r.getString(3), r.getShort(4)));
					}
				}
				return deps;
			}

			Iterator ptIt = pathTypes.iterator();
			// Otherwise one query is run per chunk of up to getBatchSize(1) pairs, with two
			// parameters per pair. For example, 150 pairs with a batch size of 100 run two
			// queries, with 100 and 50 OR terms.
			List ptBatch = new ArrayList(getBatchSize(1));
			while (ptIt.hasNext())
			{
				ptBatch.clear();
				ptBatch.add(ptIt.next());
				StringBuffer sql = new StringBuffer();
				sql.append("select id, signature, path, type");
				sql.append(" from metadata_dependencies");
				sql.append(" where cid<=").append(referenceCid);
				sql.append(" and ((path=? and type=?)");
				for (int ii = 1; ii < getBatchSize(1) && ptIt.hasNext(); ii++)
				{
					ptBatch.add(ptIt.next());
					sql.append(" or (path=? and type=?)");
				}
				sql.append(")");
				s = c.prepareStatement(sql.toString());
				Iterator ptBatchIt = ptBatch.iterator();
				int paramIndex = 1;
				while (ptBatchIt.hasNext())
				{
					PathType pt = (PathType)ptBatchIt.next();
					s.setString(paramIndex++, pt.path.toString());
					s.setShort(paramIndex++, pt.type);
				}
				r = executeQuery(s, sql.toString());
				while (r.next())
				{
					byte[] bytes = getBinaryColumn(r, 2);
					DataType datatype = null;
					if (bytes != null)
					{
						try
						{
							datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
						}
						// log context information to diagnose the corrupted tuples
						catch (EOFException eof)
						{
							String msg = "Error decoding resource "+r.getString(3)+" of type "+r.getShort(4)+"\n"
									+ "byte length = "+bytes.length+" : "+ bytes;
							logger.log(msg, eof);
						}
					}
					deps.add(new Dependent(r.getInt(1), datatype, r.getString(3), r.getShort(4)));
				}
				// Only earlier chunks are closed here. The last result set and statement are left
				// for the finally block, so they are not closed twice.
				if (ptIt.hasNext())
				{
					closeResultSet(r);
					closeStatement(s);
				}
			}
			return deps;
		}
		catch (IOException e)
		{
			throw new RepositoryException(e);
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	/**
	 * Returns List<IdCidPair>
	 */
	@Override
	protected Collection fetchDomainMemberIdCids(int domainId, int referenceCid, short type)
	{
		if (logger.isDebug())
		{
			logger.debug("fetchDomainMemberIdCids(domainId="+domainId+",referenceCid="+referenceCid+",type="+type+")");
		}
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		List idCids = new ArrayList();
		try
		{
			c = pool.checkOut(null);
			s = c.createStatement();
			StringBuilder sql = new StringBuilder();
			sql.append("select distinct deleted,id,cid");
			sql.append(" from security_members ");
			sql.append(" where domain_id=").append(domainId);
			sql.append(" and cid<=").append(referenceCid);
			// 32003: no filtering by member type
			if (type != 32003) sql.append(" and type=").append(type);
			// Rows come ordered by id, with the newest cid first. The first row per id is
			// therefore the latest version at or before referenceCid. If that version is deleted,
			// the member is left out even when older versions are not.
			sql.append(" order by id,cid desc");
			if (logger.isDebug())
			{
				logger.debug(sql.toString());
			}
			r = executeQuery(s, sql.toString());
			int prevId = -1;
			while (r.next())
			{
				int currId = r.getInt(2);
				if (currId == prevId)
				{
					// skip duplicate ids
					continue;
				}
				prevId = currId;
				boolean deleted = r.getBoolean(1);
				if (deleted)
				{
					// skip deleted ids
					continue;
				}
				idCids.add(new IdCidPair(currId, r.getInt(3)));
			}
			return idCids;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	/**
	 * Reads the exact (id, cid) version. A deleted row returns null, just as a missing one does.
	 */
	@Override
	public MemberState fetchMemberState(int id, int cid, int referenceCid)
	{
		if (logger.isDebug())
		{
			logger.debug("fetchMemberState(id="+id+", cid ="+cid+", referenceCid="+referenceCid+")");
		}
		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			c = pool.checkOut(null);
			String sql = "select deleted,domain_id,name,type,password,annotation,isexternal,rights,server_id,global_cid,locked from security_members where id=? and cid=?";
			s = c.prepareStatement(sql);
			s.setInt(1, id);
			s.setInt(2, cid);
			r = executeQuery(s, sql);
			if (!r.next()) { return null; }
			boolean deleted = r.getBoolean(1);
			if (deleted) { return null; }
			MemberState state = new MemberState();
			state.domainId = r.getInt(2);
			state.id = id;
			state.cid = cid;
			state.name = r.getString(3);
			state.type = r.getShort(4);
			String password = r.getString(5);
			if (password != null)
				state.password = EncryptedString.createFromEncryptedText(password);
			state.annotation = r.getString(6);
			state.external = r.getBoolean(7);
			state.rights = r.getInt(8);
			// Members written with a null changeToken come back as a token of (0, 0).
			state.changeToken = new ChangeToken(r.getInt(9), r.getInt(10));
			state.locked = r.getBoolean(11);

			// Runs on the same connection before it is released in finally.
			fetchMemberStateReferences(c, state, referenceCid);

			// The state is valid for cids from its own cid up to referenceCid.
			state.lowReferenceCid = state.cid;
			state.highReferenceCid = referenceCid;

			return state;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
	}

	@Override
	public MemberState fetchMemberState(int domainId, String name, short type, int cid, int referenceCid)
	{
		if (logger.isDebug())
		{
			logger.debug("fetchMemberState(domainId="+domainId+", name ="+name+", cid ="+cid+", referenceCid ="+referenceCid+")");
		}
		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			c = pool.checkOut(null);
			StringBuilder sql = new StringBuilder();
			sql.append("select deleted,id,password,annotation,isexternal,name,rights,server_id,global_cid,locked");
			sql.append(" from security_members");
			sql.append(" where domain_id=? and name=? and type=? and cid=?");
			sql.append(" order by deleted");
			s = c.prepareStatement(sql.toString());
			s.setInt(1, domainId);
			s.setString(2, name);
			s.setShort(3, type);
			s.setInt(4, cid);
			r = executeQuery(s, sql.toString());
			while (r.next())
			{
				boolean deleted = r.getBoolean(1);
				// The name is checked again in Java, so only an exact String.equals match is
				// accepted, even if the database comparison matched more loosely. The first row
				// that passes both checks is returned.
				if (deleted || !name.equals(r.getString(6)))
					continue;
				MemberState state = new MemberState();
				state.domainId = domainId;
				state.id = r.getInt(2);
				state.cid = cid;
				state.name = name;
				state.type = type;
				String password = r.getString(3);
				if (password != null)
					state.password = EncryptedString.createFromEncryptedText(password);
				state.annotation = r.getString(4);
				state.external = r.getBoolean(5);
				state.rights = r.getInt(7);
				state.changeToken = new ChangeToken(r.getInt(8), r.getInt(9));
				state.locked = r.getBoolean(10);
				state.lowReferenceCid = state.cid;
				state.highReferenceCid = referenceCid;
				fetchMemberStateReferences(c, state, referenceCid);
				return state;
			}
			return null;
		}
		catch (PoolException e)
		{
			throw new RepositoryException(e);
		}
		catch (SQLException e)
		{
			throw new RepositoryException(e);
		}
		finally
		{
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
	}

}
