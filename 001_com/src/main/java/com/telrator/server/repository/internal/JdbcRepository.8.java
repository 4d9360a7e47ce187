package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.security.PrivilegeEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Writes privilege rows and system tables through connections from pool. Methods that check out a
 * connection commit it themselves and roll back on any exception; the maintain methods use the
 * caller's connection and never commit.
 */
public abstract class JdbcRepository extends RepositoryImpl {

  private static final Logger logger = Logger.getLogger(JdbcRepository.class);

  protected Pool<Connection> pool;

  /**
   * Runs a set of jobs on a shared thread pool and collects their results.
   * The first failure of any job is rethrown once all jobs have finished.
   */
  protected static class ParallelOperation<V> {

    static final int DEGREE = 4;

    /**
     * One static pool is shared by every ParallelOperation instance, so concurrent operations
     * compete for the same threads.
     */
    private static ThreadPool threadPool = new ThreadPool("Repository-ParallelOperation-Min", -1, 1);

    /**
     * Results are gathered in the order work was added, not the order jobs finish.
     */
    private List<FutureTask<Collection<V>>> tasks = new ArrayList<FutureTask<Collection<V>>>();

    public void addWork(Callable<Collection<V>> callable) {
      tasks.add(new FutureTask<Collection<V>>(callable));
    }

    public Collection<V> execute() {
      for (FutureTask<Collection<V>> task : tasks) {
        // Every job is submitted before any result is awaited, so the jobs can run concurrently.
        threadPool.runJob(task);
      }

      final Collection<V> results = new ArrayList<V>();
      Throwable error = null;
      // Every task is awaited even after a failure, so no job is still writing when the exception
      // reaches the caller. Only the first failure is rethrown; later ones are only logged.
      for (FutureTask<Collection<V>> task : tasks) {
        try {
          results.addAll(task.get());
        }
        catch (Throwable t) {
          JdbcRepository.logger.log(t);
          if (error == null) error = t;
        }
      }

      if (error != null) {
        throw new RepositoryException(error);
      }
      return results;
    }
  }

  @Override
  protected void insertPrivileges(final int cid, final List privilegeEntries) {

    final int batchSize = getBatchSize(4);

    // Example: 250 entries with a batch size of 100 gives ceil(2.5) = 3. An empty list gives 0,
    // which is not 1, so it takes one of the other branches.
    final int numBatches = (int) Math.ceil((double) privilegeEntries.size() / batchSize);

    if (numBatches==1) {
      insertPrivilegesInternal(cid, privilegeEntries);
    }
    else if (numBatches>getParallelizationThreshold()) {

      final ParallelOperation parallelOperation = new ParallelOperation();

      // Example: 1000 entries with a batch size of 100 gives 1100 / 4 = 275, which produces
      // sub-lists starting at 0, 275, 550 and 825, so there are four jobs.
      final int parallelBatchSize = (privilegeEntries.size() + batchSize) / ParallelOperation.DEGREE;

      // The <= bound adds one empty sub-list when the size is an exact multiple of
      // parallelBatchSize. That job inserts nothing and only commits.
      for (int batch=0; batch<=privilegeEntries.size(); batch+=parallelBatchSize) {
        // subList returns a view backed by privilegeEntries, so that list must not change
        // structurally until execute returns.
        final List subList = privilegeEntries.subList(batch, Math.min(batch + parallelBatchSize, privilegeEntries.size()));
        // Each job commits its own sub-lists on separate connections. A failing job does not undo
        // rows that other jobs have already committed.
        parallelOperation.addWork(new Callable() {
          public Collection call() throws Exception {
            insertPrivilegesBatched(cid, subList);
            return Collections.EMPTY_LIST;
          }
        });
      }

      parallelOperation.execute();
    }

    else { // multiple batches, in-line execution
      // This inline path uses the same per-sub-list commits as the parallel path, just on the
      // calling thread.
      insertPrivilegesBatched(cid, privilegeEntries);
    }
  }

  private void insertPrivilegesBatched(int cid, final List privilegeEntries) {

    final int batchSize = getBatchSize(4);

    // An exact multiple of batchSize yields a final empty sub-list, which commits without
    // inserting anything.
    for (int batch=0; batch<=privilegeEntries.size(); batch+=batchSize) {
      final List subList = privilegeEntries.subList(batch, Math.min(batch + batchSize, privilegeEntries.size()));
      insertPrivilegesInternal(cid, subList);
    }

  }

