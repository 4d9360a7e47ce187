package com.telrator.server.repository.internal;
import com.telrator.common.Empty;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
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

/**
 * Base for JDBC repositories. Every query method checks a connection out of the pool, runs one
 * statement and closes the result set, statement and connection in finally, in that order, on both
 * success and failure. Pool and SQL errors are rethrown wrapped in RepositoryException.
 */
public abstract class JdbcRepository extends RepositoryImpl {

    private static final Logger logger = Logger.getLogger(JdbcRepository.class);

    /**
     * Read once when the class loads, so a config change needs a restart to take effect here.
     */
    public static final boolean showViewsAsTables = NewConfig.getBoolean("/server/jdbc/request/showViewsAsTables");

    /**
     * Keys for the per-operation batch sizes used by subclasses. The values 1 to 8 are all
     * distinct.
     */
    protected static final int METADATA_BATCH_SIZE_KEY = 1;
    protected static final int EVENT_ENTRY_BATCH_SIZE_KEY = 2;
    protected static final int TRANSACTION_LOG_BATCH_SIZE_KEY = 3;
    protected static final int PRIVILEGE_BATCH_SIZE_KEY = 4;
    protected static final int TIMER_LOG_BATCH_SIZE_KEY = 5;
    protected static final int GC_BATCH_SIZE_KEY = 6;
    protected static final int DEPENDENTS_BATCH_SIZE_KEY = 7;
    protected static final int INTROSPECTABLE_BATCH_SIZE_KEY = 8;

    /**
     * Upper bound on placeholders in one IN list; longer id lists are split into several
     * statements.
     */
    private static final int IN_CLAUSE_BATCH_SIZE = 1000;

    protected Pool<Connection>  pool;
    private Boolean             supportsBatchUpdates;

    private static ConfigValue  parallelizationThreshold;

    @Override
    public void init(){
        super.init();
        // The field is static, so every instance shares it and the last init call sets the value.
        parallelizationThreshold = ConfigValue.get("/server/config/metadata/batchParallelizationThreshold");
    }

    public Pool getPool(){
        return pool;
    }

    /**
     * A null pool is rejected here, so every method below can check out without a null test.
     */
    public void setPool(Pool pool){
        if (pool == null){
            throw new RepositoryException(2900001);
        }
        this.pool = pool;
    }

    @Override
    protected SequenceImpl fetchSequence(String name, int blockSize){

        if (logger.isDebug()){
           logger.debug("fetchSequence(name='" + name + "')");
        }

        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;

        try{
            // Read only, so the connection is closed with false.
            c = pool.checkOut(null);

            String sql = "select nextValue from metadata_sequences where name=?";
            s = c.prepareStatement(sql);
            s.setString(1, name);
            r =  executeQuery(s, sql);

            // No row means the sequence does not exist yet; null is returned and the caller must
            // create it.
            if (r.next()){
                long value = r.getLong(1);
                if (logger.isDebug()){
                    logger.debug("fetchSequence name='" + name + "', value=" + value);
                }
                return new SequenceImpl(name, value, blockSize, false);
            }
            else{
                if (logger.isDebug()){
                    logger.debug("fetchSequence name='" + name + "' not found");
                }
                return null;
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }
    }

    @Override
    protected void createSequence(String name, long nextValue){

        if (logger.isDebug()){
            logger.debug("createSequence(name='" + name + "', nextValue=" + nextValue + ")");
        }

        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        // Stays true until commit returns, so closeConnection receives true whenever the insert or
        // the commit threw.
        boolean r_ = true;

        try{
            c = pool.checkOut(null);

            String sql = "insert into metadata_sequences (name,nextValue)values (?,?)";
            s = c.prepareStatement(sql);
            s.setString(1, name);
            s.setLong(2, nextValue);
            executeUpdate(s, sql);
            c.commit();
            r_ = false;
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, r_);
        }
    }


