package com.telrator.server.repository.internal;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository over JDBC tables where each row version is keyed by id and cid. Membership reads give
 * the state as of a reference cid. Garbage collection copies superseded versions into the
 * *_garbage tables, and a later pass deletes them along with the rows keyed on the same id and
 * cid.
 */
public abstract class JdbcRepository extends RepositoryImpl {
	private static final Logger logger = Logger.getLogger(JdbcRepository.class);

	/**
	 * The pool of database connections used by this repository.
	 */
	protected Pool<Connection> pool;

	/**
	 * Any type other than 15 or 16 is rejected with IllegalArgumentException rather than ignored.
	 */
	protected void fetchMemberStateReferences(Connection c,MemberState state,int referenceCid)
	throws SQLException
	{
		// 15 = user, 16 = group
		if (state.type == 15)
			fetchUserReferences(c,state,referenceCid);
		else if (state.type == 16)
			fetchGroupReferences(c,state,referenceCid);
		else
			throw new IllegalArgumentException("Unexpected member type: "+state.type);
	}

	/**
	 * Adds every group the member belongs to as of referenceCid, and raises lowReferenceCid to the
	 * newest group version seen.
	 */
	protected void fetchUserReferences(Connection c,MemberState state, int referenceCid)
	throws SQLException
	{
		if (logger.isDebug())
			logger.debug("fetchUserReferences(state="+state.id+", referenceCid ="+referenceCid+")");

		PreparedStatement s = null;
		ResultSet r = null;
		try {
			// The inner query keeps, per group, the highest membership cid not above referenceCid.
			// Joining back on that cid with deleted = 0 drops memberships whose latest change by
			// then was a removal. Example: rows at cid 4 (added) and 7 (deleted): referenceCid 6
			// picks cid 4, so the group counts; referenceCid 9 picks cid 7, so it does not.
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT g.id, g.cid");
			sql.append(" FROM");
			sql.append(" (SELECT group_id, MAX(cid) AS gmcid");
			sql.append(" FROM  "); // for each group_id and member_id, only one record
			sql.append(" (SELECT group_id, member_id, cid");
			sql.append(" FROM security_group_members");
			sql.append(" WHERE member_id = ?");
			sql.append(" AND cid <= ?) a");
			sql.append(" GROUP BY group_id) gc,");
			sql.append(" security_members g,");
			sql.append(" security_group_members gm");
			sql.append(" WHERE g.cid <= ?");
			sql.append(" AND g.id = gm.group_id");
			sql.append(" AND gc.group_id = gm.group_id");
			sql.append(" AND gm.cid = gc.gmcid");
			sql.append(" AND gm.deleted = 0");
			sql.append(" AND gm.member_id = ?");
			s = c.prepareStatement(sql.toString());

			// Parameters 1 and 4 are both the member id, and 2 and 3 are both referenceCid; the
			// order must match the placeholders above.
			s.setInt(1,state.id);
			s.setInt(2,referenceCid);
			s.setInt(3,referenceCid);
			s.setInt(4,state.id);
			r = executeQuery(s,sql.toString());
			int prevId = -1;
			while (r.next()) {
				int groupId = r.getInt(1);
				int groupCid = r.getInt(2);

				// Every version of the group with cid up to referenceCid joins, so one group can
				// come back on several rows; lowReferenceCid keeps the largest of their cids.
				state.addParentReference(groupId);
				state.lowReferenceCid = Math.max(state.lowReferenceCid,groupCid);
			}

			// This only logs; the state is still returned with no parents.
			if (state.type == 15
			&& state.id != -1973
			&& state.id != -1976
			&& state.id != -1974
			&& state.id != -1975
			&& state.id != -1978
			&& (state.parentGroupIds==null || state.parentGroupIds.size() == 0)) {
				// users that aren't toplevel special users should be in at least one group
				String msg = "Asserion #10485-1 failed. User not in any groups."
					+" id="+state.id
					+" cid="+state.cid
					+" name="+state.name
					+" Please report to support@vendor.example";
				logger.log(msg);
			}
		} finally {
			closeResultSet(r);
			closeStatement(s);
		}
	}

