package com.telrator.server.repository.internal;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * JDBC-backed repository queries over the versioned metadata table, where a row's cid orders its
 * versions and referenceCid limits which versions are seen.
 */
public abstract class JdbcRepository extends RepositoryImpl {
	private static final Logger logger = Logger.getLogger(JdbcRepository.class);

	/**
	 * Every method checks a connection out of this pool and hands it back in its finally block.
	 */
	protected Pool<Connection> pool;

	//---------------------------------
	// Methods for Datasource Import
	//---------------------------------
	protected int fillIntrospectableResourceIds(Path resourcePath, int id,
			@Nullable Path dsContainerPath, boolean recurse, 
			@NotNull BlockingQueue<LinkableResourceId> introspectableResourceIds, 
			Map<Integer, Set<Integer>> childrenIdsByParentIdMap, 
			Map<Integer, String> resourceNamesByIdMap,
			Map<Integer, TypeSubtypePair> typesByIdMap,
			Map<Integer, Integer> linkTargetIdMap, 
			Map<Integer, List<LinkableResourceId>> linksToBeResolvedById,
			Map<Integer, String> resourcePathByIdMap) {
		int count = 0;
		// The path is recorded before children are visited, so links from descendants to this
		// resource resolve at once instead of being parked.
		resourcePathByIdMap.put(id, resourcePath.toString());
		TypeSubtypePair pair = typesByIdMap.get(id);
		if (pair != null) {
			LinkableResourceId linkableResourceId = new LinkableResourceId(resourcePath, pair.type, pair.subtype, null, null);
			Integer linkTargetId = linkTargetIdMap.get(id);
			if (linkTargetId == null) {
				count += addIntrospectableResourceId(dsContainerPath, recurse, linkableResourceId, introspectableResourceIds);
			} else {
				String linkTargetPath = resourcePathByIdMap.get(linkTargetId);
				if (linkTargetPath == null) {
					// The target has not been visited yet, so the link is parked under the target
					// id and completed when that target is reached below.
					List<LinkableResourceId> links = linksToBeResolvedById.get(linkTargetId);
					if (links == null) {
						links = new ArrayList<LinkableResourceId>();
						linksToBeResolvedById.put(linkTargetId, links);
					}
					links.add(linkableResourceId);
				} else {
					TypeSubtypePair linkTargetPair = typesByIdMap.get(linkTargetId);
					if (linkTargetPair != null) {
						linkableResourceId.setLinkTargetPath(new Path(linkTargetPath));
						count += addIntrospectableResourceId(dsContainerPath, recurse, linkableResourceId, introspectableResourceIds);					
					}
				}
			}
			// Completes links that were parked before this resource was visited. They are only
			// completed when this id has a type entry.
			List<LinkableResourceId> links = linksToBeResolvedById.get(id);
			if (links != null) {
				for (LinkableResourceId resourceId : links) {
					resourceId.setLinkTargetPath(resourcePath);
					count += addIntrospectableResourceId(dsContainerPath, recurse, resourceId, introspectableResourceIds);
				}
			}
		}
		Set<Integer> childrenIds = childrenIdsByParentIdMap.get(id);
		if (childrenIds != null) {
			for (int childId : childrenIds) {
				String childName = resourceNamesByIdMap.get(childId);
				Path childPath = new Path(resourcePath, childName);
				if (logger.isDebug()) {
					logger.debug("Fill in ids for "+childName+" ["+childId+"]");
				}
				count += fillIntrospectableResourceIds(childPath, childId, dsContainerPath, recurse, introspectableResourceIds, 
						childrenIdsByParentIdMap, resourceNamesByIdMap, typesByIdMap, linkTargetIdMap, linksToBeResolvedById, resourcePathByIdMap);
			}
		}
		return count;
	}

	/**
	 * Returns 1 when the resource was queued and 0 otherwise. A null container queues nothing.
	 * Direct children are always queued; deeper descendants only when recurse is set.
	 * BlockingQueue.add throws IllegalStateException instead of waiting when the queue is full.
	 */
	protected int addIntrospectableResourceId(@Nullable Path dsContainerPath, boolean recurse,
			LinkableResourceId linkableResourceId, @NotNull BlockingQueue<LinkableResourceId> introspectableResourceIds) {
		boolean added = false;
		if (dsContainerPath != null) {
			if (dsContainerPath.isParentOf(linkableResourceId.path)) {
				added = introspectableResourceIds.add(linkableResourceId);
				if (logger.isDebug()) {
					logger.debug("Added child "+linkableResourceId+" to introspectables");
				}
			} else if (recurse && dsContainerPath.isAncestorOf(linkableResourceId.path)) {
				added =  introspectableResourceIds.add(linkableResourceId);
				if (logger.isDebug()) {
					logger.debug("Added descendant "+linkableResourceId+" to introspectables");
				}
			}
		}
		return added ? 1 : 0;
	}