    @Override
    protected void updateSequence(String name, long nextValue){
        if (logger.isDebug()){
            logger.debug("updateSequence(name='" + name + "',nextValue=" + nextValue + ")");
        }

        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        // Same flag rule as createSequence: it turns false only after a successful commit.
        boolean r_ = true;

        try{
            c = pool.checkOut(null);

            String sql = "update metadata_sequences set nextValue=? where name=?";
            s = c.prepareStatement(sql);
            s.setLong(1, nextValue);
            s.setString(2, name);
            executeUpdate(s, sql);
            c.commit();
            r_ = false;
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, r_);
        }
    }

    @Override
    protected int fetchLastCid(){
        if (logger.isDebug()){
            logger.debug("fetchLastCid()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try{
            c = pool.checkOut(null);
            s = c.createStatement();

            r =  executeQuery(s,"select max(cid) from metadata_commits");
            // max() always yields exactly one row, so next() is not checked. On an empty table the
            // value is SQL NULL and getInt returns 0.
            r.next();
            int cid = r.getInt(1);

            if (logger.isDebug()){
                logger.debug("fetchLastCid cid=" + cid);
            }

            return cid;
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }
    }

    @Override
    protected int fetchCidForGlobalCid(int serverId, int globalCid){
        if (logger.isDebug()){
            logger.debug("fetchCidForGlobalCid()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try{
            c = pool.checkOut(null);
            s = c.createStatement();

            // Both values are ints, so concatenating them cannot change the query's shape. Only
            // the first row is read, and with cid desc that is the highest matching cid.
            r =  executeQuery(s, "select cid from metadata_commits where globalcid = " + globalCid + " and serverid = " + serverId + " order by cid desc");
            // -1 is returned when no commit matches.
            int cid = -1;
            if (r.next()) {
                cid = r.getInt(1);
            }

            if (logger.isDebug()){
                logger.debug("fetchCidForGlobalCid cid=" + cid);
            }

            return cid;
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }
    }

    @Override
    protected int fetchVersion(){
        if (logger.isDebug()){
            logger.debug("fetchVersion()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try{
            c = pool.checkOut(null);
            s = c.createStatement();

            r =  executeQuery(s,"select version from metadata_version");
            // An empty metadata_version table reads as version 0.
            int version = 0;
            if (r.next()) {
                version = r.getInt(1);
            }

            if (logger.isDebug()){
                logger.debug("fetchVersion version=" + version);
            }

            return version;
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }
    }

    @Override
    protected void updateVersion(int version){

        if (logger.isDebug()){
            logger.debug("persistVersion(version=" + version + ")");
        }

        Connection c = null;
        Statement s = null;
        boolean r_ = true;

        try{
            c = pool.checkOut(null);
            s = c.createStatement();

            // No where clause, so every row is updated. If the table is empty, nothing changes and
            // no error is raised.
            executeUpdate(s, "update metadata_version set version=" + version);
            c.commit();
            r_ = false;
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            this.closeStatement(s);
            this.closeConnection(c, r_);
        }
    }

    /**
     * fetchResourceCids()
     * Returns a list of all the commit IDs (cids) for the specified resource.
     * If no commit IDs are found then return an empty list.
     *
     * @param  id        resource id
     * @return int[] array of cids
     */
    @Override
    protected int[] fetchResourceCids(int id){
        if (logger.isDebug()){
            logger.debug("fetchResourceCids(id=" + id + ")");
        }

        // Always set to an array, empty when the id has no rows; cids come back in ascending
        // order.
        int[] cids = null;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);

            String sql = "select cid from metadata where id=? order by cid";
            if (logger.isDebug()) logger.debug(sql);

            ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            r = executeQuery(ps, sql);

            ArrayList<Integer> cidList = new ArrayList<Integer>();
            while (r.next()){
                cidList.add(new Integer(r.getInt(1)));
            }

            // cast to int[]
            cids = new int[cidList.size()];
            for (int i = 0; i < cids.length; i++){
                cids[i] = cidList.get(i).intValue();
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            closeStatement(ps);
            this.closeConnection(c, false);
        }

        return cids;
    }


    @Override
    protected Map fetchResourceCids(List idList){

        if (logger.isDebug()){
            StringBuilder ids = new StringBuilder();
            for (Iterator it=idList.iterator(); it.hasNext();){
                Integer id = (Integer)it.next();
                ids.append(id.intValue());
                if (it.hasNext()){
                    ids.append(',');
                }
            }
            logger.debug("fetchResourceCids(ids={" + ids.toString() + "})");
        }

        Map cidsMap = new HashMap(idList.size());
        // An empty list returns at once, with no pool checkout and no statement that has an IN
        // list but no bound values.
        if (idList.size() == 0){
            return cidsMap;
        }

        // Walks the list in windows of IN_CLAUSE_BATCH_SIZE. For 2500 ids the windows are
        // [0,1000), [1000,2000) and [2000,2500). All batches fill the same map.
        for (int from = 0, to = Math.min(idList.size(), IN_CLAUSE_BATCH_SIZE); from < idList.size(); from = to, to = Math.min(idList.size(), from + IN_CLAUSE_BATCH_SIZE)){
            List sublist = idList.subList(from, to);
            fetchResourceCidsInBatch(cidsMap, sublist);
        }

        return cidsMap;
    }

    /**
     * Fills cidsMap with id to ascending int[] of cids for one batch. idList must be non-empty,
     * because the SQL always holds at least one placeholder. Grouping relies on the rows being
     * ordered by id, then cid.
     */
    void fetchResourceCidsInBatch(Map cidsMap, List idList){
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try
        {
            c = (Connection) this.pool.checkOut(null);

            StringBuilder sql = new StringBuilder();
            sql.append("select id,cid");
            sql.append(" from metadata");
            sql.append(" where id IN (?");
            for (int i = 1; i < idList.size(); i++){
                sql.append(", ?");
            }
            sql.append(") order by id, cid");

            if (logger.isDebug()) {
                logger.debug(sql.toString());
            }

            ps = c.prepareStatement(sql.toString());

            for (int i = 0; i < idList.size(); i++){
                ps.setInt(i + 1, ((Integer)idList.get(i)).intValue());
            }

            r = executeQuery(ps, sql.toString());

            ArrayList<Integer> cidList = new ArrayList<Integer>();
            // -1 means no row has been read yet.
            int prevId = -1;
            while (r.next()){
                int id = r.getInt(1);
                // The id changed, so the cids gathered so far belong to prevId and are stored
                // before starting the next group.
                if (prevId != -1 && prevId != id){
                    int[] cids = new int[cidList.size()];
                    for (int i = 0; i < cids.length; i++){
                        cids[i] = cidList.get(i);
                    }
                    cidsMap.put(new Integer(prevId), cids);
                    cidList.clear();
                }

                cidList.add(new Integer(r.getInt(2)));
                prevId = id;
            }
            // The last group is never followed by an id change, so it is stored here. The test
            // skips this when the query returned no rows.
            if (prevId != -1){
            	int[] cids = new int[cidList.size()];
	            for (int i = 0; i < cids.length; i++){
	                cids[i] = cidList.get(i);
	            }
                cidsMap.put(new Integer(prevId), cids);
            }
            // Ids with no rows get the shared empty array, so every requested id has a non-null
            // entry.
            for (int i = 0; i < idList.size(); i++){
                Integer id = (Integer)idList.get(i);
                int[] cids = (int[])cidsMap.get(id);
                if (cids == null){
                    cidsMap.put(id, Empty.INT_ARRAY);
                }
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally
        {
            closeResultSet(r);
            closeStatement(ps);
            closeConnection(c, false);
        }
    }

    @Override
    protected int[] fetchMemberCids(int id){
        if (logger.isDebug()){
            logger.debug("fetchMemberCids(id=" + id + ")");
        }

        int[] cids = null;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);

            String sql = "select cid from security_members where id=? order by cid";
            if (logger.isDebug()) logger.debug(sql);

            ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            r = executeQuery(ps, sql);

            ArrayList<Integer> cidList = new ArrayList<Integer>(10);
            while (r.next()){
                cidList.add(new Integer(r.getInt(1)));
            }

            // cast to int[]
            cids = new int[cidList.size()];
            for (int i = 0; i < cids.length; i++){
                cids[i] = cidList.get(i).intValue();
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            closeStatement(ps);
            this.closeConnection(c, false);
        }

        return cids;
    }

    @Override
    protected Map fetchMemberCids(List idList){

        if (logger.isDebug()){
            StringBuilder ids = new StringBuilder();
            for (Iterator it=idList.iterator(); it.hasNext();){
                Integer id = (Integer)it.next();
                ids.append(id.intValue());
                if (it.hasNext()){
                    ids.append(',');
                }
            }
            logger.debug("fetchMemberCids(ids={" + ids.toString() + "})");
        }

        // Unlike fetchResourceCids, all ids go into one statement as an OR chain with no batching.
        // Grouping and empty-entry filling follow fetchResourceCidsInBatch.
        Map cidsMap = new HashMap(idList.size());
        int[] cids = null;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);

            StringBuilder sql = new StringBuilder();
            sql.append("select id,cid from security_members");
            sql.append(" where id=?");
            for (int i = 1; i < idList.size(); i++){
                sql.append(" or id=?");
            }
            sql.append(" order by id, cid");

            if (logger.isDebug()) {
                logger.debug(sql.toString());
            }

            ps = c.prepareStatement(sql.toString());

            for (int i = 0; i < idList.size(); i++){
                ps.setInt(i + 1, ((Integer)idList.get(i)).intValue());
            }

            r = executeQuery(ps, sql.toString());

            ArrayList<Integer> cidList = new ArrayList<Integer>();
            int prevId = -1;
            while (r.next()){
                int id = r.getInt(1);
                if (prevId != -1 && prevId != id){
                    cids = new int[cidList.size()];
                    for (int i = 0; i < cids.length; i++){
                        cids[i] = cidList.get(i);
                    }
                    cidsMap.put(new Integer(prevId), cids);
                    cidList.clear();
                }

                cidList.add(new Integer(r.getInt(2)));
                prevId = id;
            }
            if (prevId != -1){
                cids = new int[cidList.size()];
                for (int i = 0; i < cids.length; i++){
                    cids[i] = cidList.get(i);
                }
                cidsMap.put(new Integer(prevId), cids);
            }
            // Requested ids without rows map to Empty.INT_ARRAY, never to null.
            for (int i = 0; i < idList.size(); i++){
                Integer id=(Integer)idList.get(i);
                cids=(int[])cidsMap.get(id);
                if (cids == null){
                    cidsMap.put(id, Empty.INT_ARRAY);
                }
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            closeStatement(ps);
            this.closeConnection(c, false);
        }

        return cidsMap;
    }

    /**
     * fetchMemberCids()
     * Returns a list of all the commit IDs (cids) for the specified member.
     * If no commit IDs are found then return an empty list.
     *
     * @param  domainId  domain id
     * @param  name      member name
     * @param  subtype   member subtype
     * @return int[] array of cids
     */
    @Override
    protected int[] fetchMemberCids(int domainId, String name, short subtype){
        if (logger.isDebug()){
            logger.debug("fetchMemberCids(domainId=" + domainId + ", name=" +
                          name + ", subtype=" + subtype + ")");
        }

        String sql = "select cid from security_members where domain_id = ? and name = ? and type = ? order by cid";

        int[] cids = null;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);

            ps = c.prepareStatement(sql);

            if (logger.isDebug()) logger.debug(sql);

            // The bind order must match the placeholder order in sql: domain_id, then name, then
            // type.
            int index = 1;
            ps.setInt(index++, domainId);
            ps.setString(index++, name);
            ps.setShort(index++, subtype);

            r = executeQuery(ps, sql);

            ArrayList<Integer> cidList = new ArrayList<Integer>(10);
            while (r.next()){
                cidList.add(new Integer(r.getInt(1)));
            }

            // cast to int[]
            cids = new int[cidList.size()];
            for (int i = 0; i < cids.length; i++){
                cids[i] = cidList.get(i).intValue();
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            closeStatement(ps);
            this.closeConnection(c, false);
        }

        return cids;
    }

    /**
     * This method gets all procedures by querying the metadata.
     *
     * @param referenceCid
     */
    @Override
    public int[] fetchProcedures(int referenceCid){
        if (logger.isDebug()){
            logger.debug("fetchProcedures(referenceCid=" + referenceCid + ")");
        }

        int[] ids = null;
        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);
            s = c.createStatement();

            // referenceCid is an int, so concatenation only inserts a number. Rows up to that cid
            // are read in id, cid order.
            String sql = "select id,cid,deleted from metadata where type = 3 and cid <= " + referenceCid + " order by id,cid";
            if (logger.isDebug()) logger.debug(sql);

            r =  executeQuery(s,sql);

            // find only the latest cid for each id
            HashSet<Integer> idSet = new HashSet<Integer>();
            // Rows for one id arrive in cid order, so the last row read decides the result. A
            // later delete removes the id, and a later non-deleted row adds it back. For the rows
            // cid 5 live, cid 7 deleted, the id is left out.
            while (r.next()){
                Integer id = new Integer(r.getInt(1));
                if (r.getBoolean(3)){
                    // if this id is deleted, remove it from the list
                    idSet.remove(id);
                }
                else{
                    idSet.add(id);
                }
            }
            r.next();

            // sort the ids
            ids = new int[idSet.size()];
            Iterator<Integer> iter = idSet.iterator();
            for(int i=0; iter.hasNext(); i++){
                ids[i]=iter.next();
            }
            Arrays.sort(ids);
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }

        return ids;
    }

    /**
     * This method gets all procedures by querying the metadata.
     *
     * @param referenceCid
     */
    @Override
    public int[] fetchProcedures(int referenceCid, int subtype){
        if (logger.isDebug()){
            logger.debug("fetchProcedures(referenceCid=" + referenceCid + ")");
        }

        int[] ids = null;
        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);
            s = c.createStatement();

            // Same as fetchProcedures, with an added subtype filter.
            String sql = "select id,cid,deleted from metadata where type = 3 and subtype = " + subtype + " and cid <= " + referenceCid + " order by id,cid";
            if (logger.isDebug()) logger.debug(sql);

            r =  executeQuery(s,sql);

            // find only the latest cid for each id
            HashSet<Integer> idSet = new HashSet<Integer>();
            // The last row per id decides, as in fetchProcedures.
            while (r.next()){
                Integer id = new Integer(r.getInt(1));
                if (r.getBoolean(3)){
                    // if this id is deleted, remove it from the list
                    idSet.remove(id);
                }
                else{
                    idSet.add(id);
                }
            }
            r.next();

            // sort the ids
            ids = new int[idSet.size()];
            Iterator<Integer> iter = idSet.iterator();
            for(int i=0; iter.hasNext(); i++){
                ids[i]=iter.next();
            }
            Arrays.sort(ids);
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }

        return ids;
    }

    /**
     * This method gets all hooks by querying the metadata, ordered by their position.
     *
     * @param referenceCid
     */
    @Override
    public int[] fetchHooks(int referenceCid){
        if (logger.isDebug()){
            logger.debug("fetchHooks(referenceCid=" + referenceCid + ")");
        }

        int[] ids = null;
        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try{
            c = (Connection) this.pool.checkOut(null);
            s = c.createStatement();

            // select the hook ids
            String sql = "select distinct m1.id,m1.cid,m1.deleted,m1.position,m1.name from metadata m1, metadata m2" +
                         " where m1.type = 3" +
                         " and m1.id = m2.id" +
                         " and m1.cid <= " + referenceCid +
                         " and m2.position > 0" +
                         " order by id,cid";
            if (logger.isDebug()) logger.debug(sql);

            r =  executeQuery(s,sql);

            // find the latest cid for each id and filter out deleted ones
            HashMap<Integer,HookId> idMap = new HashMap<Integer,HookId>();
            // Rows come in id, cid order, so the latest revision up to referenceCid decides. A
            // deleted revision or one with position <= 0 drops the id. Otherwise the id's entry is
            // replaced with that revision's position.
            while (r.next()){
                Integer id = new Integer(r.getInt(1));
                // if deleted or if position <= 0, remove it from the list
                if (r.getBoolean(3) || r.getInt(4) <= 0){
                    idMap.remove(id);
                }
                else{
                    HookId hookId = new HookId(r.getInt(1),r.getInt(4));
                    idMap.put(id,hookId);
                }
            }
            r.next();

            // sort the ids based on their position
            HookId[] hookIds = new HookId[idMap.size()];
            Iterator<HookId> iter = idMap.values().iterator();
            for(int i=0; iter.hasNext(); i++){
                hookIds[i]=iter.next();
            }
            // Sorts by position, with ties broken by id; see HookId.compareTo.
            Arrays.sort(hookIds);

            // finally, populate ids array
            ids = new int[hookIds.length];
            for(int i=0; i < hookIds.length; i++){
                ids[i]=hookIds[i].getId();
            }
        }
        catch (PoolException e){
            throw new RepositoryException(e);
        }
        catch (SQLException e){
            throw new RepositoryException(e);
        }
        finally{
            closeResultSet(r);
            this.closeStatement(s);
            this.closeConnection(c, false);
        }

        return ids;
    }

    /**
     * Pairs a hook id with its position for sorting. compareTo orders by position, then id, and
     * returns 0 only when both fields match, which agrees with equals.
     */
    class HookId implements Comparable{
        private int id;
        private int position;

        public HookId(int id, int position){
            this.id = id;
            this.position = position;
        }

        public int getId(){
            return id;
        }

        public int getPosition(){
            return position;
        }

        @Override
        public int compareTo(Object obj){
            HookId other=(HookId)obj;
            if (this.position < other.position){
                return -1;
            }
            else if (this.position == other.position){
                if (this.id < other.id){
                    return -1;
                }
                else if (this.id == other.id){
                    return 0;
                }
                else{
                    return 1;
                }
            }
            else{
                return 1;
            }
        }

        @Override
        public boolean equals(Object obj){
            if (!(obj instanceof HookId)){
                return false;
            }
            HookId other=(HookId)obj;
            return (this.id == other.id && this.position == other.position);
        }

        @Override
        public int hashCode(){
            // Equal objects have equal id and position, so their sums match. Unequal ones may
            // collide, for example (1,2) and (2,1).
            return id+position;
        }
    }

    /**
     * null means not yet checked. The check runs at most once per instance inside the lock, and
     * its result is then reused.
     */
    public boolean isSupportsBatchUpdates(){
        if (supportsBatchUpdates == null){
            synchronized(this){
                if (supportsBatchUpdates == null){
                    supportsBatchUpdates = this.checkSupportsBatchUpdates();
                }
            }
        }
        return supportsBatchUpdates;
    }

    /**
     * Before init has run the value is null, and Integer.MAX_VALUE is returned so that no int
     * count exceeds it.
     */
    public int getParallelizationThreshold(){
        if (parallelizationThreshold == null){
            return Integer.MAX_VALUE;
        }
        else{
            return parallelizationThreshold.getInteger();
        }
    }
}