	/**
	 * Counterpart of fetchUserReferences: adds every current member of the group as of
	 * referenceCid.
	 */
	protected void fetchGroupReferences(Connection c,MemberState state,int referenceCid)
	throws SQLException
	{
		if (logger.isDebug())
			logger.debug("fetchGroupReferences(state="+state.id+", referenceCid ="+referenceCid+")");

		PreparedStatement s = null;
		ResultSet r = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT u.id, u.cid, u.name, u.type, u.domain_id");
			sql.append(" FROM");
			sql.append(" (SELECT member_id, MAX(cid) AS gmcid");
			sql.append(" FROM  "); // for each group_id and member_id, only one record
			sql.append(" (SELECT group_id, member_id, cid");
			sql.append(" FROM security_group_members");
			sql.append(" WHERE group_id = ?");
			sql.append(" AND cid <= ?) a");
			sql.append(" GROUP BY member_id) gc,");
			sql.append(" security_members u,");
			sql.append(" security_group_members gm");
			sql.append(" WHERE u.cid <= ?");
			sql.append(" AND u.id = gm.member_id");
			sql.append(" AND gm.member_id = gc.member_id");
			sql.append(" AND gm.cid = gc.gmcid");
			sql.append(" AND gm.deleted = 0");
			sql.append(" AND gm.group_id = ?");

// Newest version of each member comes first, so the duplicate check below keeps it and skips older
// versions with the same id, name and type. A version whose name or type differs is added as well.
sql.append(" ORDER BY u.id, u.cid desc");

			s = c.prepareStatement(sql.toString());

			s.setInt(1,state.id);
			s.setInt(2,referenceCid);
			s.setInt(3,referenceCid);
			s.setInt(4,state.id);
			r = executeQuery(s,sql.toString());
			while (r.next()) {
				int userId = r.getInt(1);
				int userCid = r.getInt(2);
				String name = r.getString(3);
				short subtype = r.getShort(4);
				int domainId = r.getInt(5);
				// Check that we do not add duplicates.
				IdNameTypeTriple refKey = new IdNameTypeTriple(userId,name,subtype);
				if (state.childMembers != null && state.childMembers.get(refKey) != null)
					continue;

				state.addChildReference(userId, userCid, name, subtype, domainId);
				state.lowReferenceCid = Math.max(state.lowReferenceCid,userCid);
			}
		} finally {
			closeResultSet(r);
			closeStatement(s);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Collection fetchMemberStates(List idCidsList,int referenceCid) {
		// Splits long lists so each SELECT carries at most batchSize (id, cid) pairs, that is
		// 2*batchSize parameters. With batchSize 100 and 250 pairs, the queries take 100, 100 and
		// 50 pairs.
		int batchSize = getBatchSize(1);
		if (idCidsList.size() <= batchSize)
			return fetchMemberStatesInternal(idCidsList, referenceCid);

		List states = new ArrayList(idCidsList.size());
		for (int i=0; i<=idCidsList.size(); i+=batchSize) {
			List subList = idCidsList.subList(i, Math.min(i+batchSize,idCidsList.size()));
			states.addAll(fetchMemberStatesInternal(subList, referenceCid));
		}
		return states;
	}

	@SuppressWarnings("unchecked")
	protected Collection fetchMemberStatesInternal(List idCidsList,int referenceCid) {
		if (logger.isDebug()) {
			StringBuilder idCids = new StringBuilder();
			for (Iterator it=idCidsList.iterator(); it.hasNext(); ) {
				IdCidPair idCid = (IdCidPair)it.next();
				idCids.append('{').append(idCid.id).append(',').append(idCid.cid).append('}');
				if (it.hasNext()) idCids.append(',');
			}
			logger.debug("fetchMemberStates(idCidsList={"+idCids.toString()+"}, referenceCid="+referenceCid+")");
		}

		// Returns before a connection is checked out; the SQL below needs at least one pair.
		if (idCidsList.size() == 0)
			return Collections.EMPTY_LIST;

		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		// Keyed by (id, cid); values come back in the order the rows were read, not the request
		// order. Capacity is 1.25 times the request, e.g. 125 for 100 pairs.
		Map states = new LinkedHashMap((int)(idCidsList.size()*1.25));
		IdCidPair idCid = null;
		MemberState state = null;
		try {
			c = (Connection) pool.checkOut(null);
			StringBuilder sql = new StringBuilder();

			// One (id=? and cid=?) term per requested pair, joined by or. Three pairs need 6
			// parameters, bound in list order below.
			sql.append("select deleted,id,cid,domain_id,name,type,password,annotation,rights,server_id,global_cid,locked");
			sql.append(" from security_members");
			sql.append(" where (id=? and cid=?)");
			for (int i=1; i<idCidsList.size(); i++) {
				idCid = (IdCidPair)idCidsList.get(i);
				sql.append(" or (id=? and cid=?)");
			}

			if (logger.isDebug())
				logger.debug(sql.toString());
			
			s = c.prepareStatement(sql.toString());
			idCid = (IdCidPair)idCidsList.get(0);
			
			for (int i=0,idx=1; i<idCidsList.size(); i++) {
				idCid = (IdCidPair)idCidsList.get(i);
				s.setInt(idx++,idCid.id);
				s.setInt(idx++,idCid.cid);
			}
			r = executeQuery(s,sql.toString());
			while (r.next()) {
				boolean deleted = r.getBoolean(1);
				// Deletion markers are skipped, so the result can be shorter than the request.
				if (deleted)
					continue;
				state = new MemberState();
				state.id = r.getInt(2);
				state.cid = r.getInt(3);
				state.domainId = r.getInt(4);
				state.name = r.getString(5);
				state.type = r.getShort(6);
				String password = r.getString(7);
				if (password != null)  // may be null
					state.password = EncryptedString.createFromEncryptedText(password);
				state.annotation = r.getString(8);
				state.rights = r.getInt(9);
				state.changeToken = new ChangeToken(r.getInt(10), r.getInt(11));  // server id & global cid
				state.locked = r.getBoolean(12);
				// set the reference cid at the cid of base member (all its parents should have an
				// equal or a higher cid)
				state.lowReferenceCid = state.cid;
				// The state counts as valid from lowReferenceCid up to referenceCid, and the
				// membership loops below only raise the low end. Example: member cid 10, newest
				// parent group cid 14, referenceCid 20 gives 14..20.
				state.highReferenceCid = referenceCid;

				states.put(new IdCidPair(state.id,state.cid), state);

			} // end of while (r.next())

			// Closed here because s and r are reused for the membership queries.
			closeResultSet(r);
			closeStatement(s);

			// ======== fetch user and group membership
			
			List userStates = new ArrayList(states.size());
			List groupStates = new ArrayList(states.size());
			// Members of any other type get no references loaded.
			for (Iterator si = states.values().iterator(); si.hasNext(); ) {
				state = (MemberState) si.next();
				if (state.type == 15)
					userStates.add(state);
				else if (state.type == 16)
					groupStates.add(state);
			}

			sql = new StringBuilder();
			sql.append("SELECT g.id, g.cid");
			sql.append(" FROM");
			sql.append(" (SELECT group_id, MAX(cid) AS gmcid");
			sql.append(" FROM  "); // for each group_id and member_id, only one record
			sql.append(" (SELECT group_id, member_id, cid");
			sql.append(" FROM security_group_members");
			sql.append(" WHERE member_id = ?");
			sql.append(" AND cid <= ?) a");
			sql.append(" GROUP BY group_id) gc,");
			sql.append(" security_members g,");
			sql.append(" security_group_members gm");
			sql.append(" WHERE g.cid <= ?");
			sql.append(" AND g.id = gm.group_id");
			sql.append(" AND gc.group_id = gm.group_id");
			sql.append(" AND gm.cid = gc.gmcid");
			sql.append(" AND gm.deleted = 0");
			sql.append(" AND gm.member_id = ?");
			s = c.prepareStatement(sql.toString());
			
			// One prepared statement serves every user. Parameters are rebound and each result set
			// is closed before the next execution.
			for (Iterator ui = userStates.iterator(); ui.hasNext(); ) {
				MemberState userState = (MemberState) ui.next();
				int idx = 1;
				s.setInt(idx++,userState.id);
				s.setInt(idx++,referenceCid);
				s.setInt(idx++,referenceCid);
				s.setInt(idx++,userState.id);
				r = executeQuery(s, sql.toString());
				while (r.next()) {
					int groupId = r.getInt(1);
					int groupCid = r.getInt(2);

					userState.addParentReference(groupId);
					userState.lowReferenceCid = Math.max(userState.lowReferenceCid, groupCid);
				}
				closeResultSet(r);
			}
			closeStatement(s);

			sql = new StringBuilder();
			sql.append("SELECT u.id, u.cid, u.name, u.type, u.domain_id");
			sql.append(" FROM");
			sql.append(" (SELECT member_id, MAX(cid) AS gmcid");
			sql.append(" FROM  "); // for each group_id and member_id, only one record
			sql.append(" (SELECT group_id, member_id, cid");
			sql.append(" FROM security_group_members");
			sql.append(" WHERE group_id = ?");
			sql.append(" AND cid <= ?) a");
			sql.append(" GROUP BY member_id) gc,");
			sql.append(" security_members u,");
			sql.append(" security_group_members gm");
			sql.append(" WHERE u.cid <= ?");
			sql.append(" AND u.id = gm.member_id");
			sql.append(" AND gc.member_id = gm.member_id");
			sql.append(" AND gm.cid = gc.gmcid");
			sql.append(" AND gm.deleted = 0");
			sql.append(" AND gm.group_id = ?");

// Same ordering as in fetchGroupReferences, which the duplicate check below relies on.
sql.append(" ORDER BY u.id, u.cid desc");

			s = c.prepareStatement(sql.toString());

			for (Iterator gi = groupStates.iterator(); gi.hasNext(); ) {
				MemberState groupState = (MemberState) gi.next();
				int idx = 1;
				s.setInt(idx++,groupState.id);
				s.setInt(idx++,referenceCid);
				s.setInt(idx++,referenceCid);
				s.setInt(idx++,groupState.id);
				r = executeQuery(s, sql.toString());
				while (r.next()) {
					int userId = r.getInt(1);
					int userCid = r.getInt(2);
					String name = r.getString(3);
					short subtype = r.getShort(4);
					int domainId = r.getInt(5);
					// Check that we do not add duplicates.
					IdNameTypeTriple refKey = new IdNameTypeTriple(userId,name,subtype);
					if (groupState.childMembers != null && groupState.childMembers.get(refKey) != null)
						continue;

					groupState.addChildReference(userId, userCid, name, subtype, domainId);
					groupState.lowReferenceCid = Math.max(groupState.lowReferenceCid, userCid);
				}
				closeResultSet(r);
			}
			closeStatement(s);
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			// Rollback is false because this method only reads.
			closeConnection(c,false);
		}
		return states.values();
	}

	@Override
	protected int fetchGarbageCount() {
		if (logger.isDebug())
			logger.debug("fetchGarbageCount()");

		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		int count = 0;
		try {
			String sql;
			String tables[] = {"metadata_garbage","security_members_garbage","security_group_members_garbage"};
			c = (Connection) pool.checkOut(null);
			s = c.createStatement();
			for (int i=0; i<tables.length; i++) {
				sql = "select count(*) from "+tables[i];
				// Under JDBC, a new query on the same Statement closes the previous ResultSet, so
				// only the last one is left for the finally block.
				r = executeQuery(s,sql);
				if (r.next())
					count += r.getInt(1);
			}
			if (logger.isDebug())
				logger.debug("fetchGarbageCount count="+count);
			return count;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c,false);
		}
	}