  /**
   * Inserts the whole list as one JDBC batch with one commit on its own pooled connection. Callers
   * keep the list at the batch size.
   */
  protected void insertPrivilegesInternal(int cid, List privilegeEntries) {

    // The entry list is only formatted when debug logging is on.
    if (logger.isDebug()) {
      final StringBuilder entries = new StringBuilder();
      for (final Iterator it=privilegeEntries.iterator(); it.hasNext();) {
        entries.append('{').append(it.next()).append('}');
        if (it.hasNext()) entries.append(',');
      }
      logger.debug("insertPrivileges(cid=" + cid + ", privilegeEntries={" + entries.toString() + "})");
    }

    Connection c = null;
    PreparedStatement s = null;
    // This stays true until commit succeeds, so any exception, including unchecked ones, makes
    // finally roll back.
    boolean rollback = true;
    try {
      String sql = "insert into security_privileges (resource_id,resource_cid,column_id,member_id,cid,privilege) values (?,?,?,?,?,?)";
      c = pool.checkOut(null);
      s = c.prepareStatement(sql);


      int batchSize = 0;

      // Holds column ids already queued with privilege 0. The set is local to this call, so with
      // split lists the check only spans one sub-list.
      final HashSet emptyColumnPrivs = new HashSet();

      for (final Iterator it=privilegeEntries.iterator(); it.hasNext();) {
        final PrivilegeEntry privilegeEntry = (PrivilegeEntry) it.next();

        // Only zero-privilege rows for a real column are deduplicated by column id. Rows with
        // colId -1 or a non-zero privilege are always inserted.
        if (privilegeEntry.priv==0 && privilegeEntry.colId!=-1) {
          if (emptyColumnPrivs.contains(privilegeEntry.colId)) continue;
          else emptyColumnPrivs.add(privilegeEntry.colId);
        }

        s.setInt(1, privilegeEntry.resId);
        s.setInt(2, privilegeEntry.resCid);
        s.setInt(3, privilegeEntry.colId);
        s.setInt(4, privilegeEntry.memberId);
        s.setInt(5, cid);
        s.setInt(6, privilegeEntry.priv);

        addBatch(s);
        batchSize++;
      }

      // If every entry was skipped there is nothing to execute, but the (empty) transaction is
      // still committed.
      if (batchSize > 0) {
        executeBatch(s);
      }

      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeConnection(c, rollback);
    }
  }

  @Override
  protected void updateSystemTables(Collection createdDatasources, Collection updatedDatasources, Collection deletedDatasources,
                                    Collection createdCatalogs,     Collection updatedCatalogs,     Collection deletedCatalogs,
                                    Collection createdSchemas,      Collection updatedSchemas,      Collection deletedSchemas,
                                    Collection createdTables,       Collection updatedTables,       Collection deletedTables,
                                    Collection createdProcedures,   Collection updatedProcedures,   Collection deletedProcedures,
                                    Collection createdOperations,   Collection updatedOperations,   Collection deletedOperations,
                                    Collection createdResources,    Collection updatedResources,    Collection deletedResources,
                                    Collection createdDomains,      Collection updatedDomains,      Collection deletedDomains,
                                    Collection createdRelationships,Collection updatedRelationships,Collection deletedRelationships,
                                    Collection createdUsers,        Collection updatedUsers,        Collection deletedUsers,
                                    Collection createdGroups,       Collection updatedGroups,       Collection deletedGroups, Map columnPrivilegesMap) {
    if (logger.isDebug()) logger.debug("updateSystemTables()");

    Connection c = null;
    boolean rollback = true;
    try {
      // All maintain calls share this one connection and the single commit below, so a failure in
      // any table leaves every table unchanged.
      c = pool.checkOut(null);

      maintainSystemDatasourcesTable   (c, createdDatasources,    updatedDatasources,     deletedDatasources);
      maintainSystemCatalogsTable      (c, createdCatalogs,       updatedCatalogs,        deletedCatalogs);
      maintainSystemSchemasTable       (c, createdSchemas,        updatedSchemas,         deletedSchemas);
      maintainSystemTablesTable        (c, createdTables,         updatedTables,          deletedTables,           columnPrivilegesMap);
      maintainSystemProceduresTable    (c, createdProcedures,     updatedProcedures,      deletedProcedures);
      maintainSystemOperationsTable    (c, createdOperations,     updatedOperations,      deletedOperations);
      maintainSystemResourcesTable     (c, createdResources,      updatedResources,       deletedResources);
      maintainSystemDomainTables       (c, createdDomains,        updatedDomains,         deletedDomains);
      maintainSystemUsersTable         (c, createdUsers,          updatedUsers,           deletedUsers);
      maintainSystemGroupsTable        (c, createdGroups,         updatedGroups,          deletedGroups);
      maintainSystemRelationshipsTable (c, createdRelationships,  updatedRelationships,   deletedRelationships);

      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      // A RepositoryException thrown by a maintain method is not caught above, but it still passes
      // through here with rollback true.
      closeConnection(c,rollback);
    }
  }



