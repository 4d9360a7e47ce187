package com.telrator.server.repository.internal;
import com.telrator.common.Intern;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.SystemTable;
import com.telrator.server.repository.UpdateInfo;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeTable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Base for repositories reached over JDBC through the connection pool below; every method here
 * borrows a pooled connection and hands it back in a finally block.
 */
public abstract class JdbcRepository extends RepositoryImpl {
    private static final Logger logger = Logger.getLogger(JdbcRepository.class);

    protected Pool<Connection> pool;

    //--------------------------------
    // INNER Classes
    //--------------------------------

    protected static class ParallelOperation<V> {
        /**
         * Number of chunks a large request is split into before the chunks run concurrently.
         */
        static final int DEGREE = 4;

        /**
         * One pool shared by every ParallelOperation instance.
         */
        private static ThreadPool threadPool = new ThreadPool("Repository-ParallelOperation-Min", -1, 1);

        private List<FutureTask<Collection<V>>> tasks;

        public ParallelOperation() {
            tasks = new ArrayList();
        }

        public void addWork(Callable<Collection<V>> callable) {
            tasks.add(new FutureTask(callable));
        }

        /**
         * Submits every task first and only then waits on them in order, so results keep task
         * order. A failure does not stop collection from the remaining tasks. Each failure is
         * logged, and only the first is rethrown, wrapped as it came from get(), usually an
         * ExecutionException.
         */
        public Collection<V> execute() {

            for (FutureTask<Collection<V>> task: tasks) {
                threadPool.runJob(task);
            }

            Collection<V> result = new ArrayList();
            Throwable error = null;
            for (FutureTask<Collection<V>> task: tasks) {
                try {
                    result.addAll(task.get());
                } catch (Throwable t) {
                    logger.log(t);
                    if (error == null) {
                        error = t;
                    }
                }
            }

            if (error != null) {
                throw new RepositoryException(error);
            }

            return result;
        }
    }

    /**
     * One privilege row; colId -1 marks a resource-level grant rather than a column grant.
     */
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




    //--------------------------------
    // PRIVILEGES
    //--------------------------------

    @Override
    protected Collection<PrivilegeTable> fetchResourcePrivilegeTables(List idCidsList, int referenceCid) {

        final int batchSize = getBatchSize(4);
        int parallelizationThreshold = getParallelizationThreshold();
        // For example, 10 pairs with a batch size of 4 gives ceil(2.5) = 3 batches. An empty list
        // gives 0 batches, not 1.
        int numBatches = (int) Math.ceil((double)idCidsList.size() / (double) batchSize);

        if (numBatches == 1) {
            // If one batch, call the internal method directly
            return fetchResourcePrivilegeTablesInternal(idCidsList, referenceCid);
        }
        else if (numBatches <= parallelizationThreshold) {
            // If within parallelization threshold, call the batching method
            return fetchResourcePrivilegeTablesBatched(idCidsList, referenceCid);
        }
        else {
            ParallelOperation<PrivilegeTable> parallelOperation = new ParallelOperation();
            // Splits the list into about DEGREE chunks, and each chunk is batched again inside its
            // own task. For example, 100 pairs and a batch size of 4 give (104) / 4 = 26, so
            // chunks start at 0, 26, 52 and 78.
            final int parallelBatchSize = (idCidsList.size() + batchSize) / ParallelOperation.DEGREE;
            // The bound i <= size can produce an empty final sublist; empty lists return an empty
            // result further down.
            for (int i = 0; i <= idCidsList.size(); i = i + parallelBatchSize) {
                final List subList = idCidsList.subList(i, Math.min(i + parallelBatchSize, idCidsList.size()));
                parallelOperation.addWork(new Callable<Collection<PrivilegeTable>>() {
                    @Override
                    public Collection<PrivilegeTable> call()
                    throws Exception {
                        return fetchResourcePrivilegeTablesBatched(subList, referenceCid);
                    }
                });
            }
            return parallelOperation.execute();
        }
    }