	@Override
	protected void deleteExpiredIntrospectableResourceIdCaches(int expirationPeriod) {
		List<Integer> entryIdList = getExpiredIntrospectableResourceIdCachEntryIds(expirationPeriod);
		deleteResourceIdCacheEntries(entryIdList);
	}

	/**
	 * Deletes the id row and its cache rows for each entry. Both statements are batched together
	 * and the whole run is committed once at the end.
	 */
	private void deleteResourceIdCacheEntries(List<Integer> entryIdList) {
		// A null or empty list returns before a connection is checked out.
		if ((entryIdList == null) || (entryIdList.size() == 0)) {
			return; // nothing to do
		}
		Connection c = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			c = pool.checkOut(null);
			String sql = "delete from introspectable_cache_id where id = ?";
			ps1 = c.prepareStatement(sql);
			sql = "delete from introspectable_cache where cache_id=?";
			ps2 = c.prepareStatement(sql);
			int batchSize = 0;
			// batchSize counts entries, not statements; each entry adds one statement to each of
			// the two batches.
			for (int entryId : entryIdList) {
				ps1.setInt(1, entryId);
				addBatch(ps1);
				ps2.setInt(1, entryId);
				addBatch(ps2);
				batchSize++;
				if (batchSize == getBatchSize(8)) {
					batchSize = 0;
					executeBatch(ps1);
					executeBatch(ps2);
				}
			}
			// Flushes the last partial batch; with 20 entries and a batch size of 8, this sends
			// the final 4.
			if (batchSize > 0) {
				executeBatch(ps1);
				executeBatch(ps2);
			}
			c.commit();
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeStatement(ps1);
			closeStatement(ps2);
			closeConnection(c, false);
		}
	}

	private List<Integer> getExpiredIntrospectableResourceIdCachEntryIds(int expirationPeriod) {
		List<Integer> idList = new ArrayList<Integer>();
		DateTime dt = new DateTime();
		// With expirationPeriod 30, the cutoff is 30 days before now, and entries last accessed at
		// or before it are selected.
		Date expirationDate = new Date(dt.minusDays(expirationPeriod).getMillis());
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);
			String sql = "select id from introspectable_cache_id id where last_access <= ?";
			ps = c.prepareStatement(sql);
			ps.setDate(1, expirationDate);
			r = executeQuery(ps, sql);
			while (r.next()) {
				idList.add(r.getInt("id"));
			}
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(ps);
			closeConnection(c, false);
		}
		return idList;
	}

	@Override
	protected int[] fetchResourceIdsByType(short type, short subType, int referenceCid) {
		if (logger.isDebug()) {
			logger.debug("fetchResourceIdsByType(type=" + type + ", subType=" + subType + ", referenceCid=" + referenceCid +
					")");
		}
		int[] ids = null;
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);
			s = c.createStatement();

			StringBuilder sql = new StringBuilder();
			// Each filter ends with " and", so the trailing cid condition always closes the WHERE
			// clause, even when neither switch adds a filter.
			sql.append("select id,cid,deleted from metadata where");
			switch (type) {
				// 32000 adds no type filter, 32001 and 32002 expand to fixed type lists, and any
				// other value is matched exactly.
				case 32000:
					// do nothing
					break;
				case 32001:
					sql.append(" (type=");
					sql.append(1);
					sql.append(" or type=");
					sql.append(8);
					sql.append(") and");
					break;
				case 32002:
					sql.append(" (type<>");
					sql.append(5);
					sql.append(" and type<>");
					sql.append(6);
					sql.append(" and type<>");
					sql.append(17);
					sql.append(" and type<>");
					sql.append(7);
					sql.append(") and");
					break;
				default:
					sql.append(" type=").append(type).append(" and");
					break;
			}
			switch (subType) {
				// 32100 adds no subtype filter, 32101 expands to a fixed subtype list, and any
				// other value is matched exactly.
				case 32100:
					// do nothing
					break;
				case 32101:
					sql.append(" (subtype=");
					sql.append(-126);
					sql.append(" or subtype=");
					sql.append(-116);
					sql.append(" or subtype=");
					sql.append(-127);
					sql.append(" or subtype=");
					sql.append(-117);
					sql.append(" or subtype=");
					sql.append(-118);
					sql.append(") and");
					break;
				default:
					sql.append(" subtype=").append(subType).append(" and");
					break;
			}
			sql.append(" cid <= ");
			sql.append(referenceCid);
			sql.append(" order by id,cid");
			if( logger.isDebug() ) {
				logger.debug(sql);
			}
			r = executeQuery(s, sql.toString());

			// Rows arrive ordered by id then cid, so the last row per id decides: a deleted
			// version removes the id and a later undeleted version adds it back. Only ids whose
			// newest version up to referenceCid is live survive.
			HashSet idSet = new HashSet();
			Integer id;
			while (r.next()) {
				id = new Integer(r.getInt(1));
				if (r.getBoolean(3)) {
					idSet.remove(id);
				} else {
					idSet.add(id);
				}
			}
			r.next();

			ids = new int[idSet.size()];
			Iterator iter = idSet.iterator();
			int i = 0;
			while (iter.hasNext()) {
				ids[i] = ((Integer) iter.next()).intValue();
				i++;
			}
			// HashSet iteration order is arbitrary, so the ids are sorted ascending before
			// returning.
			java.util.Arrays.sort(ids);

		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
		return ids;
	}

	@Override
	protected List fetchResourceIdsByAttribute(short type, String attributeName, int referenceCid) {
		if (logger.isDebug()) {
			logger.debug("fetchResourceIdsByAttribute(type=" + type + ", attributeName=" + attributeName + ", referenceCid=" + referenceCid +
					")");
		}
		List ids = null;
		Connection c = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);

			StringBuilder sql = new StringBuilder();

			sql.append("select m.id  from metadata m join metadata_attributes ma on m.id=ma.id  where ma.name=? ");
			switch (type) {
				case 32000:
					// do nothing
					break;
				case 32001:
					sql.append(" and (m.type=");
					sql.append(1);
					sql.append(" or m.type=");
					sql.append(8);
					sql.append(") ");
					break;
				case 32002:
					sql.append(" and (m.type<>");
					sql.append(5);
					sql.append(" and m.type<>");
					sql.append(6);
					sql.append(" and m.type<>");
					sql.append(17);
					sql.append(" and m.type<>");
					sql.append(7);
					sql.append(") ");
					break;
				default:
					sql.append(" and m.type=").append(type);
					break;
			}
			sql.append(" and m.cid<=");
			sql.append(referenceCid);

			// Grouping yields one row per id even when several versions or attribute rows match.
			// The attribute name is bound as a parameter; every other value appended is numeric.
			sql.append(" group by m.id");
			if( logger.isDebug()) {
				logger.debug(sql);
			}
			s = c.prepareStatement(sql.toString());
			s.setString(1, attributeName);
			r = executeQuery(s, sql.toString());

			Integer id;
			ids = new ArrayList(1000);
			while (r.next()) {
				id = new Integer(r.getInt(1));
				ids.add(id);

			}

			r.next();

		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
		return ids;
	}

	@Override
	protected int fetchIntrospectedResourcePathTypes(int datasourceId,
		Path dataSourcePath,
		BlockingQueue<PathType> resourcePathTypes,
		int referenceCid) {
		if (logger.isDebug()) {
			logger.debug("fetchIntrospectedResourcePathTypes(referenceCid=" + referenceCid +
					" datasourceId=" + datasourceId + ")");
		}

		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);
			s = c.createStatement();

			String sql = "select id,cid,pid,deleted,name,type from metadata" +
					" where datasource_id = " + datasourceId +
					" and cid <= " + referenceCid +
					" order by id,cid";
			if( logger.isDebug() ) {
				logger.debug(sql);
			}
			r = executeQuery(s, sql);

			Map<Integer, String> resourceNamesByIdMap = new HashMap<Integer, String>();
			Map<Integer, Set<Integer>> childrenIdsByParentIdMap = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Short> typesByIdMap = new HashMap<Integer, Short>();
			// Same replay as by id and cid: the newest version wins, a deleted version drops the
			// id from every map and from its parent's child set, and an emptied child set is
			// removed.
			while (r.next()) {
				Integer id = new Integer(r.getInt(1));
				Integer pid = new Integer(r.getInt(3));
				boolean deleted = r.getBoolean(4);
				if (deleted) {
					resourceNamesByIdMap.remove(id);
					typesByIdMap.remove(id);
					Set<Integer> siblings = childrenIdsByParentIdMap.get(pid);
					if (siblings != null) {
						siblings.remove(id);
						if (siblings.isEmpty()) {
							childrenIdsByParentIdMap.remove(pid);
						}
					}
				} else {
					String name = r.getString(5);
					short type = r.getShort(6);
					// Rows whose type is not a resource type are never linked under their parent,
					// so neither they nor anything beneath them is emitted.
					if (ConvertApi.isResourceType(type)) {
						resourceNamesByIdMap.put(id, name);
						typesByIdMap.put(id, type);
						Set<Integer> siblings = childrenIdsByParentIdMap.get(pid);
						if (siblings == null) {
							siblings = new HashSet<Integer>();
							childrenIdsByParentIdMap.put(pid, siblings);
						}
						siblings.add(id);
					}
				}
			}
			r.next();

			// The root path is empty, so emitted paths are relative to the datasource, not
			// absolute.
			Path rootPath = new Path();
			// The datasource row is given type 8 because the fill below unboxes the type of every
			// visited id, including the root. It also counts in the returned size, so the result
			// is one more than the live resources found.
			typesByIdMap.put(datasourceId, (short) 8);
			fillIntrospectedResourcePathTypes(rootPath, datasourceId, resourcePathTypes,
					childrenIdsByParentIdMap, resourceNamesByIdMap, typesByIdMap);

			return typesByIdMap.size();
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
	 * Emits this resource and then its subtree depth-first. Every id reached must have a type
	 * entry, or unboxing fails.
	 */
	protected void fillIntrospectedResourcePathTypes(Path resourcePath, int resourceId,
		BlockingQueue<PathType> resourcePathTypes, Map<Integer, Set<Integer>> childrenIdsByParentIdMap,
		Map<Integer, String> resourceNamesByIdMap, Map<Integer, Short> typesByIdMap) {
		short type = typesByIdMap.get(resourceId);
		PathType pathType = new PathType(resourcePath, type);
		resourcePathTypes.add(pathType);
		Set<Integer> childrenIds = childrenIdsByParentIdMap.get(resourceId);
		if (childrenIds != null) {
			for (int childId : childrenIds) {
				String childName = resourceNamesByIdMap.get(childId);
				Path childPath = new Path(resourcePath, childName);
				fillIntrospectedResourcePathTypes(childPath, childId, resourcePathTypes,
						childrenIdsByParentIdMap, resourceNamesByIdMap, typesByIdMap);
			}
		}
	}

	@Override
	protected int fetchIntrospectedResourcePathTypes2(int datasourceId,
		Path dataSourcePath,
		BlockingQueue<PathTypeSubtype> resourcePathTypes,
		int referenceCid) {
		if (logger.isDebug()) {
			logger.debug("fetchIntrospectedResourcePathTypes(referenceCid=" + referenceCid +
					" datasourceId=" + datasourceId + ")");
		}

		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);
			s = c.createStatement();

			String sql = "select id,cid,pid,deleted,name,type,subtype from metadata" +
					" where datasource_id = " + datasourceId +
					" and cid <= " + referenceCid +
					" order by id,cid";
			if( logger.isDebug() ) {
				logger.debug(sql);
			}
			r = executeQuery(s, sql);

			Map<Integer, String> resourceNamesByIdMap = new HashMap<Integer, String>();
			Map<Integer, Set<Integer>> childrenIdsByParentIdMap = new HashMap<Integer, Set<Integer>>();
			Map<Integer, Short> typesByIdMap = new HashMap<Integer, Short>();
			Map<Integer, Short> subtypesByIdMap = new HashMap<Integer, Short>();
			while (r.next()) {
				Integer id = new Integer(r.getInt(1));
				Integer pid = new Integer(r.getInt(3));
				boolean deleted = r.getBoolean(4);
				if (deleted) {
					resourceNamesByIdMap.remove(id);
					typesByIdMap.remove(id);
					subtypesByIdMap.remove(id);
					Set<Integer> siblings = childrenIdsByParentIdMap.get(pid);
					if (siblings != null) {
						siblings.remove(id);
						if (siblings.isEmpty()) {
							childrenIdsByParentIdMap.remove(pid);
						}
					}
				} else {
					String name = r.getString(5);
					short type = r.getShort(6);
					short subtype = r.getShort(7);
					if (ConvertApi.isResourceType(type)) {
						resourceNamesByIdMap.put(id, name);
						typesByIdMap.put(id, type);
						subtypesByIdMap.put(id, subtype);
						Set<Integer> siblings = childrenIdsByParentIdMap.get(pid);
						if (siblings == null) {
							siblings = new HashSet<Integer>();
							childrenIdsByParentIdMap.put(pid, siblings);
						}
						siblings.add(id);
					}
				}
			}
			r.next();

			Path rootPath = new Path();
			// Same root seeding as the type-only variant; both type and subtype must be present or
			// the fill below fails on unboxing.
			typesByIdMap.put(datasourceId, (short) 8);
			subtypesByIdMap.put(datasourceId, (short) 0);
			fillIntrospectedResourcePathTypes2(rootPath, datasourceId, resourcePathTypes,
					childrenIdsByParentIdMap, resourceNamesByIdMap, typesByIdMap, subtypesByIdMap);

			return typesByIdMap.size();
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

	protected void fillIntrospectedResourcePathTypes2(Path resourcePath, int resourceId,
		BlockingQueue<PathTypeSubtype> resourcePathTypes, Map<Integer, Set<Integer>> childrenIdsByParentIdMap,
		Map<Integer, String> resourceNamesByIdMap, Map<Integer, Short> typesByIdMap, Map<Integer, Short> subtypesByIdMap) {
		short type = typesByIdMap.get(resourceId);
		short subtype = subtypesByIdMap.get(resourceId);
		PathTypeSubtype pathType = new PathTypeSubtype(resourcePath, type, subtype);
		resourcePathTypes.add(pathType);
		Set<Integer> childrenIds = childrenIdsByParentIdMap.get(resourceId);
		if (childrenIds != null) {
			for (int childId : childrenIds) {
				String childName = resourceNamesByIdMap.get(childId);
				Path childPath = new Path(resourcePath, childName);
				fillIntrospectedResourcePathTypes2(childPath, childId, resourcePathTypes, childrenIdsByParentIdMap, resourceNamesByIdMap, typesByIdMap,
						subtypesByIdMap);
			}
		}
	}

	@Override
	protected int[] fetchResourceIdsByOwner(int userId, short type, int referenceCid) {
		if (logger.isDebug()) {
			logger.debug("fetchResourceIdsByOwner(userId=" + userId + ", type=" + type +
					", referenceCid=" + referenceCid + ")");
		}
		int[] cids = null;
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		try {
			c = pool.checkOut(null);
			s = c.createStatement();

			StringBuilder sql = new StringBuilder();
			// distinct collapses the many versions of one id into one row; there is no order by,
			// so the array follows database order.
			sql.append("select distinct id from metadata");
			sql.append(" where userid=").append(userId);
			sql.append(" and cid<=").append(referenceCid);
			switch (type) {
				case 32000:
					// do nothing
					break;
				case 32001:
					sql.append(" and (type=");
					sql.append(1);
					sql.append(" or type=");
					sql.append(8);
					sql.append(")");
					break;
				// Unlike the other lookups, this list also excludes type 11.
				case 32002:
					sql.append(" and (type<>");
					sql.append(5);
					sql.append(" and type<>");
					sql.append(6);
					sql.append(" and type<>");
					sql.append(17);
					sql.append(" and type<>");
					sql.append(7);
					sql.append(" and type<>");
					sql.append(11);
					sql.append(")");
					break;
				default:
					sql.append(" and type=").append(type);
					break;
			}
			if (logger.isDebug()) {
				logger.debug(sql.toString());
			}
			r = executeQuery(s, sql.toString());
			ArrayList cidList = new ArrayList(1000);
			while (r.next()) {
				cidList.add(new Integer(r.getInt(1)));
			}
			r.next();
			cids = new int[cidList.size()];
			for (int i = 0; i < cids.length; i++) {
				cids[i] = ((Integer) cidList.get(i)).intValue();
			}
		} catch (PoolException e) {
			throw new RepositoryException(e);
		} catch (SQLException e) {
			throw new RepositoryException(e);
		} finally {
			closeResultSet(r);
			closeStatement(s);
			closeConnection(c, false);
		}
		return cids;
	}

}