  protected void maintainSystemDatasourcesTable(Connection c, Collection createdDatasources, Collection updatedDatasources, Collection deletedDatasources) {
    PreparedStatement ps = null;
    Statement s = null;
    try {

      // Deletes run before inserts, so an id present in both collections ends up as the newly
      // inserted row.
      if (deletedDatasources.size()>0) {
        s = c.createStatement();

        // Ids are int values written straight into the SQL text, and all of them go into a single
        // IN list.
        final StringBuilder idList = new StringBuilder();
        for (final Iterator it=deletedDatasources.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();
          idList.append(mi.state.id);
          if (it.hasNext()) idList.append(',');
        }

        String sql = "delete from system_datasources where datasource_id in ("+idList+")";

        executeUpdate(s, sql);
      }

      if (createdDatasources.size()>0) {
        String sql = "insert into system_datasources (datasource_id,datasource_name,datasource_type,annotation," +
            "owner_id,cid, parent_path) values(?,?,?,?,?,?, ?)";
        ps = c.prepareStatement( sql );

        int batchSize = 0;

        for (final Iterator it=createdDatasources.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();
          // Its path is dereferenced below, so every created datasource must have a parent.
          MetadataImpl pi = mi.getParentInternal();

          ps.setInt(1, mi.state.id);
          ps.setString(2, mi.state.name);
          ps.setString(3, (String) mi.getAttributeInternal("type"));
          ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
          ps.setInt(5, mi.state.uid);
          ps.setInt(6, mi.state.cid);
          ps.setString(7, pi.getPathInternal().toString());

          addBatch(ps);

          batchSize++;
          // The batch is flushed every getBatchSize(1) rows; the remainder is flushed after the
          // loop.
          if (batchSize == getBatchSize(1)) {
            batchSize = 0;
            executeBatch(ps);
          }
        }
        if (batchSize>0) executeBatch(ps);
        // ps is reassigned to the update statement below, so the insert statement is closed here.
        // finally closes whichever statement is current.
        closeStatement(ps);
      }

      if (updatedDatasources.size()>0) {
        String sql = "update system_datasources set datasource_name=?,datasource_type=?,annotation=?,owner_id=?,cid=?," +
            "parent_path=? where datasource_id=?";
        ps = c.prepareStatement( sql );

        int batchSize = 0;

        for (final Iterator it=updatedDatasources.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();
          MetadataImpl pi = mi.getParentInternal();

          ps.setString(1, mi.state.name);
          ps.setString(2, (String) mi.getAttributeInternal("type"));
          ps.setString(3, getSystemTableAnnotation(mi.state.annotation));
          ps.setInt(4, mi.state.uid);
          ps.setInt(5, mi.state.cid);
          ps.setString(6, pi.getPathInternal().toString());
          ps.setInt(7, mi.state.id);

          addBatch(ps);

          batchSize++;
          if (batchSize == getBatchSize(1)) {
            batchSize = 0;
            executeBatch(ps);
          }
        }
        if (batchSize>0) executeBatch(ps);
      }
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeStatement(ps);
    }
  }