    protected Collection fetchResourcePrivilegeTablesBatched(List idCidsList, int referenceCid) {
        final int batchSize = getBatchSize(1);

        List<PrivilegeTable> states = new ArrayList<PrivilegeTable>(idCidsList.size());

        // Walks the list in batchSize chunks and issues one query per chunk; a trailing empty
        // chunk adds nothing.
        for (int i = 0; i <= idCidsList.size(); i = i + batchSize) {
            List subList = idCidsList.subList(i, Math.min(i + batchSize, idCidsList.size()));
            states.addAll(fetchResourcePrivilegeTablesInternal(subList, referenceCid));
        }
        return states;
    }

    /**
     * Rows gathered for one (resource id, resource cid) pair before they become a PrivilegeTable.
     */
    class PrivInfo {
        List<PrivRow> rows = new ArrayList<PrivRow>();
        IdCidPair resIdCid;
        int lowReferenceCid;
    }

    /**
     * Returns one PrivilegeTable per requested pair that has at least one privilege row. Pairs
     * with no rows are absent. Duplicate pairs collapse into one entry.
     */
    protected Collection<PrivilegeTable> fetchResourcePrivilegeTablesInternal(List idCidsList, int referenceCid) {
        // An empty id's list results in zero security privileges returned
        if (idCidsList.size() == 0) { return Collections.EMPTY_LIST; }

        Map<IdCidPair,PrivilegeTable> results = new HashMap<IdCidPair, PrivilegeTable>();
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;
        try {
            c = (Connection) pool.checkOut(null);

            // selects the latest privilege rows at or below the reference cid for the given resources
            StringBuilder sql = new StringBuilder();

            // Columns 5 and 6 form the map key, and column 1 becomes lowReferenceCid.
            sql.append("select s.cid,s.column_id,s.member_id,s.privilege,s.resource_id,s.resource_cid");
            sql.append(" from security_privileges s inner join ");
            sql.append("( select resource_id, resource_cid, max(cid) as cid from security_privileges ");
            sql.append("where cid <=? and (");
            sql.append(" (resource_id=? and resource_cid=?)");
            // Emits one condition per pair, so the statement has 1 + 2n bind markers. The binding
            // loop below must fill them in the same order.
            for (int i = 1; i < idCidsList.size(); ++i) {
                sql.append(" or (resource_id=? and resource_cid=?)");
            }
            sql.append(") group by resource_id, resource_cid) p ");
            sql.append("on s.cid=p.cid and s.resource_id=p.resource_id and s.resource_cid=p.resource_cid ");

            String query = sql.toString();
            ps = c.prepareStatement(query);
            int index = 1;
            // The first marker is the reference cid; after it come (id, cid) for each pair in list
            // order.
            ps.setInt(index++, referenceCid);
            for (Iterator it = idCidsList.iterator(); it.hasNext();) {
                IdCidPair idCid = (IdCidPair) it.next();
                ps.setInt(index++, idCid.id);
                ps.setInt(index++, idCid.cid);
            }

            r = executeQuery(ps, query);

            // Create the map of PrivRow obj to be processed

            int numResPrivs = 0;
            int numColumnPrivs = 0;
            Map<IdCidPair, PrivInfo> infoMap = new HashMap();
            while (r.next()) {
                IdCidPair idCid = new IdCidPair(r.getInt(5),r.getInt(6));
                PrivInfo info = infoMap.get(idCid);
                if (info == null) {
                    info = new PrivInfo();
                    infoMap.put(idCid, info);
                }
                // All rows of one pair are joined on that pair's max cid, so overwriting these
                // fields on every row keeps the same values.
                info.resIdCid = idCid;
                info.lowReferenceCid = r.getInt(1);
                int columnId = r.getInt(2);
                int memberId = r.getInt(3);
                int priv = r.getInt(4);

                info.rows.add(new PrivRow(idCid.id, columnId, memberId, priv));

            }
            r.close();

            // Create the PrivilegeTable objs for each IdCidPair

            for (Map.Entry<IdCidPair, JdbcRepository.PrivInfo> entry: infoMap.entrySet()) {
                numResPrivs = 0;
                numColumnPrivs = 0;

                PrivInfo info = entry.getValue();
                for (PrivRow row: info.rows) {
                    if (row.colId == -1) {
                        numResPrivs++;
                    } else {
                        numColumnPrivs++;
                    }
                }
                // resPrivs holds (userId, priv) pairs and colPrivs holds (colId, userId, priv)
                // triples. For example, 2 resource rows and 1 column row give lengths 4 and 3.
                int[] resPrivs = new int[numResPrivs*2];
                int[] colPrivs = null;
                // colPrivs stays null when the resource has no column-level rows.
                if (numColumnPrivs > 0) {
                    colPrivs = new int[numColumnPrivs*3];
                }

                int tp = 0;
                int cp = 0;
                for (int i = 0; i < info.rows.size(); i++) {
                    PrivRow row = info.rows.get(i);
                    if (row.colId==-1) {
                        resPrivs[tp] = row.userId;
                        resPrivs[tp+1] = row.priv;
                        tp += 2;
                    } else {
                        colPrivs[cp] = row.colId;
                        colPrivs[cp+1] = row.userId;
                        colPrivs[cp+2] = row.priv;
                        cp += 3;
                    }
                 }

                 IdCidPair idCid = entry.getKey();
                 results.put(idCid, new PrivilegeTable(idCid.id, idCid.cid, resPrivs, colPrivs, info.lowReferenceCid, referenceCid));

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
        return results.values();
    }

    /**
     * Fills a fresh map with the requested ids and their ancestors below the root. Deleted rows
     * and rows the caller may not see are left out.
     */
    @Override
    public Map<Integer, UpdateInfo> fetchUpdateMap(List<Integer> ids, int referenceCid) {
        AuthorizationManager am = (AuthorizationManager) AuthorizationManager.Provider.getInstance(new Object[0]);
        Map<Integer, UpdateInfo> updateMap = new HashMap<Integer, UpdateInfo>();
        fetchUpdateMapBatched(ids, referenceCid, updateMap);
        return updateMap;
    }

    /**
     * Fetches the update info for the given ids batch by batch, then recursively for their
     * parents not yet in the map, until the root folder is reached.
     *
     */
    public void fetchUpdateMapBatched(List<Integer> ids, int referenceCid, Map<Integer, UpdateInfo> updateMap) {
        final int batchSize = getBatchSize(1000);
        // The shared map means an ancestor already fetched is not queried again. Each batch
        // recurses on the parents it uncovered before the next batch starts.
        for (int i = 0; i <= ids.size(); i = i + batchSize) {
            List subList = ids.subList(i, Math.min(i + batchSize, ids.size()));
            List parentIds = fetchUpdateMapInternal(subList, referenceCid, updateMap);
            // Process those parent ids recursively in batches.
            if (parentIds.size() > 0) {
                fetchUpdateMapBatched(parentIds, referenceCid, updateMap);
            }
        }
    }

    /**
     * Adds the latest visible, non-deleted row at or below referenceCid for each id to updateMap.
     * Returns parent ids still to be fetched.
     */
    protected List<Integer> fetchUpdateMapInternal(List<Integer> ids, int referenceCid, Map<Integer, UpdateInfo> updateMap) {
        // An empty id's list results is essentially a noop
        if (ids.size() == 0) { return Collections.EMPTY_LIST; }

        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;
        List<Integer> parentIds = new ArrayList();
        try {
            c = (Connection) pool.checkOut(null);

            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("select m1.id,m1.pid,m1.type,m1.name,m1.cid,m1.deleted from metadata m1 inner join ");
            // The first marker is referenceCid, followed by one marker per id, so there are 1 + n
            // markers.
            sqlBuilder.append("(select id, max(cid) as cid from metadata where cid <= ? and id in (?");
            for (int i = 1; i < ids.size(); i++) {
                sqlBuilder.append(",?");
            }
            sqlBuilder.append(") group by id) m2 ");
            sqlBuilder.append("on m1.id=m2.id and m1.cid=m2.cid");

            // unless the user may read or modify all resources, only rows with a granted privilege
            sqlBuilder.append(" where %HAS_READ_OR_MOD_ALL_RESOURCES% or exists (");
            // The %...% tokens are not bind markers. They must be substituted before
            // prepareStatement, or the SQL is invalid.
            sqlBuilder.append("select 1 from security_privileges p where p.resource_id = m1.id and p.resource_cid = m1.cid AND p.member_id IN (%MEMBER_IDS%) and p.privilege > 0)");

            String sql = sqlBuilder.toString();

            sql = expandSystemTableVariables(referenceCid, sql);

            ps = c.prepareStatement(sql);
            int idx = 1;
            ps.setInt(idx++, referenceCid);
            ps.setInt(idx++, ids.get(0));
            for (int i = 1; i < ids.size(); i++) {
                ps.setInt(idx++, ids.get(i));
            }

            r = executeQuery(ps, sql);

            while (r.next()) {
                // Deleted rows are neither stored nor followed to their parent.
                if (r.getBoolean(6)) {
                    // deleted, skip
                    continue;
                }
                int id = r.getInt(1);
                int pid = r.getInt(2);

                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.id = r.getInt(1);
                updateInfo.pid = r.getInt(2);
                updateInfo.type = r.getShort(3);
                updateInfo.name = Intern.intern(r.getString(4));
                updateInfo.cid = r.getInt(5);
                updateMap.put(id, updateInfo);

                // Parent id 1 ends the climb, and parents already in the map are not queued again.
                if (pid != 1 && !updateMap.containsKey(pid)) {
                    parentIds.add(pid);
                }
            }

            closeResultSet(r);
            closeStatement(ps);
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(ps);
            closeConnection(c, false);
        }
        return parentIds;
    }

    private String expandSystemTableVariables(int referenceCid, String sql) {
        RepositoryManager rm = (RepositoryManager) RepositoryManager.Provider.getInstance(new Object[0]);
        RepositoryConnection repoConn = rm.getReadOnlyConnection(referenceCid);
        try {
            sql = SystemTable.expandSQL(repoConn, sql);
        } finally {
            // The read-only connection is closed even when expansion throws, unless it is already
            // closed.
            if (!repoConn.isClosed()) {
                repoConn.close(false);
            }
        }
        return sql;
    }
    //----
    ConfigValue athnLockoutThreshold = ConfigValue.get("/server/config/security/authentication/AthnFailureLimit");


    // users that are never locked out by signon failures
    private boolean nonlockingUser(int uid){
        // Signon failures for these ids are never recorded, never cleared and never lock the
        // account.
        return -1973 == uid || -1974 == uid || -1975 == uid || -1978 == uid || -1 == uid || -1977 == uid;
    }

    @Override
    public boolean isUserImplicitlyLocked(int uid){
        if (nonlockingUser(uid)) {
            return false;
        }

        // Locked once the failure count reaches the threshold. With a threshold of 3, the third
        // failure locks the user.
        return (getSignonFailureCount( null, uid) >= athnLockoutThreshold.getInt());
    }

    // counts the failures since the user's last successful signon and last reset
    public int getSignonFailureCount(Connection c, int uid){

            // A caller-supplied connection is used as is and left open, so the count sees that
            // caller's own uncommitted or just-committed work. Only a connection borrowed here is
            // returned here.
            Connection c2 = null;
            Statement s = null;
            ResultSet r = null;
            try {
                c2 = (c == null) ? (Connection) pool.checkOut(null) : c;
                s = c2.createStatement();

                // Counts only failures newer than both the last success and the last reset. The
                // left join makes a user with no failures count 0, and an unknown user yields no
                // row, which also returns 0.
                r = executeQuery(s,
                        "select count(saf.user_id) fail_count from system_users su " +
                        "left outer join         system_access_fail saf on ( " +
                        "                su.user_id = saf.user_id and " +
                        "                saf.athn_fail_timestamp > su.access_timestamp and" +
                        "                saf.athn_fail_timestamp > su.reset_timestamp)" +
                        " where su.user_id = "+ uid +
                        " group by su.user_id");

                if (!r.next()) return 0;

                return r.getInt(1);
            } catch (PoolException e) {
                throw new RepositoryException(e);
            } catch (SQLException e) {
                throw new RepositoryException(e);
            } finally {
                closeResultSet(r);
                closeStatement(s);
                if (c== null) closeConnection(c2, false);
            }
    }

    @Override
         public boolean registerAthnSucceeded(int uid, long timestamp, boolean testForFailures){
        return registerAccess( uid,timestamp , "S", testForFailures);
    }

    @Override
     public void registerAthnReset(int uid, long timestamp){
        registerAccess( uid, timestamp, "R", false);
    }


    /**
     * Returns true when the user had failures before this call. Any type other than "R" or "S"
     * returns false and writes nothing.
     */
    private boolean registerAccess(int uid, long timestamp, String type, boolean testForFailures) {
         // only resets and successful signons are recorded
         if (!"R".equals(type) && !"S".equals(type)) return false;

         Connection c = null;
         PreparedStatement ps = null;
         boolean rollback = true;
         try {
             c = (Connection) pool.checkOut(null);

             // The count must be read before the timestamp update and the delete below, since both
             // of them hide these failures.
             int prevFailureCount = testForFailures !=false ? getSignonFailureCount(c, uid) : 0;

             // For both types, the row changes only when the stored access_timestamp is earlier
             // than the new timestamp.
             String sql =
                 "update system_users set " +
                 ( "R".equals(type) ? "reset_timestamp" : "access_timestamp" )
                 + " = ? where user_id = ? and access_timestamp < ?";
             ps = c.prepareStatement(sql);
             ps.setLong(1, timestamp);
             ps.setInt(2, uid);
             ps.setLong(3, timestamp);
             executeUpdate(ps, sql);
             closeStatement(ps);


             if (!nonlockingUser(uid)) {
                 // delete all failure records up to this timestamp
                 sql = "delete from system_access_fail where user_id = ? and athn_fail_timestamp <= ?";
                 ps = c.prepareStatement(sql);
                 ps.setInt(1, uid);
                 ps.setLong(2, timestamp);
                 executeUpdate(ps, sql);
             }

             // rollback stays true on any exception, so closeConnection discards the partial
             // update and delete.
             c.commit();
             rollback = false;

             return prevFailureCount > 0;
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
        public boolean registerAthFailure(int uid, long timestamp) {

        // Failures for non-locking users are not recorded.
        if (nonlockingUser(uid))
        {
         return false;
        }

        Connection c = null;
        PreparedStatement ps = null;
        boolean rollback = true;
        try {
            c = (Connection) pool.checkOut(null);
            String sql =   "insert into system_access_fail(user_id, athn_fail_timestamp) values (?,?)";
            ps = c.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setLong(2, timestamp);
            executeUpdate(ps, sql);

            // The insert is committed first; the count then runs on the same connection and
            // includes this failure.
            c.commit();
            rollback = false;

            // True when this failure brings the user to or past the lockout threshold.
            return getSignonFailureCount(c, uid) >= athnLockoutThreshold.getInt();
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
    public ArrayList<Repository.SystemAccessRecord> fetchAccessRecords(long timestamp) {
        ArrayList<Repository.SystemAccessRecord> result = new ArrayList<Repository.SystemAccessRecord>();

       Connection c = null;
       Statement s = null;
       ResultSet r = null;
       try {
           c = (c == null) ? (Connection) pool.checkOut(null) : c;
           s = c.createStatement();

           // Merges three record kinds tagged 'R' (reset), 'S' (success) and 'F' (failure). Reset
           // and success rows cover only users whose access_timestamp is above 0. Only failure
           // rows are limited to times strictly before the given timestamp.
           r = executeQuery(s,
                   "select sd.domain_name, su.user_name, su.reset_timestamp, 'R' \n"+
                   "from system_users su  \n"+
                   "      inner join system_domains sd on (su.domain_id = sd.domain_id)\n"+
                   "where su.access_timestamp > 0\n" +
                   "union all\n"+
                   "select sd.domain_name, su.user_name, su.access_timestamp,'S' \n"+
                   "from system_users su  \n"+
                   "      inner join system_domains sd on (su.domain_id = sd.domain_id)\n"+
                   "where su.access_timestamp > 0\n" +
                   "union all\n"+
                   "select sd.domain_name, su.user_name, saf.athn_fail_timestamp, 'F'\n"+
                   "from system_access_fail saf\n"+
                   "          inner join system_users su on (saf.user_id = su.user_id)\n"+
                   "          inner join system_domains sd on (su.domain_id = sd.domain_id)\n"+
                   "where saf.athn_fail_timestamp < "+Long.toString( timestamp));

           while ( r.next() ) {
               result.add( new Repository.SystemAccessRecord( r.getString(1), r.getString(2),
                                                   Long.valueOf(r.getLong(3)), r.getString(4) )  );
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
       return result;

    }


}
