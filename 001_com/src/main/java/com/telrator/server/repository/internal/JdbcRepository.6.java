package com.telrator.server.repository.internal;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.security.PrivilegeTable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JdbcRepository extends RepositoryImpl {

  private static final Logger logger = Logger.getLogger(JdbcRepository.class);

  protected Pool<Connection> pool;

  /**
   * Runs the added callables on a shared thread pool and concatenates their results in the order
   * they were added. execute waits for every task, even after one fails. Each failure is logged,
   * and the first is rethrown wrapped in RepositoryException.
   */
  protected static class ParallelOperation<V> {
    static final int DEGREE = 4;

    private static ThreadPool threadPool = new ThreadPool("Repository-ParallelOperation-Min", -1, 1);
    private List<FutureTask<Collection<V>>> tasks = new ArrayList<FutureTask<Collection<V>>>();

    public void addWork(Callable<Collection<V>> callable) {
      tasks.add(new FutureTask<Collection<V>>(callable));
    }

    public Collection<V> execute() {
      for (FutureTask<Collection<V>> task : tasks) {
        threadPool.runJob(task);
      }

      Collection<V> results = new ArrayList<V>();
      Throwable error = null;

      for (FutureTask<Collection<V>> task : tasks) {
        try {
          results.addAll(task.get());
        }
        catch (Throwable t) {
          logger.log(t);
          if (error == null) error = t;
        }
      }

      if (error != null) throw new RepositoryException(error);

      return results;
    }
  }

  @Override
  protected void rollback(int cid) {
      if (logger.isDebug()) logger.debug("rollback(cid=" + cid + ")");
      Connection c = null;
      Statement s = null;
      boolean rollback = true;
      try {
          c = pool.checkOut(null);
          s = c.createStatement();
          // Removes everything written under this cid from all seven tables in a single batch. If
          // any step fails, rollback stays true and the connection is closed with a rollback.
          addBatch(s, "delete from metadata where cid=" + cid);
          addBatch(s, "delete from metadata_attributes where cid=" + cid);
          addBatch(s, "delete from metadata_dependencies where cid=" + cid);
          addBatch(s, "delete from security_privileges where cid=" + cid);
          addBatch(s, "delete from security_members where cid=" + cid);
          addBatch(s, "delete from security_group_members where cid=" + cid);
          addBatch(s, "delete from metadata_datatype where cid=" + cid);

          int[] results = executeBatch(s);

          // The counts are logged only when the batch reports one result per statement.
          if (logger.isDebug() && results.length==7) {
          	logger.debug("expunged "+results[0]+" dirty objects.");
          	logger.debug("expunged "+results[1]+" dirty attributes.");
          	logger.debug("expunged "+results[2]+" dirty dependencies.");
          	logger.debug("expunged "+results[3]+" dirty privileges.");
          	logger.debug("expunged "+results[4]+" dirty members.");
          	logger.debug("expunged "+results[5]+" dirty group membership records.");
          	logger.debug("expunged "+results[6]+" dirty data types.");
          }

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

  public class PrivRow {
    int resId;
    int colId;
    int userId;
    int priv;

    public PrivRow(int resId, int colId, int userId, int priv) {
      this.resId = resId;
      this.colId = colId;
      this.userId = userId;
      this.priv = priv;
    }
  }

  @Override
  protected PrivilegeTable fetchResourcePrivilegeTable(
      int id,                 // the resource id
      int cid,                // the resource cid
      int referenceCid)       // the cid at which we're looking for privileges
  {
      if (logger.isDebug()) logger.debug("fetchResourcePrivilegeTable(id=" + id + ", cid=" + cid + ", referenceCid=" + referenceCid + ")");
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet r = null;
      try {
          c = pool.checkOut(null);
          String sql = "select cid,column_id,member_id,privilege from security_privileges" +
                  " where resource_id=? and resource_cid=?" +
                  " and cid=(" +
                  " select max(cid) from security_privileges" +
                  " where resource_id=? and resource_cid=? and cid<=?)";
          ps = c.prepareStatement(sql);
          ps.setInt(1, id);
          ps.setInt(2, cid);
          ps.setInt(3, id);
          ps.setInt(4, cid);
          ps.setInt(5, referenceCid);
          r = executeQuery(ps, sql);

          int numResPrivs    = 0;
          int numColumnPrivs = 0;
          // All returned rows share the one max cid from the subquery, so any row gives it. It
          // stays 0 when no privileges exist at or before referenceCid.
          int lowReferenceCid = 0;  // this is the cid from the DB query

          List entries =  new ArrayList();

          // Rows are counted first so the packed arrays can be sized exactly in the second pass.
          while (r.next()) {
              lowReferenceCid  = r.getInt(1);
              int columnId = r.getInt(2);
              int memberId = r.getInt(3);
              int priv     = r.getInt(4);
              entries.add(new PrivRow(id, columnId, memberId, priv));
              if (columnId == -1) {
                  numResPrivs++;
              } else {
                  numColumnPrivs++;
              }
          }

          // Resource-level rows (column_id -1) are packed as [userId, priv] pairs. Column rows are
          // packed as [colId, userId, priv] triples. For example, two resource rows and one column
          // row give resPrivs of length 4 and colPrivs of length 3. colPrivs stays null when there
          // are no column rows.
          int[] resPrivs = new int[numResPrivs*2];
          int[] colPrivs = null;
          if (numColumnPrivs>0) colPrivs = new int[numColumnPrivs*3];

          int tp = 0, cp = 0;
          for (int i=0; i<entries.size(); i++) {
            PrivRow entry = (PrivRow)entries.get(i);

            if (entry.colId == -1) {
                resPrivs[tp]   = entry.userId;
                resPrivs[tp+1] = entry.priv;
                tp += 2;
            } else {
                colPrivs[cp]   = entry.colId;
                colPrivs[cp+1] = entry.userId;
                colPrivs[cp+2] = entry.priv;
                cp += 3;
            }
          }

          return new PrivilegeTable(id, cid, resPrivs, colPrivs, lowReferenceCid, referenceCid);

      } catch (PoolException e) {
          throw new RepositoryException(e);
      } catch (SQLException e) {
          throw new RepositoryException(e);
      } finally {
          closeResultSet(r);
          closeStatement(ps);
          closeConnection(c, false);
      }
  }

  @Override
  public Set<Integer> fetchAuthorizedMembers(int resourceId,
                                             int resourceCid,
                                             int referenceCid,
                                             int privileges,
                                             Integer domainId) {
    Set<Integer> idList = new HashSet<Integer>();

    if (privileges == 0) return idList;

    if (privileges == 0) {
        return idList;
    }

    // Build sql via string builder
    StringBuilder sql = new StringBuilder();

    sql.append("SELECT DISTINCT security_privileges.member_id ");
    sql.append("FROM security_privileges ");
    sql.append("INNER JOIN security_members ");
    sql.append("ON ((security_members.deleted = 0) AND (security_members.id = security_privileges.member_id)) ");
    sql.append("WHERE security_privileges.resource_id = ? AND ");

    // Each requested bit adds a test joined by " and ", so a member must hold every requested
    // privilege, not any one of them. Only bits 1 to 128 are checked; higher bits in privileges
    // are ignored.
    if ((privileges & 1) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 1);
        sql.append(" and ");
    }
    if ((privileges & 2) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 2);
        sql.append(" and ");
    }
    if ((privileges & 4) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 4);
        sql.append(" and ");
    }
    if ((privileges & 8) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 8);
        sql.append(" and ");
    }
    if ((privileges & 16) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 16);
        sql.append(" and ");
    }
    if ((privileges & 32) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 32);
        sql.append(" and ");
    }
    if ((privileges & 64) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 64);
        sql.append(" and ");
    }
    if ((privileges & 128) > 0) {
        appendFieldBitTestSql(sql, "security_privileges.privilege", 128);
        sql.append(" and ");
    }
    // Picks the newest privilege snapshot for the resource at or before referenceCid. Member rows
    // are likewise taken at their latest cid not above referenceCid.
    sql.append("security_privileges.cid = ");
    sql.append("( SELECT MAX(cid) FROM security_privileges p ");
    sql.append("WHERE p.resource_id = ? AND p.resource_cid = ? AND p.cid <= ? ) AND ");
    sql.append("security_privileges.resource_cid = ? ");
    if (domainId != null) {
        sql.append("AND security_members.domain_id = ? ");
    }
    sql.append("AND security_members.cid = (");
    sql.append("    SELECT MAX(cid) FROM security_members m WHERE ");
    if (domainId != null) {
        sql.append(" m.domain_id = ? AND ");
    }
    sql.append("m.id = security_privileges.member_id AND m.cid <= ? ) ");
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;

    try {
    	c = pool.checkOut(null);
    final String sqlText = sql.toString();
        ps = c.prepareStatement(sqlText);
        // Placeholder order must follow the SQL built above. The first five are resource_id, the
        // subquery's resource_id, resource_cid and cid bound, and then the outer resource_cid.
        // With a domain, the next three are both domain_id tests and the member cid bound. Without
        // one, only the member cid bound follows, at 6. The bit tests take no parameters, so they
        // never shift these indexes.
        ps.setInt(1, resourceId);
        ps.setInt(2, resourceId);
        ps.setInt(3, resourceCid);
        ps.setInt(4, referenceCid);
        ps.setInt(5, resourceCid);
          if (domainId != null) {
           ps.setInt(6, domainId);
           ps.setInt(7, domainId);
           ps.setInt(8, referenceCid);
          } else {
           ps.setInt(6, referenceCid);
          }

        r = executeQuery(ps, sqlText);

        while (r.next()) {
          idList.add(new Integer(r.getInt(1)));
        }

      return idList;

    } catch (PoolException e) {
        throw new RepositoryException(e);
    } catch (SQLException e) {
        throw new RepositoryException(e);
    } finally {
        closeResultSet(r);
        closeStatement(ps);
        closeConnection(c, false);
    }
  }

  // Appends a SQL expression that is true when the given bit is set in the field's value.
  private void appendFieldBitTestSql(StringBuilder b, String fieldName, int bit) {
    // Tests one bit using only division and floor, with no bitwise SQL operator. With a value of
    // 13 and bit 4: 4*floor(13/4)=12 and 8*floor(13/8)=8, so 12-8=4 and the test is true. With bit
    // 2: 2*floor(13/2)=12 and 4*floor(13/4)=12, so 0≠2 and the test is false.
    b.append(" (");
    b.append(bit);
    b.append("* floor(");
    b.append(fieldName);
    b.append("/");
    b.append(bit);
    b.append(")) - (");
    b.append(2 * bit);
    b.append("* floor(");
    b.append(fieldName);
    b.append("/");
    b.append(2 * bit);
    b.append(")) = ");
    b.append(bit);
    b.append(" ");
  }

  @Override
  protected void repair() {
  }

  @Override
  protected void optimize() {
  }

  @Override
  protected int fetchIntrospectableResourceIdCacheByUserAndDataSource(
          int userId,
          int datasourceId,
          @Nullable Path dsContainerPath,
          boolean recurse,
          @NotNull BlockingQueue<LinkableResourceId> introspectableResourceIds) {
      if (logger.isDebug()) logger.debug("fetchIntrospectableResourceIdCache(userId=" + userId + ", datasourceId=" +
                                         datasourceId + ")");
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet r = null;
      try {
          c = pool.checkOut(null);
          String sql = "select distinct c.id, c.parent_id, c.name, c.type, c.subtype, c.link_target_id from " +
                       "introspectable_cache c, introspectable_cache_id cId where c.cache_id = cId.id and " +
                       "cId.user_id = ? and cId.datasource_id = ?";
          ps = c.prepareStatement(sql);
          ps.setInt(1, userId);
          ps.setInt(2, datasourceId);
          r = executeQuery(ps, sql);

          Map<Integer, String> resourceNamesByIdMap = new HashMap<Integer, String>();
          Map<Integer, Set<Integer>> childrenIdsByParentIdMap = new HashMap<Integer, Set<Integer>>();
          Map<Integer, TypeSubtypePair> typeSubtypePairsByIdMap = new HashMap<Integer, TypeSubtypePair>();
          Map<Integer, Integer> linkTargetIdMap = new HashMap<Integer, Integer>();

          while (r.next()) {
              Integer id = new Integer(r.getInt("id"));
              Integer pid = new Integer(r.getInt("parent_id"));
              String name = r.getString("name");
              short type = r.getShort("type");
              short subtype = r.getShort("subtype");
              Integer linkTargetId = new Integer(r.getInt("link_target_id"));
              // getInt returns 0 for SQL NULL, so wasNull tells "no link" apart from a real id.
              // Only linked resources get an entry in linkTargetIdMap.
              if (!r.wasNull()) {
                  linkTargetIdMap.put(id, linkTargetId);
              }
              resourceNamesByIdMap.put(id, name);
              TypeSubtypePair typeSubtypePair = new TypeSubtypePair(type, subtype);
              typeSubtypePairsByIdMap.put(id, typeSubtypePair);
              // Children are grouped under their parent id to rebuild the tree from the root, id
              // -1.
              Set<Integer> siblings = childrenIdsByParentIdMap.get(pid);
              if (siblings == null) {
                  siblings = new HashSet<Integer>();
                  childrenIdsByParentIdMap.put(pid, siblings);
              }
              siblings.add(id);
          }

          Path rootPath = new Path(); // Construct root path
          int rootId = -1;

          Map<Integer, String> resourcePathByIdMap = new HashMap<Integer, String>();
          Map<Integer, List<LinkableResourceId>> linksToBeResolvedById = new HashMap<Integer, List<LinkableResourceId>>();

          int count = fillIntrospectableResourceIds(rootPath, rootId, dsContainerPath, recurse, introspectableResourceIds,
                     childrenIdsByParentIdMap, resourceNamesByIdMap, typeSubtypePairsByIdMap,
                     linkTargetIdMap, linksToBeResolvedById, resourcePathByIdMap);

          // Closes the select statement before ps is reused for the update. The explicit commit
          // makes last_access persist.
          if (count > 0) { // Update last_access field for the introspectable cache id of the user, since the cache has
                           // been used at least once to fill the collection.
              closeStatement(ps);
              sql = "update introspectable_cache_id set last_access = " + getSqlForCurrentTimestamp() +
                    " where user_id = ? and datasource_id = ?";
              ps = c.prepareStatement(sql);
              ps.setInt(1, userId);
              ps.setInt(2, datasourceId);
              executeUpdate(ps, sql);
              c.commit();
          }

          return count;
      } catch (PoolException e) {
          throw new RepositoryException(e);
      } catch (SQLException e) {
          throw new RepositoryException(e);
      } finally {
          closeResultSet(r);
          closeStatement(ps);
          closeConnection(c, false);
      }
  }

  @Override
  protected void insertIntrospectableResourceIdsCache(int userId, int datasourceId, Queue<LinkableResourceId> cacheEntryList) {
      // The cache id row is committed before any entry is inserted.
      final int cacheId = addNewIntrospectableResourceIdCacheId(userId, datasourceId);

      final List<LinkableResourceId> entryList = new ArrayList<LinkableResourceId>(cacheEntryList);
      final Map<Path, Integer> pathToIdMap = new HashMap<Path, Integer>();

      pathToIdMap.put(Path.ROOT, -1);
      // Ids are assigned for every path before any insert. Parent and link-target ids can then be
      // resolved no matter which batch or thread writes that row. The root maps to -1, matching
      // the rootId used when the cache is read back.
      for (LinkableResourceId resourceId : entryList)
          pathToIdMap.put(resourceId.path, (int)introspectionCacheSequence.getNextValue());

      final int batchSize = getBatchSize(8);
      int numBatches = (int) Math.ceil((double) entryList.size() / batchSize);

      // With one batch, everything goes in a single call. Up to the threshold, batches run one
      // after another on this thread. Beyond it, the work is spread over ParallelOperation.
      if (numBatches == 1) {
          insertIntrospectableResourceIdsCacheInternal(cacheId, entryList, pathToIdMap);
      } else if (numBatches <= getParallelizationThreshold()) {
          insertIntrospectableResourceIdsCacheBatched(cacheId, entryList, pathToIdMap);
      } else {
          ParallelOperation parallelOperation = new ParallelOperation<Collection>();
          // Splits the list into about DEGREE chunks, one task each. For example, 1000 entries
          // with a batch size of 100 give (1000+100)/4 = 275 entries per task. Each chunk commits
          // on its own connection, so rows from chunks that finished stay even if another chunk
          // fails.
          int parallelBatchSize = (entryList.size() + batchSize) / ParallelOperation.DEGREE;

          for (int start = 0; start <= entryList.size(); start += parallelBatchSize) {
              final List subList = entryList.subList(start, Math.min(start + parallelBatchSize, entryList.size()));

              parallelOperation.addWork(new Callable<Collection>() {
                  @Override
                  public Collection call() throws Exception {
                      insertIntrospectableResourceIdsCacheBatched(cacheId, subList, pathToIdMap);
                      return Collections.EMPTY_LIST;
                  }
              });
          }

          parallelOperation.execute();
      }
  }

  private void insertIntrospectableResourceIdsCacheBatched(int cacheId, List<LinkableResourceId> cacheEntryList, Map<Path, Integer> pathToIdMap) {
      final int batchSize = getBatchSize(4);

      for (int start = 0; start <= cacheEntryList.size(); start += batchSize) {
          List subList = cacheEntryList.subList(start, Math.min(start + batchSize, cacheEntryList.size()));
          insertIntrospectableResourceIdsCacheInternal(cacheId, subList, pathToIdMap);
      }
  }

  protected void insertIntrospectableResourceIdsCacheInternal(final int cacheId, final List<LinkableResourceId> cacheEntryList,
                                    final Map<Path, Integer> pathToIdMap) {
      String insertIntoCacheSql = "INSERT INTO introspectable_cache VALUES (?, ?, ?, ?, ?, ?, ?)";
      Connection connection = null;
      PreparedStatement ps = null;
      boolean rollback = true;

      try {
          connection = pool.checkOut(null);
          ps = connection.prepareStatement(insertIntoCacheSql);

          if (logger.isDebug()) logger.debug(insertIntoCacheSql);

          int batchSize = 0;
          for (LinkableResourceId cacheEntry : cacheEntryList) {
              // Entries whose own path or parent path has no assigned id are skipped, not
              // inserted.
              Integer id = pathToIdMap.get(cacheEntry.getPath());
              if (id == null) {
                  if (logger.isDebug()) logger.log("Id not found for resource " + cacheEntry.getPath());
                  continue;
              }

              String parentPath = cacheEntry.getResourceId().getPath().getParent();
              Integer parentId = pathToIdMap.get(parentPath);
              if (parentId == null) {
                  if (logger.isDebug()) logger.log("Id not found for resource " + parentPath);
                  continue;
              }

              // An unresolved link target gets Integer.MIN_VALUE as its id.
              Integer linkTargetId = null;
              // Null in column 7 means the entry is not a link. Integer.MIN_VALUE means it is a
              // link whose target has no id in this cache.
              if (cacheEntry.getLinkTargetPath() != null) {
                  linkTargetId = pathToIdMap.get(cacheEntry.getLinkTargetPath());
                  if (linkTargetId == null) {
                      linkTargetId = Integer.MIN_VALUE;
                  }
              }

              // VALUES has no column list, so these positions must match the table's column order:
              // id, cache_id, parent_id, name, type, subtype, link_target_id.
              ps.setInt   (1, id);
              ps.setInt   (2, cacheId);
              ps.setInt   (3, parentId);
              ps.setString(4, cacheEntry.getResourceId().getPath().getName());
              ps.setShort (5, cacheEntry.getResourceId().getType());
              ps.setShort (6, cacheEntry.getResourceId().getSubtype());
              if (linkTargetId != null) {
                  ps.setInt   (7, linkTargetId);
              } else {
                  ps.setNull  (7, Types.INTEGER);
              }

              addBatch(ps);

              batchSize++;
              // Flushes every getBatchSize(8) rows. The remainder is sent after the loop.
              if (batchSize == getBatchSize(8)) {
                  batchSize = 0;

                  executeBatch(ps);
              }
          }

          if (batchSize > 0)
              executeBatch(ps);

          closeStatement(ps);
          connection.commit();
          rollback = false;

      } catch (PoolException e) {
          throw new RepositoryException(e);
      } catch (SQLException e) {
          throw new RepositoryException(e);
      } finally {
          closeStatement(ps);
          closeConnection(connection, rollback);
      }
  }

  private int addNewIntrospectableResourceIdCacheId(int userId, int datasourceId) {
      // Five columns: id, user, data source, the creation timestamp and a NULL column.
      String insertIdSql = "INSERT INTO introspectable_cache_id VALUES (?, ?, ?, "
              + getSqlForCurrentTimestamp() + ", NULL)";
      Connection connection = null;
      PreparedStatement ps = null;

      try {
          int id = (int)introspectionCacheIdSequence.getNextValue();
          connection = pool.checkOut(null);
          ps = connection.prepareStatement(insertIdSql);
          ps.setInt(1, id);
          ps.setInt(2, userId);
          ps.setInt(3, datasourceId);
          ps.execute();
          connection.commit();
          return id;
      } catch (PoolException e) {
          throw new RepositoryException(e);
      } catch (SQLException e) {
          throw new RepositoryException(e);
      } finally {
          closeStatement(ps);
          closeConnection(connection, false);
      }
  }

  /**
   * Subclasses can override this to supply their database's current-timestamp expression. It is
   * also used for last_access.
   */
  protected String getSqlForCurrentTimestamp() {
      return "CURRENT_TIMESTAMP";
  }

  @Override
  protected Integer fetchIntrospectableResourceIdCacheSizeByUserAndDataSource(int userId, int datasourceId) {
      Integer count = null;
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet r = null;

      try {
          c = pool.checkOut(null);
          String sql = "select count(*) from introspectable_cache c, introspectable_cache_id cId" +
                       " where c.cache_id = cId.id and cId.user_id = ? and cId.datasource_id = ?";
          ps = c.prepareStatement(sql);
          ps.setInt(1, userId);
          ps.setInt(2, datasourceId);
          r = executeQuery(ps, sql);

          // count(*) yields one row, so null is returned only if the query yields no row at all.
          while (r.next())
              count = new Integer(r.getInt(1));

          return count;
      } catch (PoolException e) {
          throw new RepositoryException(e);
      } catch (SQLException e) {
          throw new RepositoryException(e);
      } finally {
          closeResultSet(r);
          closeStatement(ps);
          closeConnection(c, false);
      }
  }

  @Override
  protected void deleteIntrospectableResourceIdCacheForDatasource(int datasourceId) {
      // Collects the cache ids for the data source first, then deletes their entries. An empty
      // list is passed when the data source has none.
      List<Integer> entryIdList = getIntrospectableResourceIdCacheEntryIdsForDatasource(datasourceId);
      deleteResourceIdCacheEntries(entryIdList);
  }

  private List<Integer> getIntrospectableResourceIdCacheEntryIdsForDatasource(int datasourceId) {
      List<Integer> idList = new ArrayList<Integer>();
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet r = null;

      try {
          c = pool.checkOut(null);
          String sql = "select id from introspectable_cache_id where datasource_id = ?";
          ps = c.prepareStatement(sql);
          ps.setInt(1, datasourceId);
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

}