	@Override
	protected void cleanupGarbage() {
		if (logger.isDebug())
			logger.debug("cleanupGarbage()");

		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		// Stays true until commit succeeds, so any failure before that makes closeConnection roll
		// back.
		boolean rollback = true;
		try {
			c = (Connection) pool.checkOut(null);
			s = c.createStatement();
			executeUpdate(s, "delete from metadata_garbage");
			executeUpdate(s, "delete from security_members_garbage");
			executeUpdate(s, "delete from security_group_members_garbage");
			c.commit();
			rollback = false;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c,rollback);
		}
	}

	@Override
	protected void collectGarbage(int cid) {
		if (logger.isDebug())
			logger.debug("fetchGarbageCount(cid="+cid+")");

		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		boolean rollback = true;
		String sql;
		int result;
		try {
			sql = "insert into metadata_garbage (id,cid)"
				+" select distinct m1.id, m1.cid from metadata m1, metadata m2 where m2.cid<"+cid+" and m1.id=m2.id"
				+" and "
				+"(m1.cid<m2.cid or m2.deleted=1)"
				;
			c = (Connection) pool.checkOut(null);
			s = c.createStatement();
			result = executeUpdate(s, sql);
			if (logger.isDebug())
				logger.debug("fetchGarbageCount collected "+result+" resources.");

			sql = "insert into security_members_garbage (id,cid)"
				+" select distinct m1.id, m1.cid from security_members m1, security_members m2 where m2.cid<"+cid+" and m1.id=m2.id"
				+" and "
				+"(m1.cid<m2.cid or m2.deleted=1)"
				;
			result = executeUpdate(s, sql);
			if (logger.isDebug())
				logger.debug("fetchGarbageCount collected "+result+" members.");

			sql = "insert into security_group_members_garbage (group_id,member_id,cid)"
				+" select distinct m1.group_id, m1.member_id,m1.cid from security_group_members m1, security_group_members m2 where m2.cid<"+cid+" and m1.group_id=m2.group_id and m1.member_id=m2.member_id"
				+" and "
				+"(m1.cid<m2.cid or m2.deleted=1)"
				;
			result = executeUpdate(s, sql);
			if (logger.isDebug())
				logger.debug("fetchGarbageCount collected "+result+" membership records.");

			c.commit();
			rollback = false;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c,rollback);
		}
	}

	@Override
	protected void deleteGarbage() {
		if (logger.isDebug())
			logger.debug("deleteGarbage()");

		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		boolean rollback = true;
		// This must run before the deletes below. It finds the largest deleted cid by joining
		// garbage rows back to the live tables, and those rows are gone afterwards.
		StringBuilder updateTokenSql = new StringBuilder();
		updateTokenSql
			.append("UPDATE max_deleted_cid SET cid =\n")
			.append("(SELECT MAX(cid) max_deleted FROM metadata m, metadata_garbage mg\n")
			.append("WHERE m.id = mg.id AND m.cid = mg.cid AND m.deleted = 1\n")
			.append("UNION ALL\n")
			.append("SELECT MAX(cid) max_deleted FROM security_group_members gm,\n")
			.append("security_group_members_garbage gmg\n")
			.append("WHERE gm.group_id = gmg.group_id AND gm.member_id = gmg.member_id AND\n")
			.append("gm.cid = gmg.cid AND gm.deleted = 1\n")
			.append("UNION ALL\n")
			.append("SELECT MAX(cid) max_deleted FROM security_members me,\n")
			.append("security_members_garbage meg\n")
			.append("WHERE me.id = meg.id AND me.cid = meg.cid AND me.deleted = 1")
			;
		try {
			c = (Connection) pool.checkOut(null);
			s = c.createStatement();

			executeUpdate(s,updateTokenSql.toString());		
			resetMaxDeletedCid();

			// Keys are read into a list first because s then executes batches, which would close
			// this ResultSet.
			r = executeQuery(s,"select id,cid from metadata_garbage");
			List keys = new ArrayList();
			while (r.next()) {
				keys.add(new IdCidPair(r.getInt(1),r.getInt(2)));
			}
			r.close();
			
			// batchSize counts across all five loops, so one flush can mix statements for
			// different tables; the remainder is flushed after the last loop.
			int batchSize = 0;
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				IdCidPair key = (IdCidPair)it.next();
				addBatch(s,"delete from metadata where id="+key.id+" and cid="+key.cid);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				IdCidPair key = (IdCidPair)it.next();
				addBatch(s,"delete from metadata_attributes where id="+key.id+" and cid="+key.cid);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				IdCidPair key = (IdCidPair)it.next();
				addBatch(s,"delete from metadata_dependencies where id="+key.id+" and cid="+key.cid);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				IdCidPair key = (IdCidPair)it.next();
				addBatch(s,"delete from metadata_datatype where id="+key.id+" and cid="+key.cid);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				IdCidPair key = (IdCidPair)it.next();
				// Privileges are keyed by resource_id and resource_cid, the same pair as the
				// metadata version.
				addBatch(s,"delete from security_privileges where resource_id="+key.id+" and resource_cid="+key.cid);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			if (batchSize>0) {
				batchSize = 0;
				executeBatch(s);
			}

			r = executeQuery(s,"select id,cid from security_members_garbage");
			keys.clear();
			while (r.next()) {
				keys.add(new IdCidPair(r.getInt(1),r.getInt(2)));
			}
			r.close();
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				IdCidPair key = (IdCidPair)it.next();
				addBatch(s,"delete from security_members where id="+key.id+" and cid="+key.cid);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			if (batchSize>0) {
				batchSize = 0;
				executeBatch(s);
			}

			r = executeQuery(s,"select group_id,member_id,cid from security_group_members_garbage");
			keys.clear();
			while (r.next()) {
				keys.add(new GroupIdMemberIdCid(r.getInt(1), r.getInt(2),r.getInt(3)));
			}
			r.close();
			for (Iterator it=keys.iterator(); it.hasNext(); ) {
				GroupIdMemberIdCid key = (GroupIdMemberIdCid)it.next();
				addBatch(s,"delete from security_group_members where group_id="+key.groupId
					+" and member_id="+key.memberId
					+" and cid="+key.cid
					);
				batchSize++;
				if (batchSize == getBatchSize(6)) {
					batchSize = 0;
					executeBatch(s);
				}
			}
			if (batchSize>0) {
				batchSize = 0;
				executeBatch(s);
			}

			// The garbage tables are emptied in the same transaction as the deletions. A failure
			// rolls back both, so the same keys are found again next run.
			addBatch(s,"delete from metadata_garbage");
			addBatch(s,"delete from security_members_garbage");
			addBatch(s,"delete from security_group_members_garbage");
			executeBatch(s);

			c.commit();
			rollback = false;
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c,rollback);
		}
	}

}