  protected void maintainSystemCatalogsTable(Connection c, Collection createdCatalogs, Collection updatedCatalogs, Collection deletedCatalogs) {
    PreparedStatement ps = null;
    Statement s = null;
    try {

      if (deletedCatalogs.size()>0) {
        s = c.createStatement();

        final StringBuilder idList = new StringBuilder();
        for (final Iterator it=deletedCatalogs.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();
          idList.append(mi.state.id);
          if (it.hasNext()) idList.append(',');
        }

        String sql = "delete from system_catalogs where catalog_id in ("+idList+")";

        executeUpdate(s, sql);
      }

      // Types and subtypes are paired by index. Slot i of ancestorIds and ancestorNames receives
      // the match for pair i.
      final int[] ancestorTypes = new int[] {8};
      final int[] ancestorSubtypes = new int[] {32100};

      final int[] ancestorIds = new int[ancestorTypes.length];
      final String[] ancestorNames = new String[ancestorTypes.length];

      if (createdCatalogs.size()>0) {
        String sql = "insert into system_catalogs (catalog_id,catalog_name,datasource_id,datasource_name,annotation," +
            "owner_id, cid) values(?,?,?,?,?,?,?)";
        ps = c.prepareStatement( sql );

        int batchSize = 0;

        for (final Iterator it=createdCatalogs.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();

          ps.setInt(1, mi.state.id);
          ps.setString(2, mi.state.name);

          // Both arrays are reset before each lookup, so a slot the lookup leaves unfilled reads
          // as 0 and null instead of the previous item's values.
          Arrays.fill(ancestorIds, 0);
          Arrays.fill(ancestorNames, null);
          mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);

          // An id of 0 means no matching ancestor was found, so both columns are written as SQL
          // NULL.
          if (ancestorIds[0]!=0) {
            ps.setInt(3, ancestorIds[0]);
            ps.setString(4, ancestorNames[0]);
          }
          else {
            ps.setNull(3, Types.INTEGER);
            ps.setNull(4, Types.VARCHAR);
          }

          ps.setString(5, getSystemTableAnnotation(mi.state.annotation));
          ps.setInt(6, mi.state.uid);
          ps.setInt(7, mi.state.cid);

          addBatch(ps);

          batchSize++;
          if (batchSize == getBatchSize(1)) {
            batchSize = 0;
            executeBatch(ps);
          }
        }
        if (batchSize>0) executeBatch(ps);
        closeStatement(ps);
      }

      if (updatedCatalogs.size()>0) {
        String sql = "update system_catalogs set catalog_name=?,datasource_id=?,datasource_name=?,annotation=?," +
            "owner_id=?,cid=? where catalog_id=?";
        ps = c.prepareStatement( sql );

        int batchSize = 0;

        for (final Iterator it=updatedCatalogs.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();

          ps.setString(1, mi.state.name);

          Arrays.fill(ancestorIds, 0);
          Arrays.fill(ancestorNames, null);
          mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);

          if (ancestorIds[0]!=0) {
            ps.setInt(2, ancestorIds[0]);
            ps.setString(3, ancestorNames[0]);
          }
          else {
            ps.setNull(2, Types.INTEGER);
            ps.setNull(3, Types.VARCHAR);
          }

          ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
          ps.setInt(5, mi.state.uid);
          ps.setInt(6, mi.state.cid);
          ps.setInt(7, mi.state.id);

          addBatch(ps);

          batchSize++;
          if (batchSize == getBatchSize(1)) {
            batchSize = 0;
            executeBatch(ps);
          }
        }
        if (batchSize>0) executeBatch(ps);
      }
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeStatement(ps);
    }
  }

  protected void maintainSystemSchemasTable(Connection c, Collection createdSchemas, Collection updatedSchemas, Collection deletedSchemas) {
    PreparedStatement ps = null;
    Statement s = null;
    try {

      if (deletedSchemas.size()>0) {
        s = c.createStatement();

        final StringBuilder idList = new StringBuilder();
        for (final Iterator it=deletedSchemas.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();
          idList.append(mi.state.id);
          if (it.hasNext()) idList.append(',');
        }

        String sql = "delete from system_schemas where schema_id in ("+idList+")";

        executeUpdate(s, sql);
      }

      // Slot 0 feeds catalog_id and catalog_name; slot 1 feeds datasource_id and datasource_name.
      final int[] ancestorTypes = new int[] {1, 8};
      final int[] ancestorSubtypes = new int[] {-101, 32100};

      final int[] ancestorIds = new int[ancestorTypes.length];
      final String[] ancestorNames = new String[ancestorTypes.length];

      if (createdSchemas.size()>0) {
        String sql = "insert into system_schemas (schema_id,schema_name,catalog_id,catalog_name,datasource_id," +
            " datasource_name,annotation,owner_id,cid) values(?,?,?,?,?,?,?,?,?)";
        ps = c.prepareStatement( sql );

        int batchSize = 0;

        for (final Iterator it=createdSchemas.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();

          ps.setInt(1, mi.state.id);
          ps.setString(2, mi.state.name);

          Arrays.fill(ancestorIds, 0);
          Arrays.fill(ancestorNames, null);
          mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);

          if (ancestorIds[0]!=0) {
            ps.setInt(3, ancestorIds[0]);
            ps.setString(4, ancestorNames[0]);
          }
          else {
            ps.setNull(3, Types.INTEGER);
            ps.setNull(4, Types.VARCHAR);
          }

          if (ancestorIds[1]!=0) {
            ps.setInt(5, ancestorIds[1]);
            ps.setString(6, ancestorNames[1]);
          }
          else {
            ps.setNull(5, Types.INTEGER);
            ps.setNull(6, Types.VARCHAR);
          }

          ps.setString(7, getSystemTableAnnotation(mi.state.annotation));
          ps.setInt(8, mi.state.uid);
          ps.setInt(9, mi.state.cid);

          addBatch(ps);

          batchSize++;
          if (batchSize == getBatchSize(1)) {
            batchSize = 0;
            executeBatch(ps);
          }
        }
        if (batchSize>0) executeBatch(ps);
        closeStatement(ps);
      }

      if (updatedSchemas.size()>0) {
        String sql = "update system_schemas set schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?," +
            "datasource_name=?,annotation=?,owner_id=?,cid=? where schema_id=?";
        ps = c.prepareStatement( sql );

        int batchSize = 0;

        for (final Iterator it=updatedSchemas.iterator(); it.hasNext();) {
          final MetadataImpl mi = (MetadataImpl) it.next();

          ps.setString(1, mi.state.name);

          Arrays.fill(ancestorIds, 0);
          Arrays.fill(ancestorNames, null);
          mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);

          if (ancestorIds[0]!=0) {
            ps.setInt(2, ancestorIds[0]);
            ps.setString(3, ancestorNames[0]);
          }
          else {
            ps.setNull(2, Types.INTEGER);
            ps.setNull(3, Types.VARCHAR);
          }

          if (ancestorIds[1]!=0) {
            ps.setInt(4, ancestorIds[1]);
            ps.setString(5, ancestorNames[1]);
          }
          else {
            ps.setNull(4, Types.INTEGER);
            ps.setNull(5, Types.VARCHAR);
          }

          ps.setString(6, getSystemTableAnnotation(mi.state.annotation));
          ps.setInt(7, mi.state.uid);
          ps.setInt(8, mi.state.cid);
          ps.setInt(9, mi.state.id);

          addBatch(ps);

          batchSize++;
          if (batchSize == getBatchSize(1)) {
            batchSize = 0;
            executeBatch(ps);
          }
        }
        if (batchSize>0) executeBatch(ps);
      }

    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeStatement(ps);
    }
  }


  /**
   * Splits the ids of the given meta data items into single ids and ranges of consecutive ids.
   * @param metadata the meta data items whose ids are split
   * @param inClause receives the single ids, for use by an SQL IN clause
   * @param between receives the ranges of consecutive ids, as first id mapped to last id
   */
  private void between(Collection<MetadataImpl> metadata, List<Integer> inClause, Map<Integer, Integer> between) {

    // must be an ordered set for the algorithm below to work
    Set<Integer> sorted = new TreeSet<Integer>();

    // The TreeSet sorts the ids and drops duplicates; empty metadata produces no output at all.
    for (MetadataImpl meta : metadata) {
      sorted.add(meta.state.id);
    }

    Iterator<Integer> it = sorted.iterator(); // ordered!

    outer:
    while (it.hasNext()) {

      // i is the first id of a candidate run.
      Integer i = it.next();

      if (!it.hasNext()) {
        inClause.add(i); // just 1 left, put it in IN clause
        break outer;
      }

      Integer previous = null;
      // count is the expected distance of the next id from i, so the ids i+1, i+2, ... continue
      // the run.
      int count = 1;

      inner:
      while (it.hasNext()) {
        Integer i2 = it.next();

        // Example: for {3,4,5,9,10}, 4 and 5 match 3+1 and 3+2, then 9 differs from 3+3. This
        // records 3→5 and puts 9 in the IN list; the next pass starts at 10, which is the last id
        // and also goes to the IN list.
        if(count++ + i == i2) { // IDs are consecutive, group into a BETWEEN clause
          previous = i2;
        }
        else { // not consecutive, the id that broke the run goes to the IN clause
          // previous is null when the very next id already broke the run, so i stands alone.
          if (previous != null) {
            between.put(i, previous);
          }
          else inClause.add(i);
          // The id that broke the run is never the start of a range; the outer loop resumes with
          // the id after it.
          inClause.add(i2);
          continue outer;
        }
      }

      // all remaining ids were consecutive
      between.put(i, previous);
    }
  }
}
