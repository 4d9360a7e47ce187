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
import com.telrator.common.Intern;
import com.telrator.common.repository.Path;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.MetadataAttributeCoder;
import com.telrator.server.repository.RepositoryConnection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.InflaterInputStream;
import com.telrator.common.ProfileTime;
import com.telrator.data.DataTypeKey;
import com.telrator.server.request.ServerProfile;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.repository.Dependent;
import java.sql.Types;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.security.PrivilegeTable;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.PathTypeSubtype;
import java.sql.Date;
import org.joda.time.DateTime;
import com.telrator.server.security.PrivilegeEntry;
import java.util.TreeSet;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.JdbcDataTypes;
import java.sql.DatabaseMetaData;
import com.telrator.server.event.EventEntry;
import com.telrator.server.repository.ProbeSample;
import java.sql.Timestamp;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterDefinitionImpl;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.TimerEntry;
import com.telrator.server.repository.TransactionLogEntry;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import com.telrator.server.repository.ClusterMember;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import com.telrator.common.task.TaskStatus;
import com.telrator.server.cluster.ChangeTokenLog;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.PersistedTask;
import java.util.LinkedList;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.server.api.core.ArchiveDiscoveryTaskInfo;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.TaskCriteria;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.SystemTable;
import com.telrator.server.repository.UpdateInfo;
import com.telrator.server.security.AuthorizationManager;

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

    /**
     * Takes in the commits that another process wrote to the repository database: when the last
     * stored cid is past the current one, the caches are flushed and the current cid moves to it.
     */
    public void checkForExternalChanges() {
        int lastCid = fetchLastCid();
        if (lastCid > getCurrentCid()) {
            flushCache();
            currentCid.set(lastCid);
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
            c = this.pool.checkOut(null);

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
            c = this.pool.checkOut(null);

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
            c = this.pool.checkOut(null);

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
            c = this.pool.checkOut(null);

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
            c = this.pool.checkOut(null);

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
            c = this.pool.checkOut(null);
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
            c = this.pool.checkOut(null);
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
            c = this.pool.checkOut(null);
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

    protected static class ParallelOperation<V> {
        static final int DEGREE = 4;

        private static ThreadPool threadPool = new ThreadPool("Repository-ParallelOperation-Min", -1, 1);

        private List<FutureTask<Collection<V>>> tasks = new ArrayList<FutureTask<Collection<V>>>();

        public void addWork(Callable<Collection<V>> callable) {
            tasks.add(new FutureTask<Collection<V>>(callable));
        }

        /**
         * Submits every task before waiting on any, so they can run at the same time. It then
         * waits for all of them even after one fails, logs every failure, and rethrows only the
         * first one wrapped in RepositoryException. Results come back in the order the work was
         * added.
         */
        public Collection<V> execute() {
            for (FutureTask<Collection<V>> task : tasks) {
                threadPool.runJob(task);
            }

            Collection<V> results = new ArrayList<V>();
            Throwable error = null;
            for (FutureTask<Collection<V>> task : tasks) {
                try {
                    Collection<V> data = task.get();
                    results.addAll(data);
                } catch (Throwable t) {
                    logger.log(t);
                    if (error == null)
                        error = t;
                }
            }

            if (error != null) {
                throw new RepositoryException(error);
            }

            return results;
        }
    }

    @Override
    public int[] fetchFunctions(int referenceCid) {
        if (logger.isDebug()) {
            logger.debug("fetchFunctions(referenceCid=" + referenceCid + ")");
        }

        int[] ids = null;
        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();
            // Only rows of type 3 that share an id with a row whose flags are nonzero are read,
            // and only up to referenceCid.
            String sql = new StringBuilder()
                    .append("select distinct m1.id,m1.cid,m1.deleted,m1.flags from metadata m1, metadata m2")
                    .append(" where m1.type=").append(3)
                    .append(" and m1.id=m2.id and m1.cid<=").append(referenceCid)
                    .append(" and m2.flags != 0")
                    .append(" order by id,cid")
                    .toString();
            if (logger.isDebug()) logger.debug(sql);
            r = executeQuery(s, sql);

            // ordered by id and cid so deleted and undeleted entities will be together
            // deleted entities will indicate that the entity does not exist
            // un-deleted entities will indicate that the entity does exist.
            // the cid that matters is the highest one before the referenceCid

            // keep track of which ids match
            HashSet idSet = new HashSet();

            while (r.next()) {
                Integer id = new Integer(r.getInt(1));
                boolean deleted = r.getBoolean(3);
                if (deleted) {
                    idSet.remove(id);
                } else {
                    int flags = r.getInt(4);
                    if ((flags & 0x10000) != 0)
                        idSet.add(id);
                    else
                        idSet.remove(id);
                }
            }
            r.next();

            ids = new int[idSet.size()];
            Iterator iter = idSet.iterator();
            int i = 0;
            while (iter.hasNext()) {
                ids[i] = ((Integer)iter.next()).intValue();
                i++;
            }
            // HashSet order is undefined, so the ids are sorted ascending before they are
            // returned.
            Arrays.sort(ids);

        } catch (PoolException e) {
            throw new RepositoryException(e);

        } catch (SQLException e) {
            throw new RepositoryException(e);

        } finally {
            closeResultSet(r);
            closeStatement(s);
            // The connection goes back to the pool on every path, including errors.
            closeConnection(c, false);
        }

        return ids;
    }

    @Override
    protected CommitState fetchCommitState(int cid) {
        if (logger.isDebug()) {
            logger.debug("fetchCommitState(cid=" + cid + ")");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            String sql = "select userid, status, created, annotation, globalcid, serverid"
                       + " from metadata_commits where cid=" + cid;

            r = executeQuery(s, sql);
            // Returns null when no commit row exists for this cid.
            if (!r.next())
                return null;

            CommitState cs = new CommitState();
            cs.cid = cid;
            cs.uid = r.getInt(1);
            cs.status = r.getByte(2);
            cs.created = r.getLong(3);
            cs.annotation = r.getString(4);
            cs.globalCid = r.getInt(5);
            cs.serverId = r.getInt(6);
            return cs;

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
     * Read in the binary blob and decode it into a data type object.
     * @param data bytes for the data type
     * @param isCompressed whether the bytes are in compressed form or not
     * @return the decoded data type
     * @throws IOException
     */
    protected DataType readDataType(byte[] data, boolean isCompressed) throws IOException {
        // InflaterInputStream.read returns -1 at the end of the stream, which ends the loop. The
        // inflated bytes then replace data before decoding.
        if (isCompressed) {
            // the bytes are still in compressed form, so inflate them before decoding
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InflaterInputStream s = new InflaterInputStream(new ByteArrayInputStream(data));
            byte[] buf = new byte[1024];
            int len = -1;
            while ((len = s.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            data = out.toByteArray();
        }

        return BinaryDataTypeCoder.decode(data, dataTypeCache);
    }

    @Override
    protected ResourceState fetchResourceState(int id, int cid, int referenceCid) {
        if (logger.isDebug()) {
            logger.debug("fetchResourceState(id=" + id + ",cid=" + cid + ",referenceCid=" + referenceCid + ")");
        }

        Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try {
            c = pool.checkOut(null);

            String sql = null;
            // When the database can uncompress, the datatype column is replaced by the uncompress
            // expression. Either way the blob is read from column 10 and the compressed flag from
            // column 13.
            if (supportsBlobCompressionFunction()) {
                // let the database uncompress the datatype column
                sql = new StringBuilder()
                         .append("select deleted,pid,name,type,subtype,userid,annotation,position,flags,")
                         .append(getBlobUncompressFunction("datatype"))
                         .append(",server_id,global_cid,compressed,datasource_id")
                         .append(" from metadata m left join metadata_datatype md on m.id=md.id and m.cid=md.cid where m.id=? and m.cid=? ")
                         .toString();
            } else {
                sql = "select deleted,pid,name,type,subtype,userid,annotation,position,flags,datatype,server_id,global_cid,compressed,datasource_id from metadata m left join metadata_datatype md on m.id=md.id and m.cid=md.cid where m.id=? and m.cid=? ";
            }
            ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setInt(2, cid);

            r = executeQuery(ps, sql);
            // Returns null when no row exists for this id and cid, or when that row is marked
            // deleted.
            if (!r.next())
                return null;

            boolean deleted = r.getBoolean(1);
            if (deleted)
                return null;

            short type = r.getShort(4);
            ResourceState rs = ResourceState.createState(type);
            rs.id = id;
            rs.cid = cid;
            rs.pid = r.getInt(2);
            rs.name = r.getString(3);
            rs.type = type;
            rs.subtype = r.getShort(5);
            rs.uid = r.getInt(6);
            rs.annotation = r.getString(7);
            rs.position = r.getShort(8);
            rs.flags = r.getInt(9);

            byte[] bytes = getBinaryColumn(r, 10);
            if (bytes != null) {
                // A truncated data type blob is logged and the state is returned without a data
                // type, not rejected.
                try {
                    rs.setDataType(readDataType(bytes, r.getBoolean(13)));
                } catch (EOFException eof) {
                    String msg = "Error decoding resource: "+rs.name+" of type "+rs.type+", id = "+rs.id+", position = "+rs.position+
                                 "\nbyte length = "+bytes.length+" : "+bytes;
                    logger.log(msg, eof);
                }
            }

            rs.changeToken = new ChangeToken(r.getInt(11), r.getInt(12));

            rs.datasource_id = r.getInt(14);

            // The result set and statement are closed before each reuse of r and ps on the same
            // connection, so the finally block only has the last ones left to close.
            closeResultSet(r);
            closeStatement(ps);

            // get the attributes if there are any
            sql = "select name,type,smallvalue,value,valuelen,esc from metadata_attributes where id=? and cid=?";
            ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setInt(2, cid);
            r = executeQuery(ps, sql);
            if (r.next()) {
                Map attributes = new HashMap(8);
                do {
                    Object value = null;

                    byte attrType = r.getByte(2);
                    // Type 0 stores no value and maps the name to null. smallvalue is read first
                    // and value is the fallback when it is null.
                    if (attrType != 0) {
                        bytes = r.getBytes(3);
                        if (bytes == null) {
                            bytes = getBinaryColumn(r, 4);
                        }
                        int bytesLen = r.getInt(5);
                        boolean escaped = r.getBoolean(6);

                        value = decodeAttributeValue(attrType, bytes, bytesLen, escaped);
                        // A type 9 attribute that decodes to null becomes the empty string.
                        if (value == null && attrType == 9)
                            value = "";
                    }

                    // Attribute names are interned because they repeat across many resources.
                    attributes.put(Intern.intern(r.getString(1)), value);
                } while (r.next());
                rs.attributes = attributes;
            }

            closeResultSet(r);
            closeStatement(ps);

            // get the dependencies if there are any
            sql = "select path,type,signature from metadata_dependencies where id=? and cid=?";
            ps = c.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setInt(2, cid);
            r = executeQuery(ps, sql);
            if (r.next()) {
                Set deps = new HashSet(8);
                do {
                    bytes = getBinaryColumn(r, 3);
                    DataType datatype = null;
                    if (bytes != null) {
                        try {
                            datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
                        } catch (EOFException eof) {
                            String msg = "Error decoding resource: "+rs.name+" of type "+rs.type+", id = "+rs.id+", position = "+rs.position+
                                         "\nbyte length = "+bytes.length+" : "+bytes;
                            logger.log(msg, eof);
                        }
                    }
                    // Rows with a null path are skipped, although their signature was already
                    // decoded.
                    if (r.getString(1) != null)
                        deps.add(new Dependency(r.getShort(2), new Path(r.getString(1)), datatype));
                } while (r.next());
                rs.dependencies = deps;
            }

            closeResultSet(r);
            closeStatement(ps);

            // Get the children if there are any
            int maxChildCid = 0;

            switch (type) {
                case 1:
                case 8: {
                    // Rows are ordered by id, then cid descending, so the first row for each id is
                    // its latest version at or before referenceCid. Later rows for the same id are
                    // skipped through prevId.
                    sql = "select id,cid,name,type,subtype,position,deleted from metadata where pid=? and cid<=? order by id, cid desc";
                    ps = c.prepareStatement(sql);
                    ps.setInt(1, id);
                    ps.setInt(2, referenceCid);
                    r = executeQuery(ps, sql);
                    int prevId = -1;
                    while (r.next()) {
                        if (r.getInt(1) == prevId)
                            continue;
                        prevId = r.getInt(1);

                        // Deleted means the resource does not exist at this reference cid
                        if (r.getBoolean(7)) {
                            // A child deleted at or before referenceCid is left out, but its cid
                            // still raises maxChildCid, so the parent's valid range starts no
                            // earlier than the deletion.
                            maxChildCid = Math.max(maxChildCid, r.getInt(2));
                            continue;
                        }

                        // If this is not the latest version of the resource, it does not match the reference cid
                        if (findResourceCid(r.getInt(1), referenceCid) == r.getInt(2)) {
                            rs.addChildReference(r.getInt(1), r.getInt(2), r.getString(3), r.getShort(4), r.getShort(5));
                        }
                        maxChildCid = Math.max(maxChildCid, r.getInt(2));
                    }
                    closeResultSet(r);
                    closeStatement(ps);

                    break;
                }
                case 10: {
                    Map children = new HashMap(8);
                    // Type 10 children are loaded in full with the same columns as the parent row.
                    // Each one is written to resourceCache, not only added as a reference.
                    sql = new StringBuilder()
                             .append("select m.id,m.cid,deleted,pid,name,type,subtype,userid,annotation,position,flags,")
                             .append(supportsBlobCompressionFunction() ? getBlobUncompressFunction("datatype") : "datatype")
                             .append(", compressed,datasource_id")
                             .append(" from metadata m left join metadata_datatype md")
                             .append(" on m.id=md.id and m.cid=md.cid")
                             .append(" where pid=?")
                             .append(" and m.cid<=?")
                             .append(" order by m.id, m.cid desc")
                             .toString();
                    ps = c.prepareStatement(sql);
                    ps.setInt(1, id);
                    ps.setInt(2, referenceCid);

                    r = executeQuery(ps, sql);
                    int prevId = -1;
                    while (r.next()) {
                        if (r.getInt(1) == prevId) {
                            continue;
                        }
                        prevId = r.getInt(1);

                        if (r.getBoolean(3))
                            continue;

                        rs.addChildReference(r.getInt(1), r.getInt(2), r.getString(5), r.getShort(6), r.getShort(7));
                        ResourceState cs = ResourceState.createState(r.getShort(6));
                        cs.id = r.getInt(1);
                        cs.cid = r.getInt(2);
                        cs.pid = r.getInt(4);
                        cs.name = r.getString(5);
                        cs.type = r.getShort(6);
                        cs.subtype = r.getShort(7);
                        cs.uid = r.getInt(8);
                        cs.annotation = r.getString(9);
                        cs.position = r.getShort(10);
                        cs.flags = r.getInt(11);

                        bytes = getBinaryColumn(r, 12);
                        if (bytes != null) {
                            try {
                                cs.setDataType(readDataType(bytes, r.getBoolean(13)));
                            } catch (EOFException eof) {
                                String msg = "Error decoding resource: "+cs.name+" of type "+cs.type+", id = "+cs.id+", position = "+cs.position+
                                             "\nbyte length = "+bytes.length+" : "+bytes;
                                logger.log(msg, eof);
                            }
                        }

                        cs.datasource_id = r.getInt(14);

                        cs.lowReferenceCid = Math.max(cs.cid, referenceCid);
                        cs.highReferenceCid = referenceCid;

                        children.put(new Integer(r.getInt(1)), cs);

                        maxChildCid = Math.max(maxChildCid, cs.cid);
                    }
                    closeResultSet(r);
                    closeStatement(ps);

                    // finally read all the attributes for each of the children
                    if (children.size() > 0) {
                        // Builds one (id=? and cid=?) clause per child. For example 3 children
                        // give 3 clauses and 6 parameters, bound below in the same iteration
                        // order.
                        StringBuilder query = new StringBuilder();
                        query.append("select id,cid,name,type,smallvalue,value,valuelen,esc");
                        query.append(" from metadata_attributes where (id=? and cid=?)");
                        int last = children.values().size();
                        for (int i = 1; i < last; i++)
                            query.append(" or (id=? and cid=?)");

                        ps = c.prepareStatement(query.toString());
                        int index = 1;
                        Iterator it = children.values().iterator();
                        while (it.hasNext()) {
                            ResourceState cs = (ResourceState) it.next();
                            ps.setInt(index++, cs.id);
                            ps.setInt(index++, cs.cid);
                        }
                        r = executeQuery(ps, query.toString());
                        if (logger.isDebug())
                            logger.debug(query.toString());

                        while (r.next()) {
                            // Rows are matched back to children by id alone. Children that get no
                            // rows keep attributes null.
                            ResourceState cs = (ResourceState) children.get(new Integer(r.getInt(1)));
                            if (cs == null)
                                continue;

                            Object value = null;
                            byte attrType = r.getByte(4);
                            if (attrType != 0) {
                                bytes = r.getBytes(5);
                                if (bytes == null) {
                                    bytes = getBinaryColumn(r, 6);
                                }
                                int bytesLen = r.getInt(7);
                                boolean escaped = r.getBoolean(8);
                                value = decodeAttributeValue(attrType, bytes, bytesLen, escaped);
                                if (value == null && attrType == 9)
                                    value = "";
                            }
                            if (cs.attributes == null)
                                cs.attributes = new HashMap(8);
                            cs.attributes.put(Intern.intern(r.getString(3)), value);
                        }
                        closeResultSet(r);
                        closeStatement(ps);

                        // Now do the final cleanup on each of the children
                        // Write them out to the cache
                        Iterator it1 = children.values().iterator();
                        while (it1.hasNext()) {
                            ResourceState cs = (ResourceState) it1.next();

                            checkChildReferenceCids(cs, referenceCid);

                            // Write the child out to cache
                            resourceCache.write(cs);
                        }
                    }

                    break;
                }
            }

            // finalize resource state legal reference cid range: [lowId,highId]
            rs.lowReferenceCid = Math.max(cid, maxChildCid);
            rs.highReferenceCid = referenceCid;

            return rs;
        } catch (IOException e) {
            throw new RepositoryException(e);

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

    /**
     * Raises the last byte by 33 when it is a space, tab, CR, LF or zero, so the stored value
     * never ends in one of these, and returns true so the row can be marked esc. For example ' '
     * (32) becomes 65, '\t' (9) becomes 42 and 0 becomes 33. The caller's array is changed in
     * place; null or empty arrays are left alone and give false.
     */
    protected boolean escapeAttributeBytes(byte[] bytes) {
        // escape the last byte of non-empty byte arrays
        // as long as it's one of the trailing space characters or nulls
        if (bytes != null && bytes.length > 0) {
            int end = bytes.length - 1;
            switch (bytes[end]) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case 0:
                    bytes[end] += 33;
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null when fewer bytes are stored than valuelen says, so the attribute is kept with a
     * null value instead of failing the whole load. When escaped, 33 is subtracted from the last
     * byte in place, undoing escapeAttributeBytes.
     */
    protected Object decodeAttributeValue(final byte attrType, byte[] bytes, final int expectedLen, final boolean escaped) {
        // worst case if database is corrupt:
        // the attribute is kept with a null value
        int actualLen = (bytes == null) ? 0 : bytes.length;
        if (actualLen < expectedLen) {
            logger.log("Attribute value is corrupt. Expecting " + expectedLen + " bytes. Found " + actualLen + " bytes");
            return null;
        }

        if (escaped) {
            // de-escape the last byte if the value was escaped
            int end = bytes.length-1;
            bytes[end] -= 33;
        }

        Object value = MetadataAttributeCoder.decode(attrType, bytes);
        return value;
    }

    @Override
    protected Collection fetchResourceStates(final List idCidsList, final int referenceCid, final EnumSet<RepositoryConnection.Hint> hints) {
        // make sure the cids of all the requested ids are loaded
        ensureCidsAreLoaded(idCidsList);

        int batchSize = getBatchSize(1);

        final int parallelizationThreshold = getParallelizationThreshold();

        // For example 250 ids with batchSize 100 give ceil(2.5) = 3 batches. One batch is fetched
        // directly, up to the threshold the batches run one after another in this thread, and
        // beyond that the work is split across threads.
        int numBatches = (int) Math.ceil((double) idCidsList.size() / batchSize);
        if (numBatches == 1) {
            return fetchResourceStatesInternal(idCidsList, referenceCid, hints);

        } else if (numBatches <= parallelizationThreshold) {
            return fetchResourceStatesBatched(idCidsList, referenceCid, hints);

        } else {
            ParallelOperation<ResourceState> parallelOperation = new ParallelOperation<ResourceState>();
            // Splits the ids into about DEGREE chunks, each run by fetchResourceStatesBatched on
            // the shared pool. For example 1000 ids with batchSize 100 give (1000+100)/4 = 275, so
            // the chunks start at 0, 275, 550 and 825, and the last one holds 175.
            final int parallelBatchSize = (idCidsList.size() + batchSize) / ParallelOperation.DEGREE;
            for (int start = 0; start <= idCidsList.size(); start += parallelBatchSize) {
                // subList returns a view, so idCidsList must not be changed in size while the
                // workers run.
                final List subList = idCidsList.subList(
                        start, Math.min(start + parallelBatchSize, idCidsList.size()));

                parallelOperation.addWork(new Callable<Collection<ResourceState>>() {
                    @Override
                    public Collection<ResourceState> call() throws Exception {
                        return fetchResourceStatesBatched(subList, referenceCid, hints);
                    }
                });

            }

            return parallelOperation.execute();
        }
    }

    private void ensureCidsAreLoaded(List<IdCidPair> idCidsList) {
        List ids = new ArrayList(idCidsList.size());
        for (IdCidPair icp: idCidsList) {
            ids.add(icp.id);
        }
        getResourceCids(ids);
    }

    protected Collection fetchResourceStatesBatched(List idCidsList, final int referenceCid, EnumSet<RepositoryConnection.Hint> hints) {
        int start;
        int batchSize = getBatchSize(1);

        List states = new ArrayList(idCidsList.size());
        for (start = 0; start <= idCidsList.size(); start += batchSize) {
            List subList = idCidsList.subList(start,
                    Math.min(start + batchSize, idCidsList.size()));

            Collection states_i = fetchResourceStatesInternal(subList, referenceCid, hints);

            states.addAll(states_i);
        }

        return states;
    }

    /**
     * Loads the states for the given (id, cid) pairs, reading as of referenceCid. Deleted rows and
     * pairs with no row are simply left out, so the result can be smaller than the input. It uses
     * four queries on one connection: the rows, their attributes, their dependencies and, for
     * container types, their children.
     */
    protected Collection<ResourceState> fetchResourceStatesInternal(List idCidsList, int referenceCid, EnumSet<RepositoryConnection.Hint> hints) {
        if (logger.isDebug()) {
            StringBuilder idCids = new StringBuilder();
            for (Iterator it = idCidsList.iterator(); it.hasNext(); ) {
                IdCidPair idCid = (IdCidPair)it.next();
                idCids.append('{').append(idCid.id).append(',').append(idCid.cid).append('}');
                if (it.hasNext()) idCids.append(',');
            }
            logger.debug("fetchResourceStates(idCidsList={" + idCids.toString() + "}, referenceCid=" + referenceCid + ")");
        }

        // return an empty state set
        if (idCidsList.size() == 0) {
            // Returns the shared immutable empty list, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }

        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        // Sized from the input count. Entries keep the order the database returned the rows in,
        // which need not match the input order.
        Map<IdCidPair, ResourceState> states = new LinkedHashMap<IdCidPair, ResourceState>((int)(idCidsList.size() * 1.25));
        IdCidPair idCid = null;
        ResourceState rs = null;
        byte[] bytes;

        try {
            c = pool.checkOut(null);

            // see if we should lazy load the datatype (optimization)
            boolean lazyLoadDataType = hints != null && hints.contains(RepositoryConnection.Hint.LAZY_LOAD_DATATYPE);
            StringBuilder sql = new StringBuilder();

            // get resource values
            sql.append("select deleted, m.id, m.cid, pid,name,type,subtype,userid,");
            sql.append("annotation,position,flags,");
            sql.append("server_id,global_cid, datasource_id");
            // Column positions below depend on this order: 15 is compressed and 16 is datatype.
            // Both exist only when the datatype is not lazily loaded.
            if (!lazyLoadDataType) {
                sql.append(",compressed,");
                if (supportsBlobCompressionFunction()) {
                    sql.append(getBlobUncompressFunction("datatype"));
                } else {
                    sql.append("datatype");
                }
            }
            sql.append(" from metadata m ");
            if (!lazyLoadDataType) {
                // A left join keeps resources that have no metadata_datatype row; their datatype
                // column reads as null.
                sql.append(" left join metadata_datatype md on m.id=md.id and m.cid=md.cid");
            }
            sql.append(" where");
            idCid = (IdCidPair)idCidsList.get(0);
            // Each pair adds two placeholders. With 3 pairs there are 6 parameters, bound id then
            // cid in list order by the loop below.
            sql.append(" (m.id=? and m.cid=?)");
            for (int i = 1; i < idCidsList.size(); i++) {
                idCid = (IdCidPair)idCidsList.get(i);
                sql.append(" or (m.id=? and m.cid=?)");
            }
            if (logger.isDebug()) logger.debug(sql.toString());
            s = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            s.setFetchSize(1000);
            int index = 1;
            for (int i = 0; i < idCidsList.size(); i++) {
                idCid = (IdCidPair)idCidsList.get(i);
                s.setInt(index++, idCid.id);
                s.setInt(index++, idCid.cid);
            }
            r = executeQuery(s, sql.toString());
            while (r.next()) {
                // ignore deleted resources
                boolean deleted = r.getBoolean(1);
                // A deleted row gets no entry, so its attribute and dependency rows are skipped
                // later as well.
                if (deleted) continue;

                short type = r.getShort(6);
                rs = ResourceState.createState(type);
                rs.id = r.getInt(2);
                rs.cid = r.getInt(3);
                rs.pid = r.getInt(4);
                rs.name = r.getString(5);
                rs.type = type;
                rs.subtype = r.getShort(7);
                rs.uid = r.getInt(8);
                rs.annotation = r.getString(9);
                rs.position = r.getShort(10);
                rs.flags = r.getInt(11);
                rs.changeToken = new ChangeToken(r.getInt(12), r.getInt(13));
                rs.datasource_id = r.getInt(14);

                if (!lazyLoadDataType) {
                    // parse the datatype
                    bytes = getBinaryColumn(r, 16);
                    if (bytes != null) {
                        try {
                            // note: compressed column is column 15
                            rs.setDataType(readDataType(bytes, r.getBoolean(15)));
                        } catch (java.io.EOFException eof) {
                            // A truncated datatype is only logged; the state is still returned,
                            // just without a datatype.
                            String msg = "error while decoding resource: " +
                                rs.id + " " + rs.cid + " " + rs.pid + " " + rs.name + " " + rs.type + " " + rs.subtype + " " + rs.uid + " " + rs.position;
                            msg += "\nbyte length = " + bytes.length + " : " + bytes;
                            logger.log(msg, eof);
                        }
                    }
                }

                // these two values will be set later, they must always exist for the calling code to be able to use it
                rs.lowReferenceCid = rs.cid;
                rs.highReferenceCid = referenceCid;

                // Later queries find their owner through this key. A row absent from the map has
                // its attributes and dependencies ignored.
                states.put(new IdCidPair(rs.id, rs.cid), rs);
            }
            closeResultSet(r);
            closeStatement(s);

            // get attribute values
            sql = new StringBuilder();
            sql.append("select id,cid,name,type,smallvalue,value,valuelen,esc");
            sql.append(" from metadata_attributes where");
            idCid = (IdCidPair)idCidsList.get(0);
            sql.append(" (id=? and cid=?)");
            for (int i = 1; i < idCidsList.size(); i++) {
                idCid = (IdCidPair)idCidsList.get(i);
                sql.append(" or (id=? and cid=?)");
            }
            if (logger.isDebug()) logger.debug(sql.toString());
            s = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            s.setFetchSize(1000);
            index = 1;
            for (int i = 0; i < idCidsList.size(); i++) {
                idCid = (IdCidPair)idCidsList.get(i);
                s.setInt(index++, idCid.id);
                s.setInt(index++, idCid.cid);
            }
            r = executeQuery(s, sql.toString());
            while (r.next()) {
                rs = states.get(new IdCidPair(r.getInt(1), r.getInt(2)));
                if (rs == null) continue;

                Object value = null;
                byte attrType = r.getByte(4);
                // Type 0 means the attribute has no value; it is still stored in the map with a
                // null value.
                if (attrType != 0) {
                    bytes = r.getBytes(5);
                    // Values of at most 255 bytes are written to smallvalue and longer ones to
                    // value, so a null smallvalue means the value column holds it.
                    if (bytes == null) bytes = getBinaryColumn(r, 6);
                    int bytesLen = r.getInt(7);
                    boolean escaped = r.getBoolean(8);
                    value = decodeAttributeValue(attrType, bytes, bytesLen, escaped);
                    if (value == null && attrType == 9) {
                        // a null value of this attribute type is read back as the empty string
                        value = "";
                    }
                }
                if (rs.attributes == null) {
                    rs.attributes = new HashMap<String, Object>(7);
                }
                // Attribute names are interned, since the same names repeat across many resources.
                rs.attributes.put(Intern.intern(r.getString(3)), value);
            }
            closeResultSet(r);
            closeStatement(s);

            // get dependency values
            sql = new StringBuilder();
            sql.append("select id,cid,path,type,signature ");
            sql.append(" from metadata_dependencies where");
            idCid = (IdCidPair)idCidsList.get(0);
            sql.append(" (id=? and cid=?)");
            for (int i = 1; i < idCidsList.size(); i++) {
                idCid = (IdCidPair)idCidsList.get(i);
                sql.append(" or (id=? and cid=?)");
            }
            if (logger.isDebug()) logger.debug(sql.toString());
            s = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            s.setFetchSize(1000);
            index = 1;
            for (int i = 0; i < idCidsList.size(); i++) {
                idCid = (IdCidPair)idCidsList.get(i);
                s.setInt(index++, idCid.id);
                s.setInt(index++, idCid.cid);
            }
            r = executeQuery(s, sql.toString());
            while (r.next()) {
                rs = states.get(new IdCidPair(r.getInt(1), r.getInt(2)));
                if (rs == null) continue;
                // The set is created before the path check, so a resource whose dependency rows
                // all have a null path ends up with an empty set rather than null.
                if (rs.dependencies == null) {
                    rs.dependencies = new HashSet<Dependency>();
                }
                DataType datatype = null;
                bytes = getBinaryColumn(r, 5);
                if (bytes != null) {
                    try {
                        // Decoding through dataTypeCache lets equal signatures share one instance.
                        datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
                    } catch (java.io.EOFException eof) {
                        String msg = "Error decoding resource: " + rs.name + " of type " + rs.type + ", id = " + rs.id + ", position = " + rs.position;
                        msg += "\nbyte length = " + bytes.length + " : " + bytes;
                        logger.log(msg, eof);
                    }
                }
                if (r.getString(3) != null) {
                    rs.dependencies.add(new Dependency(r.getShort(4), new Path(r.getString(3)), datatype));
                }
            }
            closeResultSet(r);
            closeStatement(s);

            // get children of the container resource types
            Map parents = new LinkedHashMap();
            for (Iterator it = states.values().iterator(); it.hasNext(); ) {
                rs = (ResourceState)it.next();
                if (rs.type != 8 &&
                    rs.type != 1 &&
                    rs.type != 10) continue;
                // Container types are 8, 1 and 10. They are keyed by id alone, because child rows
                // refer to their parent only by pid.
                parents.put(new Integer(rs.id), rs);
            }
            // Without containers there is no need for the children query.
            if (parents.size() == 0) {
                return states.values();
            }

            sql = new StringBuilder();
            sql.append("select m.id,m.cid,m.name,m.type,m.subtype,m.position,m.pid");
            sql.append(" from metadata m inner join (");
            // For each child id, this picks its newest version at or before referenceCid. The
            // deleted filter is applied after that pick, so a child whose newest version is
            // deleted is dropped instead of falling back to an older version.
            sql.append("select id, max(cid) as cid from metadata where cid <= ? and pid in (");
            for (Iterator it = parents.values().iterator(); it.hasNext(); ) {
                rs = (ResourceState)it.next();
                sql.append("?");
                if (it.hasNext()) {
                    sql.append(", ");
                }
            }
            sql.append(") group by id) s on s.id = m.id and s.cid = m.cid ");
            sql.append(" where m.deleted=0");
            s = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            s.setFetchSize(1000);
            // Parameter 1 is referenceCid; the parent ids follow from index 2.
            s.setInt(1, referenceCid);
            index = 2;
            for (Iterator it = parents.values().iterator(); it.hasNext(); ) {
                rs = (ResourceState)it.next();
                s.setInt(index++, rs.id);
            }

            r = executeQuery(s, sql.toString());
            while (r.next()) {
                int childCid = r.getInt(2);
                // Column 7 is pid, which is always one of the parent ids bound above, so the
                // lookup finds the parent.
                rs = (ResourceState)parents.get(new Integer(r.getInt(7))); // get parent
                rs.addChildReference(r.getInt(1),
                            childCid,
                            r.getString(3),
                            r.getShort(4),
                            r.getShort(5));
                // the parent's lowReferenceCid becomes the highest cid among its children
                rs.lowReferenceCid = Math.max(rs.lowReferenceCid, childCid);
            }

            return states.values();
        } catch (IOException e) {
            throw new RepositoryException(e);
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            // Nothing was written, so the connection is returned without a rollback.
            closeConnection(c, false);
        }
    }

    @Override
    protected void insertResourceStates(final List stateList) {
        // A single batch runs in one transaction. Up to the parallelization threshold, batches run
        // one after another. Beyond it, the list is cut into DEGREE slices that run at the same
        // time. Each batch commits on its own, so a failure can leave earlier batches committed.
        final int batchSize = getBatchSize(1);
        final int numBatches = (int)Math.ceil((double)stateList.size() / (double)batchSize);
        if (numBatches == 1) {
            insertResourceStatesInternal(stateList);
        } else if (numBatches <= getParallelizationThreshold()) {
            insertResourceStatesBatched(stateList);
        } else {
            final ParallelOperation parallelOperation = new ParallelOperation();
            // Example: 10000 states with a batch size of 1000 give (10000 + 1000) / 4 = 2750, so
            // the slices start at 0, 2750, 5500 and 8250, and the last one holds 1750.
            int parallelBatchSize = (stateList.size() + batchSize) / ParallelOperation.DEGREE;
            for (int start = 0; start <= stateList.size(); start += parallelBatchSize) {
                // These sublists are views of stateList, so the list must not be structurally
                // changed until execute returns.
                final List subList = stateList.subList(start, Math.min(start + parallelBatchSize, stateList.size()));
                parallelOperation.addWork(new Callable<Collection>() {
                    @Override
                    public Collection call() throws Exception {
                        insertResourceStatesBatched(subList);
                        return Collections.EMPTY_LIST;
                    }
                });
            }
            parallelOperation.execute();
        }
    }

    protected void insertResourceStatesBatched(List stateList) {
        final int batchSize = getBatchSize(1);
        // Each sublist goes to insertResourceStatesInternal and so gets its own connection and
        // commit.
        for (int start = 0; start <= stateList.size(); start += batchSize) {
            final List subList = stateList.subList(start, Math.min(start + batchSize, stateList.size()));
            insertResourceStatesInternal(subList);
        }
    }

    /**
     * Writes the metadata rows, then the datatypes, attributes and dependencies, all on one
     * connection. It commits once at the end, so any failure rolls back everything this call
     * wrote.
     */
    protected void insertResourceStatesInternal(List stateList) {
        if (logger.isDebug()) {
            StringBuilder idCids = new StringBuilder();
            for (Iterator it = stateList.iterator(); it.hasNext(); ) {
                ResourceState rs = (ResourceState)it.next();
                idCids.append('{').append(rs.id).append(',').append(rs.cid).append('}');
                if (it.hasNext()) idCids.append(',');
            }
            logger.debug("insertResourceStates(stateList={" + idCids.toString() + "})");
        }

        Connection c = null;
        PreparedStatement s = null;
        // This stays true until commit succeeds, so every exception path hands the connection back
        // with a rollback.
        boolean rollback = true;

        try {
            ResourceState rs;
            String sql;

            sql = "insert into metadata (id,cid,pid,name,type,subtype,userid,annotation,position,flags,deleted,server_id,global_cid,datasource_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            c = pool.checkOut(null);
            s = c.prepareStatement(sql);
            int batchSize = 0;
            for (int i = 0; i < stateList.size(); i++) {
                rs = (ResourceState)stateList.get(i);
                s.setInt(1, rs.id);
                s.setInt(2, rs.cid);
                s.setInt(3, rs.pid);
                s.setString(4, rs.name);
                s.setShort(5, rs.type);
                s.setShort(6, rs.subtype);
                s.setInt(7, rs.uid);
                s.setString(8, getSystemTableAnnotation(rs.annotation));
                s.setInt(9, rs.position);
                s.setInt(10, rs.flags);
                s.setBoolean(11, rs.deleted);
                // A missing change token is stored as server 0, cid 0.
                s.setInt(12, rs.changeToken != null ? rs.changeToken.getServerId() : 0);
                s.setInt(13, rs.changeToken != null ? rs.changeToken.getCid() : 0);
                s.setInt(14, rs.datasource_id);
                addBatch(s);

                batchSize++;
                // The statement is flushed every getBatchSize(1) rows, and the remainder after the
                // loop.
                if (batchSize == getBatchSize(1)) {
                    batchSize = 0;
                    executeBatch(s);
                }
            }
            if (batchSize > 0) {
                executeBatch(s);
            }
            closeStatement(s);

            // we now have to save the potentially updated datatype
            if (supportsBlobCompressionFunction()) {
                // When the database can compress, the raw bytes are sent and compressed in SQL
                // with the flag false. The fetch reads them back through the matching uncompress
                // function.
                sql = "insert into metadata_datatype (id,cid,datatype,compressed) values(?,?," + getBlobCompressFunction() + "(?),?)";
            } else {
                sql = "insert into metadata_datatype (id,cid,datatype,compressed) values(?,?,?,?)";
            }

            s = c.prepareStatement(sql);
            for (int i = 0; i < stateList.size(); i++) {
                rs = (ResourceState)stateList.get(i);
                if (rs.hasDataType()) {
                    byte[] datatype;
                     ProfileTime time = new ProfileTime();
                     time.start();

                     datatype = BinaryDataTypeCoder.encode(rs.getDataType());

                    // The cache key comes from the uncompressed encoding, so it is the same
                    // whichever compression path is used.
                    DataTypeKey datatypeKey = dataTypeCache.createKey(datatype);

                    // set the fact that the datatype is now cached so that it may be reused later from memory
                    rs.setDataType(dataTypeCache.ensureCached(datatypeKey, rs.getDataType()));
                    boolean isCompressed = false;

                    // let's only compress the datatype for non-supported databases
                    if (!supportsBlobCompressionFunction()) {
                        // Deflated here, so the row is stored with compressed true, and the fetch
                        // passes that flag to readDataType.
                        ByteArrayOutputStream baisCompressed = new ByteArrayOutputStream();
                        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
                        DeflaterOutputStream dos = new DeflaterOutputStream(baisCompressed, deflater);
                        dos.write(datatype);
                        dos.close();

                        datatype = baisCompressed.toByteArray();
                        isCompressed = true;
                        deflater.reset();
                        // Closing a DeflaterOutputStream does not end a Deflater that was passed
                        // in, so end() is needed to free its native memory.
                        deflater.end();
                    }

                    s.setInt(1, rs.id);
                    s.setInt(2, rs.cid);
                    setBinaryParameter(s, 3, datatype);
                    s.setBoolean(4, isCompressed);
                    addBatch(s);
                    batchSize++;
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(s);
                    }

                    time.stop();
                    ServerProfile.setTime("internal.repository.commit.database.blobcompress", time.getTime());
                }
            }
            if (batchSize > 0) {
                executeBatch(s);
            }

            closeStatement(s);

            // save attributes
            sql = "insert into metadata_attributes (id,cid,name,type,smallvalue,value,valuelen,esc) values (?,?,?,?,?,?,?,?)";

            s = c.prepareStatement(sql);
            batchSize = 0;
            for (int i = 0; i < stateList.size(); i++) {
                ResourceState state = (ResourceState)stateList.get(i);
                Map attributes = state.attributes;
                if (attributes == null) continue;
                Iterator it = attributes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry)it.next();
                    // Type 0 stores no bytes and a length of 0; the fetch reads such an attribute
                    // back as null.
                    byte type = MetadataAttributeCoder.determineAttributeType(e.getValue());
                    s.setInt(1, state.id);
                    s.setInt(2, state.cid);
                    s.setString(3, (String)e.getKey());
                    s.setByte(4, type);
                    byte[] bytes = null;
                    boolean escaped = false;
                    if (type != 0) {
                        bytes = MetadataAttributeCoder.encode(type, e.getValue());
                        // The flag returned here is stored in esc and passed back to
                        // decodeAttributeValue when the attribute is read.
                        escaped = escapeAttributeBytes(bytes);
                        // The 255-byte limit must match the fetch, which reads smallvalue first
                        // and falls back to value.
                        if (bytes.length > 255) {
                            s.setBytes(5, null);
                            setBinaryParameter(s, 6, bytes);
                        } else {
                            s.setBytes(5, bytes);
                            setBinaryParameter(s, 6, null);
                        }
                        s.setInt(7, bytes.length);
                    } else {
                        s.setBytes(5, null);
                        setBinaryParameter(s, 6, null);
                        s.setInt(7, 0);
                    }
                    s.setBoolean(8, escaped);
                    addBatch(s);
                    batchSize++;
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(s);
                    }
                }
            }
            if (batchSize > 0) {
                executeBatch(s);
            }
            closeStatement(s);

            // save dependencies
            sql = "insert into metadata_dependencies (id,cid,path,type,signature) values (?,?,?,?,?)";
            s = c.prepareStatement(sql);
            batchSize = 0;
            for (int i = 0; i < stateList.size(); i++) {
                ResourceState state = (ResourceState)stateList.get(i);
                Set dependencies = state.dependencies;
                if (dependencies == null) continue;
                Iterator it = dependencies.iterator();
                while (it.hasNext()) {
                    Dependency d = (Dependency)it.next();
                    s.setInt(1, state.id);
                    s.setInt(2, state.cid);
                    s.setString(3, d.getPath().toString());
                    s.setShort(4, d.getType());
                    byte[] datatype = null;
                    if (d.getSignature() != null) {
                        // A null signature is stored as a null blob and read back as a null
                        // datatype.
                        datatype = BinaryDataTypeCoder.encode(d.getSignature());

                        DataTypeKey datatypeKey = dataTypeCache.createKey(datatype);

                        // set the fact that the signature is now cached so that it may be reused later from memory
                        d.setSignature(dataTypeCache.ensureCached(datatypeKey, d.getSignature()));
                    }
                    setBinaryParameter(s, 5, datatype);
                    addBatch(s);
                    batchSize++;
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(s);
                    }
                }
            }
            if (batchSize > 0) {
                executeBatch(s);
            }

            // ok, looks good, let's commit
            c.commit();
            rollback = false;
        } catch (IOException e) {
            throw new RepositoryException(e);
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    protected void insertMemberStates(final List stateList) {
        // Same split as insertResourceStates: one batch, sequential batches, or DEGREE parallel
        // slices. Each batch commits on its own.
        final int batchSize = getBatchSize(1);
        final int numBatches = (int)Math.ceil((double)stateList.size() / (double)batchSize);
        if (numBatches == 1) {
            insertMemberStatesInternal(stateList);
        } else if (numBatches <= getParallelizationThreshold()) {
            insertMemberStatesBatched(stateList);
        } else {
            final ParallelOperation<MemberState> parallelOperation = new ParallelOperation<MemberState>();
            int parallelBatchSize = (stateList.size() + batchSize) / ParallelOperation.DEGREE;
            for (int start = 0; start <= stateList.size(); start += parallelBatchSize) {
                final List subList = stateList.subList(start, Math.min(start + parallelBatchSize, stateList.size()));
                parallelOperation.addWork(new Callable<Collection<MemberState>>() {
                    @Override
                    public Collection<MemberState> call() throws Exception {
                        insertMemberStatesBatched(subList);
                        return Collections.EMPTY_LIST;
                    }
                });
            }
            parallelOperation.execute();
        }
    }

    protected void insertMemberStatesBatched(List stateList) {
        final int batchSize = getBatchSize(1);
        for (int start = 0; start <= stateList.size(); start += batchSize) {
            final List subList = stateList.subList(start, Math.min(start + batchSize, stateList.size()));
            insertMemberStatesInternal(subList);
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
			// Rows come ordered by id, newest cid first, so only the latest row of each id is kept. If that
			// row is deleted, the id is dropped entirely. The prevId sentinel of -1 relies on ids
			// never being -1.
			String sql = "select id, cid, deleted from metadata where cid<="
					+ referenceCid + " order by id,cid desc";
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
			c = pool.checkOut(null);
			StringBuilder sql = new StringBuilder();

			// One (id=? and cid=?) term per requested pair, joined by or. Three pairs need 6
			// parameters, bound in list order below.
			sql.append("select deleted,id,cid,domain_id,name,type,password,annotation,rights,server_id,global_cid,locked,isexternal");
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
				state.external = r.getBoolean(13);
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
			c = pool.checkOut(null);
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
			c = pool.checkOut(null);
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
			c = pool.checkOut(null);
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
			c = pool.checkOut(null);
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

      pathToIdMap.put(Path.EMPTY, -1);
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

              Path parentPath = cacheEntry.getResourceId().getPath().getParentPath();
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

    /**
     * Inserts, updates or deletes rows in system tables to reflect the passed in changes to tables
     * @param c connection to the db
     * @param createdTables tables which were created
     * @param updatedTables tables which were updated
     * @param deletedTables tables which were deleted
     * @param columnPrivilegesMap column id to column privilege flag; entries of inserted columns are removed
     */
    protected void maintainSystemTablesTable(Connection c,
                                             Collection createdTables,
                                             Collection updatedTables,
                                             Collection deletedTables,
                                             Map columnPrivilegesMap)
    {
        // Steps run in a fixed order: deletions, then system_tables rows, then a snapshot of the
        // column, index and foreign key rows already stored for the updated tables, then inserts,
        // updates and removals of those rows, then the path resolution of foreign keys, and last
        // the remaining privilege flags. The snapshot is taken before any column, index or key
        // insert, so rows written in this call are never mistaken for stored ones. The three
        // collections must be non-null because their size is read, while columnPrivilegesMap may
        // be null. Elements of createdTables and updatedTables are cast to MetadataImpl. Nothing
        // here commits or rolls back, so transaction control stays with the caller's connection.
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try
        {
            if (deletedTables.size() > 0)
            {
                StringBuilder idList = new StringBuilder();
                int batchSize = 0;
                List<Integer> inClause = new ArrayList<Integer>(deletedTables.size());
                Map<Integer, Integer> betweenClause = new HashMap<Integer, Integer>((int)(deletedTables.size() * 1.25));
                // Only ids that between() places in inClause, or that fall inside a start and end
                // pair of betweenClause, are deleted below; the key of each entry is read as the
                // start and the value as the end of a range.
                between(deletedTables, inClause, betweenClause);
                for (Integer i : inClause)
                {
                    if (batchSize > 0)
                    {
                        idList.append(',');
                    }
                    idList.append(i);
                    // Ids go out in chunks of at most 1000 per in list, which keeps each statement
                    // bounded: 2500 ids give two full chunks here and a remainder of 500 run after
                    // the loop. Each chunk deletes from all four system tables in one JDBC batch,
                    // so every table loses the same ids.
                    if (++batchSize == 1000)
                    {
                        s = c.createStatement();
                        String sql = "delete from system_tables where table_id in (" + idList + ")";
                        addBatch(s, sql);

                        sql = "delete from system_columns where table_id in (" + idList + ")";
                        addBatch(s, sql);

                        sql = "delete from system_indexes where table_id in (" + idList + ")";
                        addBatch(s, sql);

                        // Foreign key rows are matched on fk_table_id, the column that holds the
                        // owning table's id in system_foreign_keys.
                        sql = "delete from system_foreign_keys where fk_table_id in (" + idList + ")";
                        addBatch(s, sql);

                        executeBatch(s);
                        s.close();
                        batchSize = 0;
                        idList = new StringBuilder();
                    }
                }
                //run the query if there was any remaining
                if (batchSize > 0)
                {
                    s = c.createStatement();
                    String sql = "delete from system_tables where table_id in (" + idList + ")";
                    addBatch(s, sql);

                    sql = "delete from system_columns where table_id in (" + idList + ")";
                    addBatch(s, sql);

                    sql = "delete from system_indexes where table_id in (" + idList + ")";
                    addBatch(s, sql);

                    sql = "delete from system_foreign_keys where fk_table_id in (" + idList + ")";
                    addBatch(s, sql);

                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                }

                //run the queries with between clauses if there are any
                batchSize = 0;
                // Ranges are joined with or, up to 1000 per statement. For entries 5 to 9 and 20
                // to 25 the text is " x between 5 and 9 or  x between 20 and 25".
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<Integer, Integer> entry : betweenClause.entrySet())
                {
                    if (batchSize != 0)
                    {
                        builder.append(" or ");
                    }
                    builder.append(" x between ");
                    builder.append(entry.getKey());
                    builder.append(" and ");
                    builder.append(entry.getValue());
                    if (++batchSize == 1000)
                    {
                        s = c.createStatement();
                        // x is a placeholder for the id column. replace swaps every x, and the
                        // only x in the text is the placeholder, since the words between, and, or
                        // and the digits hold none. One built text thus serves table_id for three
                        // tables and fk_table_id for system_foreign_keys. The or terms form the
                        // whole where clause, so they need no parentheses.
                        String table_id = (builder.toString()).replace("x", "table_id");
                        String fk_table_id = (builder.toString()).replace("x", "fk_table_id");

                        String sql = "delete from system_tables where " + table_id;
                        addBatch(s, sql);

                        sql = "delete from system_columns where " + table_id;
                        addBatch(s, sql);

                        sql = "delete from system_indexes where " + table_id;
                        addBatch(s, sql);

                        sql = "delete from system_foreign_keys where " + fk_table_id;
                        addBatch(s, sql);

                        executeBatch(s);
                        s.close();
                        batchSize = 0;
                        builder.setLength(0);
                    }
                }
                if (batchSize > 0)
                {
                    s = c.createStatement();
                    String table_id = (builder.toString()).replace("x", "table_id");
                    String fk_table_id = (builder.toString()).replace("x", "fk_table_id");

                    String sql = "delete from system_tables where " + table_id;
                    addBatch(s, sql);

                    sql = "delete from system_columns where " + table_id;
                    addBatch(s, sql);

                    sql = "delete from system_indexes where " + table_id;
                    addBatch(s, sql);

                    sql = "delete from system_foreign_keys where " + fk_table_id;
                    addBatch(s, sql);

                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                }
            }

            // ancestors written as schema, catalog and datasource
            int[] ancestorTypes     = new int[] {1, 1, 8};
            // ancestorTypes, ancestorSubtypes, ancestorIds and ancestorNames line up by slot: slot
            // 0 is the schema, 1 the catalog and 2 the datasource, and ancestorTypes[i] with
            // ancestorSubtypes[i] go with slot i. The id and name arrays are shared by every row
            // written in this method.
            int[] ancestorSubtypes  = new int[] {-102, -101, 32100};
            int[] ancestorIds       = new int[3];
            String[] ancestorNames  = new String[3];
            if (createdTables.size() > 0)
            {
                String sql = "insert into system_tables (" +
                             "table_id,table_name,table_type,cardinality,schema_id,schema_name," +
                             " catalog_id,catalog_name,datasource_id,datasource_name," +
                             " annotation,owner_id,cid" +
                             ") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
                // One row per created table. Parameters follow the column list: 1 table_id, 3
                // table_type, 5 to 10 the three ancestor id and name pairs, 11 the annotation, 13
                // cid.
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for (Iterator it = createdTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    // table_type is TABLE when the ddlTarget attribute is true. A missing
                    // attribute counts as false, and then showViewsAsTables chooses between TABLE
                    // and VIEW.
                    Boolean ddlTarget = (Boolean)mi.getAttributeInternal("ddlTarget");
                    if (ddlTarget != null && ddlTarget)
                    {
                        ps.setString(3, "TABLE");
                    }
                    else
                    {
                        if (showViewsAsTables)
                        {
                            ps.setString(3, "TABLE");
                        }
                        else
                        {
                            ps.setString(3, "VIEW");
                        }
                    }
                    // cardinality is always written as NULL.
                    ps.setNull(4, java.sql.Types.INTEGER);

                    // Reset before each call so a slot the call leaves unset reads as 0 and null
                    // rather than the previous row's ancestor. An id of 0 is taken as no ancestor,
                    // and then both id and name are written as SQL NULL.
                    Arrays.fill(ancestorIds, 0);
                    Arrays.fill(ancestorNames, null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if (ancestorIds[0] != 0)
                    {
                        ps.setInt(5, ancestorIds[0]);
                        ps.setString(6, ancestorNames[0]);
                    }
                    else
                    {
                        ps.setNull(5, java.sql.Types.INTEGER);
                        ps.setNull(6, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[1] != 0)
                    {
                        ps.setInt(7, ancestorIds[1]);
                        ps.setString(8, ancestorNames[1]);
                    }
                    else
                    {
                        ps.setNull(7, java.sql.Types.INTEGER);
                        ps.setNull(8, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[2] != 0)
                    {
                        ps.setInt(9, ancestorIds[2]);
                        ps.setString(10, ancestorNames[2]);
                    }
                    else
                    {
                        ps.setNull(9, java.sql.Types.INTEGER);
                        ps.setNull(10, java.sql.Types.VARCHAR);
                    }
                    ps.setString(11, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(12, mi.state.uid);

                    ps.setInt(13, mi.state.cid);
                    addBatch(ps);
                    batchSize++;
                    // A batch is sent every getBatchSize(1) rows, and the partial batch left at
                    // the end runs after the loop.
                    if (batchSize == getBatchSize(1))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    executeBatch(ps);
                }
                ps.close();
            }
            // update tables here only. Columns and indexes in sys_tables are managed below.
            if (updatedTables.size() > 0)
            {
                // Same values as the insert, but table_id moves to the last parameter, 13, for the
                // where clause. Only the system_tables row is rewritten here.
                String sql = "update system_tables set " +
                             "table_name=?,table_type=?,cardinality=?," +
                             " schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?," +
                             " annotation=?,owner_id=?,cid=? " +
                             "where table_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    ps.setString(1, mi.state.name);
                    Boolean ddlTarget = (Boolean)mi.getAttributeInternal("ddlTarget");
                    if (ddlTarget != null && ddlTarget)
                    {
                        ps.setString(2, "TABLE");
                    }
                    else
                    {
                        if (showViewsAsTables)
                        {
                            ps.setString(2, "TABLE");
                        }
                        else
                        {
                            ps.setString(2, "VIEW");
                        }
                    }
                    ps.setNull(3, java.sql.Types.INTEGER);

                    Arrays.fill(ancestorIds, 0);
                    Arrays.fill(ancestorNames, null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if (ancestorIds[0] != 0)
                    {
                        ps.setInt(4, ancestorIds[0]);
                        ps.setString(5, ancestorNames[0]);
                    }
                    else
                    {
                        ps.setNull(4, java.sql.Types.INTEGER);
                        ps.setNull(5, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[1] != 0)
                    {
                        ps.setInt(6, ancestorIds[1]);
                        ps.setString(7, ancestorNames[1]);
                    }
                    else
                    {
                        ps.setNull(6, java.sql.Types.INTEGER);
                        ps.setNull(7, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[2] != 0)
                    {
                        ps.setInt(8, ancestorIds[2]);
                        ps.setString(9, ancestorNames[2]);
                    }
                    else
                    {
                        ps.setNull(8, java.sql.Types.INTEGER);
                        ps.setNull(9, java.sql.Types.VARCHAR);
                    }
                    ps.setString(10, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(11, mi.state.uid);

                    ps.setInt(12, mi.state.cid);
                    ps.setInt(13, mi.state.id);
                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(1))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    executeBatch(ps);
                }
                closeStatement(ps);
            }

            // get columns, indexes and keys for all updated tables and compare to dirtyTables
            // to see if we need to insert or update them
            HashSet existingColumnKeys  = null;
            // The three sets stay null when no rows are found, and every later check reads null as
            // nothing stored, so all entries are inserted. Keys are IdPair(table_id, column_id)
            // for columns, IdTriple(index_id, ordinal_position, table_id) for indexes and
            // IdTriple(fk_id, ordinal_position, fk_table_id) for foreign keys. The table id is
            // first in the pair but third, id3, in the triples, which the removal loops rely on.
            HashSet existingIndexKeys   = null;
            HashSet existingFKeyKeys    = null;
            StringBuilder updatedTableIds = new StringBuilder();
            // Only updated tables are looked up; created tables are taken to have no column, index
            // or foreign key rows yet. Their ids go out 1000 per in list, like the deletes, and
            // each chunk runs three queries that add to the same sets.
            if (updatedTables.size() > 0)
            {
                int batchSize = 0;
                for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    if (batchSize > 0)
                    {
                        updatedTableIds.append(',');
                    }
                    updatedTableIds.append(mi.getIdInternal());
                    if (++batchSize == 1000)
                    {
                        s = c.createStatement();
                        String sql = "select distinct table_id,column_id from system_columns " +
                                     "where table_id in (" + updatedTableIds.toString() + ")";
                        r = executeQuery(s, sql);
                        while (r.next())
                        {
                            if (existingColumnKeys == null)
                            {
                                existingColumnKeys = new HashSet();
                            }
                            existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                        }
                        r.close();
                        s.close();

                        sql = "select index_id, ordinal_position, table_id from system_indexes " +
                              "where table_id in (" + updatedTableIds.toString() + ")";
                        s = c.createStatement();
                        r = executeQuery(s, sql);
                        while (r.next())
                        {
                            if (existingIndexKeys == null)
                            {
                                existingIndexKeys = new HashSet();
                            }
                            existingIndexKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                        }
                        r.close();
                        s.close();

                        sql = "select fk_id, ordinal_position, fk_table_id from system_foreign_keys " +
                              "where fk_table_id in (" + updatedTableIds.toString() + ")";
                        s = c.createStatement();
                        r = executeQuery(s, sql);
                        while (r.next())
                        {
                            if (existingFKeyKeys == null)
                            {
                                existingFKeyKeys = new HashSet();
                            }
                            existingFKeyKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                        }
                        r.close();
                        s.close();
                        batchSize = 0;
                        updatedTableIds = new StringBuilder();
                    }
                }
                if (batchSize > 0)
                {
                    s = c.createStatement();
                    String sql = "select distinct table_id,column_id from system_columns " +
                                 "where table_id in (" + updatedTableIds.toString() + ")";
                    r = executeQuery(s, sql);
                    while (r.next())
                    {
                        if (existingColumnKeys == null)
                        {
                            existingColumnKeys = new HashSet();
                        }
                        existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                    }
                    r.close();
                    s.close();

                    sql = "select index_id, ordinal_position, table_id from system_indexes " +
                          "where table_id in (" + updatedTableIds.toString() + ")";
                    s = c.createStatement();
                    r = executeQuery(s, sql);
                    while (r.next())
                    {
                        if (existingIndexKeys == null)
                        {
                            existingIndexKeys = new HashSet();
                        }
                        existingIndexKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                    }
                    r.close();
                    s.close();

                    sql = "select fk_id, ordinal_position, fk_table_id from system_foreign_keys " +
                          "where fk_table_id in (" + updatedTableIds.toString() + ")";
                    s = c.createStatement();
                    r = executeQuery(s, sql);
                    while (r.next())
                    {
                        if (existingFKeyKeys == null)
                        {
                            existingFKeyKeys = new HashSet();
                        }
                        existingFKeyKeys.add(new IdTriple(r.getInt(1), r.getInt(2), r.getInt(3)));
                    }
                    r.close();
                    s.close();
                    batchSize = 0;
                }
            }

            List dirtyTables = null;
            if (createdTables.size() > 0 || updatedTables.size() > 0)
            {
                // Created tables come first, then updated ones. Both get the same column, index
                // and foreign key handling; the snapshot alone decides insert or update per row,
                // and for created tables it holds nothing.
                dirtyTables = new ArrayList(createdTables.size() + updatedTables.size());
                dirtyTables.addAll(createdTables);
                dirtyTables.addAll(updatedTables);
            }

            // Collects the distinct cids of all dirty tables, each followed by a comma, for the
            // cid not in list used when stale columns are removed. The set keeps a cid from being
            // listed twice when several tables share it.
            StringBuilder cidsAsInStr = new StringBuilder();
            Set<Integer> set = new HashSet<Integer>();
            if (dirtyTables != null && dirtyTables.size() > 0)
            {
                // add the columns first and then update
                String sql = "insert into system_columns (column_id,column_name,data_type,ordinal_position," +
                             "jdbc_data_type,column_length,column_precision,column_scale,column_radix," +
                             "nullable,is_nullable,table_id,table_name," +
                             "schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name," +
                             "annotation,owner_id, cid, has_col_priv" +
                             ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                             ",?,?,?,?)";
                ps = c.prepareStatement(sql);
                int cid = 0;
                int batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    // A link supplies the id, name, ancestors, owner and cid of every row, while
                    // columns, indexes and keys are read from its target table; a link whose
                    // target is null writes nothing. Each pass below resolves the table the same
                    // way, with getTargetInternal(false).
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }
                    // The cid is recorded before the null-target check below, so a link without a
                    // target still adds its cid to the list kept by the column removal.
                    cid = mi.state.cid;
                    if (set.add(new Integer(cid)))
                    {
                        // When the number of distinct cids reaches a multiple of 1000, the
                        // trailing comma is swapped for ") and cid not in (", so no single list
                        // holds more than 1000 values. The check runs after the new cid is in the
                        // set but before it is appended, so the first list holds 999 cids and each
                        // later one 1000. With 2500 distinct cids the text ends up as three lists
                        // of 999, 1000 and 501 values.
                        if (set.size() >= 1000 && set.size() % 1000 == 0)
                        {
                            cidsAsInStr.deleteCharAt(cidsAsInStr.length() - 1);
                            cidsAsInStr.append(
                            ") and cid not in (");
                        }
                        cidsAsInStr.append(cid).append(",");
                    }
                    if (table == null)
                    {
                        continue;
                    }
                    // For a TableState the index-sensitive record type is read, otherwise the
                    // plain data type; either has to be a RecordDataType or the cast fails.
                    RecordDataType tableType = (RecordDataType)(table.state instanceof TableState ?
                                                ((TableState)table.state).getIndexSensitiveDataType() : table.state.getDataType());
                    for (int i = 0; i < tableType.getNumElements(); i++)
                    {
                        RecordElement col = tableType.getElement(i);
                        // Only columns missing from the snapshot are inserted; present ones are
                        // left to the update pass below.
                        if (existingColumnKeys == null ||
                            !existingColumnKeys.contains(new IdPair(mi.state.id, col.getId())))
                        {
                            DataType colType = col.getDataType();
                            ps.setInt(1, col.getId());
                            ps.setString(2, col.getName());
                            ps.setString(3, JdbcDataTypes.getBestJdbcDataTypeBaseName(colType));
                            // ordinal_position is 1-based, so element 0 is written as 1.
                            ps.setInt(4, i + 1);
                            int jdbcDataType = JdbcDataTypes.getJdbcType(colType);
                            ps.setInt(5, jdbcDataType);

                            // A negative length means none is known and is written as NULL.
                            long length = getColumnLength(colType);
                            if (length < 0)
                            {
                                ps.setNull(6, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                ps.setInt(6, (int)length);
                            }
                            // precision and scale
                            if (colType.getBaseType() != 263)
                            {
                                // Precision and scale come from PrimitiveDataType only for base
                                // type 263, and every other type gets NULL. The cast relies on a
                                // type with that base being a PrimitiveDataType.
                                ps.setNull(7, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                ps.setInt(7, ((PrimitiveDataType)colType).getMaxDigits());
                            }
                            if (colType.getBaseType() != 263)
                            {
                                ps.setNull(8, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                ps.setInt(8, ((PrimitiveDataType)colType).getMaxFractionalDigits());
                            }
                            if (colType.getBaseType() != 264 && colType.getBaseType() != 265 && colType.getBaseType() != 263)
                            {
                                ps.setNull(9, java.sql.Types.INTEGER);
                            }
                            else
                            {
                                // numeric types use radix 10
                                ps.setInt(9, 10);
                            }
                            // The written pair follows DatabaseMetaData.getColumns: NULLABLE 1
                            // with IS_NULLABLE YES, 0 with NO, and 2 with an empty string for
                            // unknown. Any isNullable value other than 1 or 2 is written as
                            // unknown.
                            switch (col.isNullable())
                            {
                                case 1:
                                    ps.setInt(10, 1);
                                    ps.setString(11, "YES");
                                    break;

                                case 2:
                                    ps.setInt(10, 0);
                                    ps.setString(11, "NO");
                                    break;

                                default:
                                    ps.setInt(10, 2);
                                    ps.setString(11, "");
                                    break;
                            }
                            ps.setInt(12, mi.state.id);
                            ps.setString(13, mi.state.name);
                            Arrays.fill(ancestorIds, 0);
                            Arrays.fill(ancestorNames, null);
                            mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                            if (ancestorIds[0] != 0)
                            {
                                ps.setInt(14, ancestorIds[0]);
                                ps.setString(15, ancestorNames[0]);
                            }
                            else
                            {
                                ps.setNull(14, java.sql.Types.INTEGER);
                                ps.setNull(15, java.sql.Types.VARCHAR);
                            }
                            if (ancestorIds[1] != 0)
                            {
                                ps.setInt(16, ancestorIds[1]);
                                ps.setString(17, ancestorNames[1]);
                            }
                            else
                            {
                                ps.setNull(16, java.sql.Types.INTEGER);
                                ps.setNull(17, java.sql.Types.VARCHAR);
                            }
                            if (ancestorIds[2] != 0)
                            {
                                ps.setInt(18, ancestorIds[2]);
                                ps.setString(19, ancestorNames[2]);
                            }
                            else
                            {
                                ps.setNull(18, java.sql.Types.INTEGER);
                                ps.setNull(19, java.sql.Types.VARCHAR);
                            }
                            ps.setString(20, getSystemTableAnnotation(col.getAnnotation()));
                            ps.setInt(21, mi.state.uid);
                            ps.setInt(22, mi.state.cid);

                            // The privilege entry is removed as soon as its column is inserted, so
                            // the final pass only touches columns that were not inserted here. A
                            // column without an entry, or a null map, gets has_col_priv false.
                            Boolean hasColPriv = Boolean.FALSE;
                            if (columnPrivilegesMap != null)
                            {
                                hasColPriv = (Boolean) columnPrivilegesMap.remove(new Integer(col.getId()));
                            }
                            if (hasColPriv == null)
                            {
                                hasColPriv = Boolean.FALSE;
                            }
                            ps.setBoolean(23, hasColPriv.booleanValue());
                            addBatch(ps);
                            batchSize++;
                            if (batchSize == getBatchSize(1))
                            {
                                batchSize = 0;
                                executeBatch(ps);
                            }
                        }
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                // Reached only when the snapshot found column rows; with none, nothing needs
                // updating and no stale column can exist for the updated tables.
                if (existingColumnKeys != null && existingColumnKeys.size() > 0)
                {
                    // update the columns that are already present
                    sql = "update system_columns set " +
                          "column_name=?,data_type=?,ordinal_position=?,jdbc_data_type=?," +
                          "column_length=?,column_precision=?,column_scale=?,column_radix=?," +
                          "nullable=?,is_nullable=?,table_name=?," +
                          "schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?," +
                          "annotation=?,owner_id=?,cid=? " +
                          "where column_id=? and table_id=?";
                    // Carries the insert's values except column_id, table_id and has_col_priv. The
                    // first two move to the where clause as parameters 21 and 22, and has_col_priv
                    // is set by the final privilege pass.
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl mi = (MetadataImpl)it.next();
                        TableImpl table = null;
                        LinkImpl link = null;
                        if (mi instanceof LinkImpl)
                        {
                            link = (LinkImpl)mi;
                            table = (TableImpl)link.getTargetInternal(false);
                        }
                        else
                        {
                            table = (TableImpl)mi;
                        }
                        cid = mi.state.cid;

                        if (table == null)
                        {
                            continue;
                        }
                        RecordDataType tableType = (RecordDataType)(table.state instanceof TableState ?
                                                    ((TableState)table.state).getIndexSensitiveDataType() : table.state.getDataType());
                        for (int i = 0; i < tableType.getNumElements(); i++)
                        {
                            RecordElement col = tableType.getElement(i);
                            // Only columns present in the snapshot are updated here; the rest were
                            // inserted above.
                            if (existingColumnKeys.contains(new IdPair(mi.state.id, col.getId())))
                            {
                                DataType colType = col.getDataType();
                                ps.setString(1, col.getName());
                                ps.setString(2, JdbcDataTypes.getBestJdbcDataTypeBaseName(colType));
                                ps.setInt(3, i + 1);
                                int jdbcDataType = JdbcDataTypes.getJdbcType(colType);
                                ps.setInt(4, jdbcDataType);

                                long length = getColumnLength(colType);
                                if (length < 0)
                                {
                                    ps.setNull(5, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    ps.setInt(5, (int)length);
                                }
                                // precision and scale
                                if (colType.getBaseType() != 263)
                                {
                                    ps.setNull(6, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    ps.setInt(6, ((PrimitiveDataType)colType).getMaxDigits());
                                }
                                if (colType.getBaseType() != 263)
                                {
                                    ps.setNull(7, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    ps.setInt(7, ((PrimitiveDataType)colType).getMaxFractionalDigits());
                                }
                                if (colType.getBaseType() != 264 && colType.getBaseType() != 265 && colType.getBaseType() != 263)
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                }
                                else
                                {
                                    // numeric types use radix 10
                                    ps.setInt(8, 10);
                                }
                                switch (col.isNullable())
                                {
                                    case 1:
                                        ps.setInt(9, 1);
                                        ps.setString(10, "YES");
                                        break;

                                    case 2:
                                        ps.setInt(9, 0);
                                        ps.setString(10, "NO");
                                        break;

                                    default:
                                        ps.setInt(9, 2);
                                        ps.setString(10, "");
                                        break;
                                }
                                ps.setString(11, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(12, ancestorIds[0]);
                                    ps.setString(13, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(12, java.sql.Types.INTEGER);
                                    ps.setNull(13, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(14, ancestorIds[1]);
                                    ps.setString(15, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(14, java.sql.Types.INTEGER);
                                    ps.setNull(15, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(16, ancestorIds[2]);
                                    ps.setString(17, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(16, java.sql.Types.INTEGER);
                                    ps.setNull(17, java.sql.Types.VARCHAR);
                                }
                                ps.setString(18, getSystemTableAnnotation(col.getAnnotation()));
                                ps.setInt(19, mi.state.uid);
                                ps.setInt(20, mi.state.cid);

                                ps.setInt(21, col.getId());
                                ps.setInt(22, mi.state.id);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    //Remove any columns that existed but are no longer there, based on the 'cid'.
                    String cidStr = cidsAsInStr.substring(0, cidsAsInStr.length() - 1);
                    updatedTableIds = new StringBuilder();
                    if (updatedTables.size() > 0)
                    {
                        batchSize = 0;
                        for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                        {
                            MetadataImpl mi = (MetadataImpl)it.next();
                            if (batchSize > 0)
                            {
                                updatedTableIds.append(',');
                            }
                            updatedTableIds.append(mi.getIdInternal());
                            // For each updated table, its column rows whose cid matches none of
                            // the cids of the dirty tables are deleted; the match is by cid, not
                            // by column id. Table ids are sent 1000 at a time, and the same cid
                            // text is reused for every chunk.
                            if (++batchSize == 1000)
                            {
                                s = c.createStatement();
                                sql = "delete from system_columns " +
                                      "where table_id in (" + updatedTableIds.toString() + ")" +
                                      " and cid not in (" + cidStr+ ")";
                                executeUpdate(s, sql);
                                s.close();
                                batchSize = 0;
                                updatedTableIds = new StringBuilder();
                            }
                        }
                        //run the query if there was any remaining
                        if (batchSize > 0)
                        {
                            s = c.createStatement();
                            sql = "delete from system_columns " +
                                  "where table_id in (" + updatedTableIds.toString() + ")" +
                                  " and cid not in (" + cidStr + ")";
                            executeUpdate(s, sql);
                            s.close();
                        }
                    }
                }

                // add the indexes first and then update
                sql = "insert into system_indexes (index_id,index_name,column_name,ordinal_position," +
                      "sort_order,table_id,table_name," +
                      "schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name," +
                      "owner_id,isunique, iskey, cid, index_type" +
                      ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                      ")";
                // One row per index column, keyed by index_id, ordinal_position and table_id.
                ps = c.prepareStatement(sql);
                cid = 0;
                batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }
                    cid = mi.state.cid;

                    if (table == null)
                    {
                        continue;
                    }
                    for (Iterator indexIt = table.getIndexNamesInternal(); indexIt.hasNext(); )
                    {
                        String idxName = (String)indexIt.next();
                        IndexImpl idx = (IndexImpl)table.getIndexInternal(idxName, false);
                        RecordDataType idxType = (RecordDataType)idx.element.getDataType();
                        // An index without a column type or without elements still gets one row,
                        // at ordinal_position 0 with column_name and sort_order NULL, so it
                        // remains listed. Its snapshot key therefore uses position 0.
                        if (idxType == null || idxType.getNumElements() == 0)
                        {
                            // create a dummy entry for this index
                            if (existingIndexKeys == null ||
                                !existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), 0, mi.state.id)))
                            {
                                ps.setInt(1, idx.getIdInternal());
                                // Empty names are stored as NULL. This row takes its name from
                                // idxName, while column rows take it from idx.element.getName().
                                ps.setString(2, (idxName != null && idxName.length() != 0) ? idxName : null);
                                ps.setNull(3, java.sql.Types.VARCHAR);
                                ps.setInt(4, 0);
                                ps.setNull(5, java.sql.Types.CHAR);
                                ps.setInt(6, mi.state.id);
                                ps.setString(7, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(8, ancestorIds[0]);
                                    ps.setString(9, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(10, ancestorIds[1]);
                                    ps.setString(11, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(12, ancestorIds[2]);
                                    ps.setString(13, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(12, java.sql.Types.INTEGER);
                                    ps.setNull(13, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(14, mi.state.uid);
                                ps.setBoolean(15, idx.isUniqueInternal());
                                // iskey is true only for index type 5, and the type itself is also
                                // stored, narrowed to a short, in index_type.
                                ps.setBoolean(16, idx.getIndexTypeInternal() == 5);
                                ps.setInt(17, cid);
                                ps.setShort(18, (short) idx.getIndexTypeInternal());
                                addBatch(ps);
                                if (++batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                            continue;
                        }
                        for (int col = 0; col < idxType.getNumElements(); col++)
                        {
                            // Positions are 1-based, the same numbering as the keys read from
                            // system_indexes.
                            int pos = col + 1;
                            // A position missing from the snapshot is inserted; one present is
                            // left to the update pass.
                            if (existingIndexKeys == null ||
                                !existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), pos, mi.state.id)))
                            {
                                // add this index column
                                ps.setInt(1, idx.getIdInternal());
                                String elName = idx.element.getName();
                                ps.setString(2, (elName != null && elName.length() != 0) ? elName : null);
                                ps.setString(3, idxType.getElementName(col));
                                ps.setInt(4, pos);
                                switch (idxType.getElementDirection(col))
                                {
                                    case 1 :
                                        ps.setString(5, "A");
                                        break;

                                    case 2 :
                                        ps.setString(5, "D");
                                        break;

                                    case 0 :
                                        ps.setNull(5, java.sql.Types.CHAR);
                                        break;
                                }
                                ps.setInt(6, mi.state.id);
                                ps.setString(7, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(8, ancestorIds[0]);
                                    ps.setString(9, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(10, ancestorIds[1]);
                                    ps.setString(11, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(12, ancestorIds[2]);
                                    ps.setString(13, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(12, java.sql.Types.INTEGER);
                                    ps.setNull(13, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(14, mi.state.uid);
                                ps.setBoolean(15, idx.isUniqueInternal());
                                ps.setBoolean(16, idx.getIndexTypeInternal() == 5);
                                ps.setInt(17, cid);
                                ps.setShort(18, (short) idx.getIndexTypeInternal());
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                // Reached only when the snapshot found index rows; both the update and the removal
                // of dropped indexes depend on it.
                if (existingIndexKeys != null && existingIndexKeys.size() > 0)
                {
                    // update the indexes that are already present
                    sql = "update system_indexes set " +
                          "index_name=?,column_name=?,ordinal_position=?,sort_order=?,table_name=?," +
                          "schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?," +
                          "owner_id=?, isunique=?,iskey=?,cid=?,index_type=? " +
                          "where index_id=? and ordinal_position=? and table_id=? ";
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl mi = (MetadataImpl)it.next();
                        TableImpl table = null;
                        LinkImpl link = null;
                        if (mi instanceof LinkImpl)
                        {
                            link = (LinkImpl)mi;
                            table = (TableImpl)link.getTargetInternal(false);
                        }
                        else
                        {
                            table = (TableImpl)mi;
                        }
                        cid = mi.state.cid;

                        if (table == null)
                        {
                            continue;
                        }
                        for (Iterator indexIt = table.getIndexNamesInternal(); indexIt.hasNext(); )
                        {
                            String idxName = (String)indexIt.next();
                            IndexImpl idx = (IndexImpl)table.getIndexInternal(idxName, false);
                            RecordDataType idxType = (RecordDataType)idx.element.getDataType();
                            if (idxType == null || idxType.getNumElements() == 0)
                            {
                                // Only position-0 rows already stored are updated; new ones were
                                // inserted above.
                                if (!existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), 0, mi.state.id)))
                                {
                                    continue;
                                }
                                // update the index element
                                ps.setString(1, (idxName != null && idxName.length() != 0) ? idxName : null);
                                ps.setNull(2, java.sql.Types.VARCHAR);
                                ps.setInt(3, 0);
                                ps.setNull(4, java.sql.Types.CHAR);
                                ps.setString(5, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(6, ancestorIds[0]);
                                    ps.setString(7, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(6, java.sql.Types.INTEGER);
                                    ps.setNull(7, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(8, ancestorIds[1]);
                                    ps.setString(9, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(10, ancestorIds[2]);
                                    ps.setString(11, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(12, mi.state.uid);
                                ps.setBoolean(13, idx.isUniqueInternal());
                                ps.setBoolean(14, idx.getIndexTypeInternal() == 5);
                                ps.setInt(15, cid);
                                ps.setShort(16, (short) idx.getIndexTypeInternal());

                                ps.setInt(17, idx.getIdInternal());
                                ps.setNull(18, java.sql.Types.SMALLINT);
                                ps.setInt(19, mi.state.id);
                                addBatch(ps);
                                if (++batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                                continue;
                            }
                            for (int col = 0; col < idxType.getNumElements(); col++)
                            {
                                int pos = col + 1;
                                // Updates only positions present in the snapshot, with index_id,
                                // position and table_id as parameters 17 to 19 for the where
                                // clause.
                                if (existingIndexKeys.contains(new IdTriple(idx.getIdInternal(), pos, mi.state.id)))
                                {
                                    // update the index column
                                    String elName = idx.element.getName();
                                    ps.setString(1, (elName != null && elName.length() != 0) ? elName : null);
                                    ps.setString(2, idxType.getElementName(col));
                                    ps.setInt(3, pos);
                                    switch (idxType.getElementDirection(col))
                                    {
                                        case 1 :
                                            ps.setString(4, "A");
                                            break;

                                        case 2 :
                                            ps.setString(4, "D");
                                            break;

                                        case 0 :
                                            ps.setNull(4, java.sql.Types.CHAR);
                                            break;
                                    }
                                    ps.setString(5, mi.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(6, ancestorIds[0]);
                                        ps.setString(7, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(6, java.sql.Types.INTEGER);
                                        ps.setNull(7, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(8, ancestorIds[1]);
                                        ps.setString(9, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(8, java.sql.Types.INTEGER);
                                        ps.setNull(9, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(10, ancestorIds[2]);
                                        ps.setString(11, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(10, java.sql.Types.INTEGER);
                                        ps.setNull(11, java.sql.Types.VARCHAR);
                                    }

                                    ps.setInt(12, mi.state.uid);
                                    ps.setBoolean(13, idx.isUniqueInternal());
                                    ps.setBoolean(14, idx.getIndexTypeInternal() == 5);
                                    ps.setInt(15, cid);
                                    ps.setShort(16, (short) idx.getIndexTypeInternal());

                                    ps.setInt(17, idx.getIdInternal());
                                    ps.setInt(18, pos);
                                    ps.setInt(19, mi.state.id);
                                    addBatch(ps);
                                    if (++batchSize == getBatchSize(1))
                                    {
                                        batchSize = 0;
                                        executeBatch(ps);
                                    }
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    // remove any indexes that may have existed but are no longer there
                    // compare existingIndexKeys to the indexes of the updated tables
                    sql = "delete from system_indexes where table_id = ? and index_id = ?";
                    ps = c.prepareStatement(sql);
                    // Updated tables by id, used to find the table that owns each stored key
                    // through its id3.
                    HashMap updatedMap = new HashMap((int)(updatedTables.size() * 1.25));
                    for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl table = (MetadataImpl)it.next();
                        updatedMap.put(new Integer(table.getIdInternal()), table);
                    }
                    // An index's rows are deleted only when the owning updated table no longer has
                    // any index with that id. Keys of tables outside updatedTables, and tables
                    // reached through a link without target, are skipped. The delete takes every
                    // position of the index at once, and a repeat for another stored position of
                    // the same index matches no rows.
                    for (Iterator indexIt = existingIndexKeys.iterator(); indexIt.hasNext(); )
                    {
                        IdTriple index = (IdTriple)indexIt.next();
                        MetadataImpl mi = (MetadataImpl)updatedMap.get(new Integer(index.id3));
                        if (mi != null)
                        {
                            TableImpl table = null;
                            LinkImpl link = null;
                            if (mi instanceof LinkImpl)
                            {
                                link = (LinkImpl)mi;
                                table = (TableImpl)link.getTargetInternal(false);
                            }
                            else
                            {
                                table = (TableImpl)mi;
                            }

                            if (table == null)
                            {
                                continue;
                            }
                            boolean found = false;
                            for (Iterator tableIndexIt = table.getIndexNamesInternal(); tableIndexIt.hasNext(); )
                            {
                                String idxName = (String)tableIndexIt.next();
                                IndexImpl idx = (IndexImpl)table.getIndexInternal(idxName, false);
                                if (idx.getIdInternal() == index.id1)
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                ps.setInt(1, index.id3);
                                ps.setInt(2, index.id1);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();
                }

                // add the foreign keys  and then update
                sql = "insert into system_foreign_keys (fk_id,fk_name,ordinal_position," +
                      "fk_column_name, fk_table_id,fk_table_name,fk_schema_id,fk_schema_name," +
                      "fk_catalog_id,fk_catalog_name,fk_datasource_id,fk_datasource_name," +
                      "pk_column_name, pk_table_id,pk_table_name,pk_schema_id,pk_schema_name," +
                      "pk_catalog_id,pk_catalog_name,pk_datasource_id,pk_datasource_name," +
                      "owner_id,cid, pk_name" +
                      ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                      ")";
                // One row per foreign key column, keyed by fk_id, ordinal_position and
                // fk_table_id.
                ps = c.prepareStatement(sql);
                cid = 0;
                batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }
                    cid = mi.state.cid;

                    if (table == null)
                    {
                        continue;
                    }
                    for (Iterator fkeyIt = table.getForeignKeyNamesInternal(); fkeyIt.hasNext(); )
                    {
                        String fkName = (String)fkeyIt.next();
                        ForeignKeyImpl fk = (ForeignKeyImpl)table.getForeignKeyInternal(fkName, false);
                        RecordDataType fkType = (RecordDataType)fk.element.getDataType();
                        if (fkType == null || fkType.getNumElements() == 0)
                        {
                            // no entry is created for a foreign key without columns
                            continue;
                        }
                        for (int col = 0; col < fkType.getNumElements(); col++)
                        {
                            int pos = col + 1;
                            // A position missing from the snapshot is inserted; one present is
                            // left to the update pass.
                            if (existingFKeyKeys == null ||
                                !existingFKeyKeys.contains(new IdTriple(fk.getIdInternal(), pos, mi.state.id)))
                            {
                                // add this foreign key column
                                fk.element.getName();
                                TableImpl pkTable = null;
                                String pkTableName = fk.getPrimaryKeyTableNameInternal();
                                if(pkTableName == null || fk.getImpactLevel() != 0)
                                {
                                    // the primary key table is unknown or the key is impacted
                                    continue;
                                }
                                pkTable = (TableImpl)fk.connection.getResourceInternal(new Path(pkTableName), (short)2, true, false);
                                if(pkTable == null)
                                {
                                    // the primary key table does not exist
                                    continue;
                                }
                                // link is null when the dirty entry is a plain table, and is
                                // passed to getPrimaryKeyTableLink as it is. A null result leads
                                // to the path-only row written below.
                                LinkImpl pkLink = getPrimaryKeyTableLink(link, pkTable);
                                RecordElement colEl = fkType.getElement(col);
                                ps.setInt(1, fk.getIdInternal());
                                ps.setString(2, (fkName != null && fkName.length() != 0) ? fkName : null);
                                ps.setInt(3, pos);
                                ps.setString(4, colEl.getName());
                                ps.setInt(5, mi.state.id);
                                ps.setString(6, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(7, ancestorIds[0]);
                                    ps.setString(8, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(7, java.sql.Types.INTEGER);
                                    ps.setNull(8, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(9, ancestorIds[1]);
                                    ps.setString(10, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(9, java.sql.Types.INTEGER);
                                    ps.setNull(10, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(11, ancestorIds[2]);
                                    ps.setString(12, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(11, java.sql.Types.INTEGER);
                                    ps.setNull(12, java.sql.Types.VARCHAR);
                                }

                                // pk_column_name is taken from the column element's namespace.
                                if (pkLink != null)
                                {
                                    ps.setString(13, colEl.getNamespace());
                                    ps.setInt(14, pkLink.state.id);
                                    ps.setString(15, pkLink.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    pkLink.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(16, ancestorIds[0]);
                                        ps.setString(17, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(16, java.sql.Types.INTEGER);
                                        ps.setNull(17, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(18, ancestorIds[1]);
                                        ps.setString(19, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(18, java.sql.Types.INTEGER);
                                        ps.setNull(19, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(20, ancestorIds[2]);
                                        ps.setString(21, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(20, java.sql.Types.INTEGER);
                                        ps.setNull(21, java.sql.Types.VARCHAR);
                                    }
                                }
                                else
                                {
                                    // Without a link for the primary key table, pk_table_id 0
                                    // together with the raw pkTableName marks the row as referring
                                    // by path only, and the pk ancestor columns stay NULL. The
                                    // resolve pass at the end of this block fills the pk fields of
                                    // rows carrying that 0, so the two must agree on it.
                                    ps.setString(13, colEl.getNamespace());
                                    ps.setInt(14, 0);
                                    ps.setString(15, pkTableName);
                                    ps.setNull(16, java.sql.Types.INTEGER);
                                    ps.setNull(17, java.sql.Types.VARCHAR);
                                    ps.setNull(18, java.sql.Types.INTEGER);
                                    ps.setNull(19, java.sql.Types.VARCHAR);
                                    ps.setNull(20, java.sql.Types.INTEGER);
                                    ps.setNull(21, java.sql.Types.VARCHAR);
                                }
                                ps.setInt(22, mi.state.uid);
                                ps.setInt(23, cid);
                                ps.setString(24, fk.getPrimaryKeyNameInternal());
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                if (existingFKeyKeys != null && existingFKeyKeys.size() > 0)
                {
                    // update the foreign keys that are already present
                    sql = "update system_foreign_keys set " +
                          "fk_name=?,ordinal_position=?," +
                          "fk_column_name=?,fk_table_id=?,fk_table_name=?,fk_schema_id=?,fk_schema_name=?," +
                          "fk_catalog_id=?,fk_catalog_name=?,fk_datasource_id=?,fk_datasource_name=?," +
                          "pk_column_name=?,pk_table_id=?,pk_table_name=?,pk_schema_id=?,pk_schema_name=?," +
                          "pk_catalog_id=?,pk_catalog_name=?,pk_datasource_id=?,pk_datasource_name=?," +
                          "owner_id=?, cid=?, pk_name=? " +
                          "where fk_id=? and ordinal_position=? and fk_table_id=? ";
                    // Unlike the insert, a key whose primary table has no link is skipped, so its
                    // stored row keeps the pk values it already had.
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl mi = (MetadataImpl)it.next();
                        TableImpl table = null;
                        LinkImpl link = null;
                        if (mi instanceof LinkImpl)
                        {
                            link = (LinkImpl)mi;
                            table = (TableImpl)link.getTargetInternal(false);
                        }
                        else
                        {
                            table = (TableImpl)mi;
                        }
                        cid = mi.state.cid;

                        if (table == null)
                        {
                            continue;
                        }
                        for (Iterator indexIt = table.getForeignKeyNamesInternal(); indexIt.hasNext(); )
                        {
                            String fkName = (String)indexIt.next();
                            ForeignKeyImpl fk = (ForeignKeyImpl)table.getForeignKeyInternal(fkName, false);
                            RecordDataType fkType = (RecordDataType)fk.element.getDataType();
                            if (fkType == null || fkType.getNumElements() == 0)
                            {
                                // The insert above writes no position-0 foreign key row, so this
                                // branch only updates position-0 rows already stored.
                                if (!existingFKeyKeys.contains(new IdTriple(fk.getIdInternal(), 0, mi.state.id)))
                                {
                                    continue;
                                }
                                // update the foreign key element
                                TableImpl pkTable = null;
                                String pkTableName = fk.getPrimaryKeyTableNameInternal();
                                if(pkTableName == null || fk.getImpactLevel() != 0)
                                {
                                    continue;
                                }
                                pkTable = (TableImpl)fk.connection.getResourceInternal(new Path(pkTableName), (short)2, true, false);
                                if(pkTable == null)
                                {
                                    continue;
                                }
                                LinkImpl pkLink = getPrimaryKeyTableLink(link, pkTable);
                                if (pkLink == null)
                                {
                                    continue;
                                }
                                ps.setString(1, (fkName != null && fkName.length() != 0) ? fkName : null);
                                ps.setInt(2, 0);
                                ps.setNull(3, java.sql.Types.CHAR);
                                ps.setInt(4, mi.state.id);
                                ps.setString(5, mi.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(6, ancestorIds[0]);
                                    ps.setString(7, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(6, java.sql.Types.INTEGER);
                                    ps.setNull(7, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(8, ancestorIds[1]);
                                    ps.setString(9, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(8, java.sql.Types.INTEGER);
                                    ps.setNull(9, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(10, ancestorIds[2]);
                                    ps.setString(11, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(10, java.sql.Types.INTEGER);
                                    ps.setNull(11, java.sql.Types.VARCHAR);
                                }

                                ps.setNull(12, java.sql.Types.CHAR);
                                ps.setInt(13, pkLink.state.id);
                                ps.setString(14, pkLink.state.name);
                                Arrays.fill(ancestorIds, 0);
                                Arrays.fill(ancestorNames, null);
                                pkLink.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if (ancestorIds[0] != 0)
                                {
                                    ps.setInt(15, ancestorIds[0]);
                                    ps.setString(16, ancestorNames[0]);
                                }
                                else
                                {
                                    ps.setNull(15, java.sql.Types.INTEGER);
                                    ps.setNull(16, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[1] != 0)
                                {
                                    ps.setInt(17, ancestorIds[1]);
                                    ps.setString(18, ancestorNames[1]);
                                }
                                else
                                {
                                    ps.setNull(17, java.sql.Types.INTEGER);
                                    ps.setNull(18, java.sql.Types.VARCHAR);
                                }
                                if (ancestorIds[2] != 0)
                                {
                                    ps.setInt(19, ancestorIds[2]);
                                    ps.setString(20, ancestorNames[2]);
                                }
                                else
                                {
                                    ps.setNull(19, java.sql.Types.INTEGER);
                                    ps.setNull(20, java.sql.Types.VARCHAR);
                                }

                                ps.setInt(21, mi.state.uid);
                                ps.setInt(22, cid);

                                ps.setString(23, fk.getPrimaryKeyNameInternal());
                                ps.setInt(24, fk.getIdInternal());
                                // ordinal_position in the where clause is 0, the same as the key
                                // tested above.
                                ps.setInt(25, 0);
                                ps.setInt(26, mi.state.id);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                                continue;
                            }
                            for (int col = 0; col < fkType.getNumElements(); col++)
                            {
                                int pos = col + 1;
                                // Updates only positions present in the snapshot; fk_id, position
                                // and fk_table_id are parameters 24 to 26 for the where clause.
                                if (existingFKeyKeys.contains(new IdTriple(fk.getIdInternal(), pos, mi.state.id)))
                                {
                                    // update the foreign key column
                                    fk.element.getName();
                                    TableImpl pkTable = null;
                                    String pkTableName = fk.getPrimaryKeyTableNameInternal();
                                    if(pkTableName == null || fk.getImpactLevel() != 0)
                                    {
                                        // the primary key table is unknown or the key is impacted
                                        continue;
                                    }
                                    pkTable = (TableImpl)fk.connection.getResourceInternal(new Path(pkTableName), (short)2, true, false);
                                    if(pkTable == null)
                                    {
                                        // the primary key table does not exist
                                        continue;
                                    }
                                    LinkImpl pkLink = getPrimaryKeyTableLink(link, pkTable);
                                    if (pkLink == null)
                                    {
                                        continue;
                                    }
                                    RecordElement colEl = fkType.getElement(col);
                                    ps.setString(1, (fkName != null && fkName.length() != 0) ? fkName : null);
                                    ps.setInt(2, pos);
                                    ps.setString(3, colEl.getName());
                                    ps.setInt(4, mi.state.id);
                                    ps.setString(5, mi.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(6, ancestorIds[0]);
                                        ps.setString(7, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(6, java.sql.Types.INTEGER);
                                        ps.setNull(7, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(8, ancestorIds[1]);
                                        ps.setString(9, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(8, java.sql.Types.INTEGER);
                                        ps.setNull(9, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(10, ancestorIds[2]);
                                        ps.setString(11, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(10, java.sql.Types.INTEGER);
                                        ps.setNull(11, java.sql.Types.VARCHAR);
                                    }

                                    ps.setString(12, colEl.getNamespace());
                                    ps.setInt(13, pkLink.state.id);
                                    ps.setString(14, pkLink.state.name);
                                    Arrays.fill(ancestorIds, 0);
                                    Arrays.fill(ancestorNames, null);
                                    pkLink.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                    if (ancestorIds[0] != 0)
                                    {
                                        ps.setInt(15, ancestorIds[0]);
                                        ps.setString(16, ancestorNames[0]);
                                    }
                                    else
                                    {
                                        ps.setNull(15, java.sql.Types.INTEGER);
                                        ps.setNull(16, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[1] != 0)
                                    {
                                        ps.setInt(17, ancestorIds[1]);
                                        ps.setString(18, ancestorNames[1]);
                                    }
                                    else
                                    {
                                        ps.setNull(17, java.sql.Types.INTEGER);
                                        ps.setNull(18, java.sql.Types.VARCHAR);
                                    }
                                    if (ancestorIds[2] != 0)
                                    {
                                        ps.setInt(19, ancestorIds[2]);
                                        ps.setString(20, ancestorNames[2]);
                                    }
                                    else
                                    {
                                        ps.setNull(19, java.sql.Types.INTEGER);
                                        ps.setNull(20, java.sql.Types.VARCHAR);
                                    }

                                    ps.setInt(21, mi.state.uid);
                                    ps.setInt(22, cid);

                                    ps.setString(23, fk.getPrimaryKeyNameInternal());
                                    ps.setInt(24, fk.getIdInternal());
                                    ps.setInt(25, pos);
                                    ps.setInt(26, mi.state.id);
                                    addBatch(ps);
                                    batchSize++;
                                    if (batchSize == getBatchSize(1))
                                    {
                                        batchSize = 0;
                                        executeBatch(ps);
                                    }
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    // remove any foreign keys that may have existed but are no longer there
                    // compare existingFKeyKeys to the foreign keys of the updated tables
                    sql = "delete from system_foreign_keys where fk_table_id = ? and fk_id = ?";
                    ps = c.prepareStatement(sql);
                    HashMap updatedMap = new HashMap((int)(updatedTables.size() * 1.25));
                    for (Iterator it = updatedTables.iterator(); it.hasNext(); )
                    {
                        MetadataImpl table = (MetadataImpl)it.next();
                        updatedMap.put(new Integer(table.getIdInternal()), table);
                    }
                    // Works like the index removal: all rows of a foreign key id are deleted once
                    // the owning updated table has no key with that id left.
                    for (Iterator fkeyIt = existingFKeyKeys.iterator(); fkeyIt.hasNext(); )
                    {
                        IdTriple fkey = (IdTriple)fkeyIt.next();
                        MetadataImpl mi = (MetadataImpl)updatedMap.get(new Integer(fkey.id3));
                        if (mi != null)
                        {
                            TableImpl table = null;
                            LinkImpl link = null;
                            if (mi instanceof LinkImpl)
                            {
                                link = (LinkImpl)mi;
                                table = (TableImpl)link.getTargetInternal(false);
                            }
                            else
                            {
                                table = (TableImpl)mi;
                            }

                            if (table == null)
                            {
                                continue;
                            }
                            boolean found = false;
                            for (Iterator tablefkeyIt = table.getForeignKeyNamesInternal(); tablefkeyIt.hasNext(); )
                            {
                                String fkName = (String)tablefkeyIt.next();
                                ForeignKeyImpl fk = (ForeignKeyImpl)table.getForeignKeyInternal(fkName, false);
                                if (fk.getIdInternal() == fkey.id1)
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                ps.setInt(1, fkey.id3);
                                ps.setInt(2, fkey.id1);
                                addBatch(ps);
                                batchSize++;
                                if (batchSize == getBatchSize(1))
                                {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                    if (batchSize > 0)
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();
                }


                // resolve foreign keys that refer to these tables by path only
                sql = " update system_foreign_keys set "+
                        " pk_table_id=?,pk_table_name=?,pk_schema_id=?,pk_schema_name=?," +
                        "pk_catalog_id=?,pk_catalog_name=?,pk_datasource_id=?,pk_datasource_name=?," +
                        " owner_id=?, cid=? "+
                        "where pk_table_id = 0 and pk_table_name = ? ";

                // Runs after the foreign key inserts, so it reaches rows written in this call as
                // well as stored ones. A row matches when pk_table_id is 0 and pk_table_name
                // equals the link's target path as a string, so that text has to be the same as
                // the one stored from getPrimaryKeyTableNameInternal. owner_id and cid of every
                // matched row are set to those of the link.
                ps = c.prepareStatement(sql);
                cid = 0;
                batchSize = 0;
                for (Iterator it = dirtyTables.iterator(); it.hasNext(); )
                {
                    MetadataImpl mi = (MetadataImpl)it.next();
                    TableImpl table = null;
                    LinkImpl link = null;
                    if (mi instanceof LinkImpl)
                    {
                        link = (LinkImpl)mi;
                        table = (TableImpl)link.getTargetInternal(false);
                    }
                    else
                    {
                        table = (TableImpl)mi;
                    }

                    // Only links take part: a plain table, or a link whose target is null,
                    // resolves nothing here.
                    if(table == null || link == null)
                    {
                        continue;
                    }

                    ps.setInt(1, link.state.id);
                    ps.setString(2, link.state.name);
                    Arrays.fill(ancestorIds, 0);
                    Arrays.fill(ancestorNames, null);
                    link.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if (ancestorIds[0] != 0)
                    {
                        ps.setInt(3, ancestorIds[0]);
                        ps.setString(4, ancestorNames[0]);
                    }
                    else
                    {
                        ps.setNull(3, java.sql.Types.INTEGER);
                        ps.setNull(4, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[1] != 0)
                    {
                        ps.setInt(5, ancestorIds[1]);
                        ps.setString(6, ancestorNames[1]);
                    }
                    else
                    {
                        ps.setNull(5, java.sql.Types.INTEGER);
                        ps.setNull(6, java.sql.Types.VARCHAR);
                    }
                    if (ancestorIds[2] != 0)
                    {
                        ps.setInt(7, ancestorIds[2]);
                        ps.setString(8, ancestorNames[2]);
                    }
                    else
                    {
                        ps.setNull(7, java.sql.Types.INTEGER);
                        ps.setNull(8, java.sql.Types.VARCHAR);
                    }

                    ps.setInt(9, mi.state.uid);
                    ps.setInt(10, mi.state.cid);

                    ps.setString(11, link.getTargetPathInternal().toString());
                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(1))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();
            }

            // set the privilege flag of the columns that were not inserted above
            if (columnPrivilegesMap != null && columnPrivilegesMap.size() > 0)
            {
                // Entries still present belong to columns that were not inserted above, which
                // includes every stored column that was updated, since the column update leaves
                // has_col_priv alone. The where clause uses column_id only, so every row with that
                // id gets the flag. Keys must be Integer and values Boolean, or the casts fail.
                String sql = "update system_columns set has_col_priv=? where column_id=? ";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for (Iterator it = columnPrivilegesMap.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    ps.setBoolean(1, ((Boolean)entry.getValue()).booleanValue());
                    ps.setInt(2, ((Integer)entry.getKey()).intValue());

                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(4))
                    {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                {
                    executeBatch(ps);
                }
                closeStatement(ps);
            }
        }
        catch (SQLException e)
        {
            // Any SQLException from any step is wrapped in RepositoryException; steps already
            // executed are not undone here.
            throw new RepositoryException(e);
        }
        finally
        {
            // Only the statement and result set assigned last are closed here; earlier ones were
            // closed as their step ended. Closing a JDBC Statement or ResultSet that is already
            // closed has no effect, so the repeat close after a normal run changes nothing.
            closeResultSet(r);
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Deletes the rows of the given relationships from both system_relationships and
     * system_relationship_columns. For each chunk, the two deletes are sent in one batch. An empty
     * collection issues no statement.
     */
    protected void deleteSystemRelationships(Connection c, Collection deletedRelationships) throws SQLException {
        Statement s = null;

        /*
         * The ids are split into single ids (deleted through "in" lists) and id ranges (deleted through
         * "between" clauses), each run in batches of 1000.
         */
        if (deletedRelationships.size() > 0) {
            StringBuffer idList = new StringBuffer();
            int batchSize = 0;
            List<Integer> inClause = new ArrayList<Integer>(deletedRelationships.size());
            Map<Integer, Integer> between = new HashMap<Integer, Integer>((int) (deletedRelationships.size() * 1.25));
            between(deletedRelationships, inClause, between);
            for (Integer i: inClause) {
                if (batchSize > 0) {
                    idList.append(',');
                }
                idList.append(i);
                // At most 1000 ids go into one in-list before the chunk is sent and the buffer is
                // restarted.
                if (++batchSize == 1000) {
                    s = c.createStatement();
                    String sql = "delete from system_relationships where relationship_id in (" + idList + ")";
                    addBatch(s, sql);
                    sql = "delete from system_relationship_columns where relationship_id in (" + idList + ")";
                    addBatch(s, sql);
                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                    idList = new StringBuffer();
                }
            }
            if (batchSize > 0) {
                s = c.createStatement();
                String sql = "delete from system_relationships where relationship_id in (" + idList + ")";
                addBatch(s, sql);
                sql = "delete from system_relationship_columns where relationship_id in (" + idList + ")";
                addBatch(s, sql);
                addBatch(s, sql);
                executeBatch(s);
                s.close();
                batchSize = 0;
            }
            batchSize = 0;
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Integer, Integer> entry: between.entrySet()) {
                if (batchSize != 0) builder.append(" or ");
                builder.append(" x between ");
                builder.append(entry.getKey());
                builder.append(" and ");
                builder.append(entry.getValue());
                // At most 1000 ranges are combined with "or" in one statement.
                if (++batchSize == 1000) {
                    s = c.createStatement();
                    // The clause is built with the placeholder x and the column name is
                    // substituted afterwards. Neither "between", "and", "or" nor the digits
                    // contain an x, so only the placeholders are changed.
                    String relationship_id = builder.toString().replace("x", "relationship_id");
                    String sql = "delete from system_relationships where " + relationship_id;
                    addBatch(s, sql);
                    sql = "delete from system_relationship_columns where " + relationship_id;
                    addBatch(s, sql);
                    executeBatch(s);
                    s.close();
                    batchSize = 0;
                    builder.setLength(0);
                }
            }
            if (batchSize > 0) {
                s = c.createStatement();
                String relationship_id = builder.toString().replace("x", "relationship_id");
                String sql = "delete from system_relationships where " + relationship_id;
                addBatch(s, sql);
                sql = "delete from system_relationship_columns where " + relationship_id;
                addBatch(s, sql);
                executeBatch(s);
                s.close();
                batchSize = 0;
            }
        }
    }

    /**
     * Keeps the system_relationships and system_relationship_columns tables in step with the created, updated and
     * deleted relationships.
     */
    protected void maintainSystemRelationshipsTable(Connection c, Collection createdRelationships, Collection updatedRelationships, Collection deletedRelationships) {
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try {
            // First delete relationships
            deleteSystemRelationships(c, deletedRelationships);

            // Next, delete the updated relationships that are marked with a non-0 impact; those marked with 0 are
            // updated below
            if (updatedRelationships.size() > 0) {
                List impactedRelationshipsForDelete = new ArrayList();
                Iterator it = updatedRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    if (mi.getImpactLevelInternal() != 0) {
                        impactedRelationshipsForDelete.add(mi);
                    }
                }
                if (impactedRelationshipsForDelete.size() > 0) {
                    deleteSystemRelationships(c, impactedRelationshipsForDelete);
                }
            }

            // Insert/Update second
            int[] ancestorTypes = new int[] { 1, 1, 8 }, ancestorSubtypes = new int[] { -102, -101, 32100 };
            int[] ancestorIds = new int[3];
            String[] ancestorNames = new String[3];

            // Insert the created relationships
            if (createdRelationships.size() > 0) {
                String sql =
                "insert into system_relationships " +
                "(relationship_id,cardinality,user_id, status,  " +
                 "from_table_id, from_table_name,  " +
                 "from_schema_id, from_schema_name, from_catalog_id, from_catalog_name, from_datasource_id, from_datasource_name,  " +
                 "to_table_id, to_table_name, to_schema_id, to_schema_name, to_catalog_id, to_catalog_name,  " +
                 "to_datasource_id, to_datasource_name,  num_matches, key_factor, name_factor, " +
                 "match_percentage_factor, locality_factor,  key_factor_weight, name_factor_weight, " +
                 "num_matches_weight, match_percentage_weight, locality_weight, score, scan_id, " +
                 "cid, relationship_type " +
                ")  " +
                "values(?,?,?,?, ?,?,?,?,?,?,?,?,  ?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                Iterator it = createdRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    // Don't handle relationships that are missing "from" or "to" columns
                    if (mi.getFromColumnsInternal() == null || mi.getToColumnsInternal() == null) {
                        continue;
                    }
                    setRelationshipFields(ps, ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames, mi);
                    addBatch(ps);
                    batchSize++;
                    // The batch is sent each time getBatchSize(1) rows are pending. The remainder
                    // is sent after the loop.
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                    executeBatch(ps);
                ps.close();
            }

            // Update the updated relationships that have no impact level
            if (updatedRelationships.size() > 0) {
                String sql =
                "update system_relationships set " +
                "relationship_id=?, " +
                "cardinality=?, " +
                "user_id=?, " +
                "status=?, " +
                "from_table_id=?, " +
                "from_table_name=?, " +
                "from_schema_id=?," +
                "from_schema_name=?, " +
                "from_catalog_id=?, " +
                "from_catalog_name=?, " +
                "from_datasource_id=?, " +
                "from_datasource_name=?," +
                "to_table_id=?, " +
                "to_table_name=?, " +
                "to_schema_id=?, " +
                "to_schema_name=?, " +
                "to_catalog_id=?, " +
                "to_catalog_name=?, " +
                "to_datasource_id=?, " +
                "to_datasource_name=?, " +
                "num_matches=?," +
                "key_factor=?, " +
                "name_factor=?, " +
                "match_percentage_factor=?, " +
                "locality_factor=?," +
                "key_factor_weight=?, " +
                "name_factor_weight=?, " +
                "num_matches_weight=?, " +
                "match_percentage_weight=?, " +
                "locality_weight=?," +
                "score=?, " +
                "scan_id=?, " +
                "cid=?, " +
                "relationship_type=? " +
                "where relationship_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                Iterator it = updatedRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    // Don't handle relationships marked with an impact
                    if (mi.getImpactLevelInternal() != 0) continue;
                    // Don't handle relationships that are missing "from" or "to" columns
                    if (mi.getFromColumnsInternal() == null || mi.getToColumnsInternal() == null) {
                        continue;
                    }
                    setRelationshipFields(ps, ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames, mi);
                    // Parameter 35 is the where-clause relationship_id. setRelationshipFields has
                    // already set parameters 1 to 34, including the same id as parameter 1.
                    ps.setInt(35, mi.state.id);
                    addBatch(ps);
                    batchSize++;
                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if (batchSize > 0)
                    executeBatch(ps);
                closeStatement(ps);
            }

            /*
             * For updates, the system_relationship_columns rows are refreshed: the rows already stored for the
             * updated relationships are looked up so the column data can be split into updates and inserts.
             *
             * Start by selecting all existing keys for the updated relationships.
             */
            HashSet existingColumnKeys = null;
            StringBuffer updatedRelationshipIds = new StringBuffer();
            if (updatedRelationships.size() > 0) {
                int batchSize = 0;
                Iterator it = updatedRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    if (mi.getImpactLevelInternal() != 0) continue;
                    if (batchSize > 0) updatedRelationshipIds.append(',');
                    updatedRelationshipIds.append(mi.getIdInternal());
                    // Ids are queried in chunks of 1000 to keep each in-list bounded. The buffer
                    // is restarted after each chunk.
                    if (++batchSize == 1000) {
                        s = c.createStatement();
                        String sql = "select relationship_id,ordinal_position from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+")";
                        r = executeQuery(s, sql);
                        while (r.next()) {
                            // existingColumnKeys stays null when no column rows exist for the
                            // updated relationships. Later code reads null as "nothing stored":
                            // every pair is inserted and the update and cleanup passes are
                            // skipped.
                            if (existingColumnKeys == null) {
                                existingColumnKeys = new HashSet();
                            }
                            existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                        }
                        r.close();
                        s.close();
                        batchSize = 0;
                        updatedRelationshipIds = new StringBuffer();
                    }
                }
                if (batchSize > 0) {
                    s = c.createStatement();
                    String sql = "select relationship_id,ordinal_position from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+")";
                    r = executeQuery(s, sql);
                    while (r.next()) {
                        if (existingColumnKeys == null) {
                            existingColumnKeys = new HashSet();
                        }
                        existingColumnKeys.add(new IdPair(r.getInt(1), r.getInt(2)));
                    }
                    r.close();
                    s.close();
                    batchSize = 0;
                }
            }

            // Collect the created relationships and the updated ones without an impact level
            List dirtyRelationships = null;
            // The dirty set is the created relationships plus the updated ones with impact level
            // 0. These are exactly the relationships whose column rows are written below.
            if (createdRelationships.size() > 0 || updatedRelationships.size() > 0) {
                dirtyRelationships = new ArrayList(createdRelationships.size() + updatedRelationships.size());
                dirtyRelationships.addAll(createdRelationships);
                if (updatedRelationships.size() > 0) {
                    Iterator it = updatedRelationships.iterator();
                    while (it.hasNext()) {
                        RelationshipImpl mi = (RelationshipImpl) it.next();
                        if (mi.getImpactLevelInternal() != 0) continue;
                        dirtyRelationships.add(mi);
                    }
                }
            }
            StringBuilder cidsAsInStr =  new StringBuilder();
            if (dirtyRelationships != null && dirtyRelationships.size() > 0) {
                //Batch processing of inserts...
                String sql = "insert into system_relationship_columns " +
                "(relationship_id, from_column_id, from_column_name, from_column_type, to_column_id, to_column_name, to_column_type, owner_id, cid, ordinal_position, from_data_object_name, to_data_object_name " +
                ") " +
                "values(?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int cid = 0;
                int batchSize = 0;
                Iterator it = dirtyRelationships.iterator();
                while (it.hasNext()) {
                    RelationshipImpl mi = (RelationshipImpl) it.next();
                    cid = mi.state.cid;
                    // Every dirty relationship's cid is recorded, whether or not any of its column
                    // rows end up written.
                    cidsAsInStr.append(cid).append(",");
                    batchSize = setRelationshipColumnFieldsForInsert(ps, existingColumnKeys, batchSize, mi);
                }
                if (batchSize > 0) {
                    batchSize = 0;
                    executeBatch(ps);
                }
                ps.close();

                //Batch processing of updates, if needed...
                if (existingColumnKeys != null && existingColumnKeys.size() > 0) {
                    sql =
                    "update system_relationship_columns set from_column_id=?, " +
                    "from_column_name=?, " +
                    "from_column_type=?," +
                    " to_column_id=?, " +
                    "to_column_name=?, " +
                    "to_column_type=?, " +
                    "owner_id=?, " +
                    "cid=?, " +
                    " from_data_object_name=?, " +
                    "to_data_object_name=?  " +
                    "where relationship_id=? and ordinal_position=?";
                    ps = c.prepareStatement(sql);
                    cid = 0;
                    batchSize = 0;
                    Iterator it1 = dirtyRelationships.iterator();
                    while (it1.hasNext()) {
                        RelationshipImpl mi = (RelationshipImpl) it1.next();
                        batchSize = setRelationshipColumnFieldsForUpdate(ps, existingColumnKeys, batchSize, mi);
                    }
                    if (batchSize > 0) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                    ps.close();

                    /*
                     * Remove the column rows of updated relationships that exist in the old version but not in
                     * the updated one, i.e. those whose cid is not among the cids just written.
                     */
                    String cidStr = cidsAsInStr.substring(0, cidsAsInStr.length()-1);

                    updatedRelationshipIds = new StringBuffer();
                    if (updatedRelationships.size() > 0) {
                        batchSize = 0;
                        Iterator it2 = updatedRelationships.iterator();
                        while (it2.hasNext()) {
                            RelationshipImpl mi = (RelationshipImpl) it2.next();
                            if (mi.getImpactLevelInternal() != 0) continue;
                            if (batchSize > 0)
                                updatedRelationshipIds.append(',');
                            updatedRelationshipIds.append(mi.getIdInternal());
                            if (++batchSize == 1000) {
                                s = c.createStatement();
                                // Only column rows of these relationships whose cid is not among
                                // the cids just written are removed. The cid list covers the
                                // created relationships as well as the updated ones, so rows
                                // written by either pass are kept.
                                sql = "delete from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+") and cid not in ("+cidStr+")";
                                executeUpdate(s, sql);
                                s.close();
                                batchSize = 0;
                                updatedRelationshipIds = new StringBuffer();
                            }
                        }
                        if (batchSize > 0) {
                            s = c.createStatement();
                            sql = "delete from system_relationship_columns where relationship_id in ("+updatedRelationshipIds.toString()+") and cid not in ("+cidStr+")";
                            executeUpdate(s, sql);
                            s.close();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQLException is rethrown as a RepositoryException. Batches already executed are
            // not rolled back in this method.
            throw new RepositoryException(e);
        }
        finally {
            // Closes whichever result set and statements were still held when the method ended,
            // including after an exception.
            closeResultSet(r);
            closeStatement(s);
            closeStatement(ps);
        }
    }

    private int setRelationshipColumnFieldsForInsert(PreparedStatement ps, HashSet existingColumnKeys, int batchSize, RelationshipImpl mi) throws SQLException {
        RecordDataType fromColumnsType = mi.getFromColumnsInternal();
        RecordDataType toColumnsType = mi.getToColumnsInternal();
        // Don't handle relationships for which we don't know the from columns and to columns as well
        if (fromColumnsType == null || toColumnsType == null) return batchSize;
        // Columns are paired by position up to the shorter side, with ordinals starting at 1. With
        // 3 "from" columns and 2 "to" columns, only ordinals 1 and 2 are written and the third
        // "from" column is dropped.
        for (int i = 0; i < Math.min(fromColumnsType.getNumElements(), toColumnsType.getNumElements()); ++i) {
            int ordinal = i + 1;
            // Inserts only the (relationship id, ordinal) pairs not already stored. The update
            // helper writes exactly the complement, so each pair is written by one pass only. When
            // no rows were found, existingColumnKeys is null and every pair is inserted.
            if (existingColumnKeys == null || !existingColumnKeys.contains(new IdPair(mi.state.id, ordinal))) {
                RecordElement fromCol = fromColumnsType.getElement(i);
                RecordElement toCol = toColumnsType.getElement(i);
                ps.setInt(1, mi.state.id);
                ps.setInt(2, fromCol.getId());
                ps.setString(3, fromCol.getName());
                ps.setString(4, JdbcDataTypes.getBestJdbcDataTypeBaseName(fromCol.getDataType()));
                ps.setInt(5, toCol.getId());
                ps.setString(6, toCol.getName());
                ps.setString(7, JdbcDataTypes.getBestJdbcDataTypeBaseName(toCol.getDataType()));
                ps.setInt(8, mi.state.uid);
                ps.setInt(9, mi.state.cid);
                ps.setInt(10, ordinal);
                ps.setString(11, mi.getFromColumnDataDomainNameInternal());
                ps.setString(12, mi.getToColumnDataDomainNameInternal());
                addBatch(ps);
                batchSize++;
                // batchSize is carried across relationships and returned to the caller. The caller
                // flushes whatever is still pending after its loop.
                if (batchSize == getBatchSize(1)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }
        }
        return batchSize;
    }

    private int setRelationshipColumnFieldsForUpdate(PreparedStatement ps, HashSet existingColumnKeys, int batchSize, RelationshipImpl mi) throws SQLException {
        RecordDataType fromColumnsType = mi.getFromColumnsInternal();
        RecordDataType toColumnsType = mi.getToColumnsInternal();
        // Don't handle relationships for which we don't know the from columns and to columns as well
        if (fromColumnsType == null || toColumnsType == null) return batchSize;
        for (int i = 0; i < Math.min(fromColumnsType.getNumElements(), toColumnsType.getNumElements()); ++i) {
            int ordinal = i + 1;
            // Updates only pairs that already exist. The null test only matters for other callers,
            // because the update pass runs only when existingColumnKeys is non-empty.
            if (existingColumnKeys == null || existingColumnKeys.contains(new IdPair(mi.state.id, ordinal))) {
                RecordElement fromCol = fromColumnsType.getElement(i);
                RecordElement toCol = toColumnsType.getElement(i);
                ps.setInt(1, fromCol.getId());
                ps.setString(2, fromCol.getName());
                ps.setString(3, JdbcDataTypes.getBestJdbcDataTypeBaseName(fromCol.getDataType()));
                ps.setInt(4, toCol.getId());
                ps.setString(5, toCol.getName());
                ps.setString(6, JdbcDataTypes.getBestJdbcDataTypeBaseName(toCol.getDataType()));
                ps.setInt(7, mi.state.uid);
                ps.setInt(8, mi.state.cid);
                ps.setString(9, mi.getFromColumnDataDomainNameInternal());
                ps.setString(10, mi.getToColumnDataDomainNameInternal());
                ps.setInt(11, mi.state.id);
                ps.setInt(12, ordinal);
                addBatch(ps);
                batchSize++;
                if (batchSize == getBatchSize(1)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }
        }
        return batchSize;
    }

    private void setRelationshipFields(PreparedStatement ps, int[] ancestorTypes, int[] ancestorSubtypes, int[] ancestorIds, String[] ancestorNames, RelationshipImpl mi) throws SQLException {
        ps.setInt(1, mi.state.id);
        ps.setString(2, mi.getRelationshipCardinalityInternal().toString());
        ps.setInt(3, mi.state.uid);
        ps.setString(4, mi.getRelationshipStatusInternal().toString());
        RecordDataType fromTableType = mi.getFromColumnsInternal();
        // The subtype of the columns' record type is used as the resource id of the table. That is
        // why relationships without "from" or "to" columns are skipped before this call.
        ResourceImpl fromTable = (ResourceImpl) mi.connection.getResourceInternal(fromTableType.getSubType(), -1, false);
        ps.setInt(5, fromTable.state.id);
        ps.setString(6, fromTable.state.name);
        // The arrays are shared across calls and rows, so they are reset before each lookup.
        // Otherwise ancestors of the previous table would leak into this row. An id left at 0
        // means no ancestor was found, and NULL is stored for both the id and the name.
        Arrays.fill(ancestorIds, 0);
        Arrays.fill(ancestorNames, null);
        fromTable.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
        if (ancestorIds[0] != 0) {
            ps.setInt(7, ancestorIds[0]);
            ps.setString(8, ancestorNames[0]);
        } else {
            ps.setNull(7, Types.INTEGER);
            ps.setNull(8, Types.VARCHAR);
        }
        if (ancestorIds[1] != 0) {
            ps.setInt(9, ancestorIds[1]);
            ps.setString(10, ancestorNames[1]);
        } else {
            ps.setNull(9, Types.INTEGER);
            ps.setNull(10, Types.VARCHAR);
        }
        if (ancestorIds[2] != 0) {
            ps.setInt(11, ancestorIds[2]);
            ps.setString(12, ancestorNames[2]);
        } else {
            ps.setNull(11, Types.INTEGER);
            ps.setNull(12, Types.VARCHAR);
        }
        RecordDataType toTableType = mi.getToColumnsInternal();
        ResourceImpl toTable = (ResourceImpl) mi.connection.getResourceInternal(toTableType.getSubType(), -1, false);
        ps.setInt(13, toTable.state.id);
        ps.setString(14, toTable.state.name);
        Arrays.fill(ancestorIds, 0);
        Arrays.fill(ancestorNames, null);
        toTable.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
        if (ancestorIds[0] != 0) {
            ps.setInt(15, ancestorIds[0]);
            ps.setString(16, ancestorNames[0]);
        } else {
            ps.setNull(15, Types.INTEGER);
            ps.setNull(16, Types.VARCHAR);
        }
        if (ancestorIds[1] != 0) {
            ps.setInt(17, ancestorIds[1]);
            ps.setString(18, ancestorNames[1]);
        } else {
            ps.setNull(17, Types.INTEGER);
            ps.setNull(18, Types.VARCHAR);
        }
        if (ancestorIds[2] != 0) {
            ps.setInt(19, ancestorIds[2]);
            ps.setString(20, ancestorNames[2]);
        } else {
            ps.setNull(19, Types.INTEGER);
            ps.setNull(20, Types.VARCHAR);
        }
        ps.setLong(21, mi.getNumMatchesInternal());
        ps.setFloat(22, mi.getKeyFactorInternal());
        ps.setFloat(23, mi.getNameFactorInternal());
        ps.setFloat(24, mi.getMatchPercentageFactorInternal());
        ps.setFloat(25, mi.getLocalityFactorInternal());
        ps.setFloat(26, mi.getKeyFactorWeightInternal());
        ps.setFloat(27, mi.getNameFactorWeightInternal());
        ps.setFloat(28, mi.getNumMatchesFactorWeightInternal());
        ps.setFloat(29, mi.getMatchPercentageFactorWeightInternal());
        ps.setFloat(30, mi.getLocalityFactorWeightInternal());
        ps.setFloat(31, mi.getScoreInternal());
        ps.setInt(32, mi.getScanIdInternal());
        ps.setInt(33, mi.state.cid);
        ps.setString(34, mi.getRelationshipTypeInternal().toString());
    }

    /**
     * Returns the link among the dependents of the primary key table whose path lies under the datasource of the
     * given foreign key table link, or null if there is none.
     */
    protected LinkImpl getPrimaryKeyTableLink(LinkImpl fkTableLink, TableImpl pkTable) {
        // A plain table comes without a link, so there is no datasource to match either.
        if (fkTableLink == null) return null;
        int dsId = fkTableLink.getDatasourceIdInternal();
        // -1 means the foreign key table link has no datasource, so no path can be matched.
        if (dsId == -1) return null;
        MetadataImpl ds = (MetadataImpl) fkTableLink.connection.getResourceInternal(dsId, -1, false);
        if (ds == null) return null;
        Path dsPath = ds.getPathInternal();
        Collection deps;
        deps = fkTableLink.connection.getDependentsInternal(pkTable.getIdInternal());
        if (deps == null)
            return null;
        Iterator it = deps.iterator();
        while (it.hasNext()) {
            Dependent dep = (Dependent) it.next();
            MetadataImpl depMeta = (MetadataImpl) fkTableLink.connection.getResourceInternal(dep.getId(), -1, false);
            // Only dependents of type 9 are considered, and the match is returned cast to
            // LinkImpl.
            if (depMeta.getType() != 9)
                continue;
            // Works on a copy of the dependent's path, so the resource's own path object is left
            // as it is.
            Path depPath = new Path(depMeta.getPathInternal());
            // The first dependent under the datasource path wins, in the order the dependents
            // collection iterates.
            if (depPath.startsWith(dsPath)) {
                return (LinkImpl) depMeta;
            }
        }
        return null;
    }

    /**
     * Brings system_procedures and system_parameters in line with the given created, updated and
     * deleted entries. Deletes run first, then inserts and updates of procedure rows, then the
     * parameter rows of every created or updated procedure are rewritten. Every element is cast to
     * MetadataImpl.
     */
    protected void maintainSystemProceduresTable(Connection c, Collection createdProcedures, Collection updatedProcedures, Collection deletedProcedures) {
        PreparedStatement ps = null;
        Statement s = null;
        // ancestors looked up: schema, catalog and datasource
        int[] ancestorTypes = new int[] {1, 1, 8};
        int[] ancestorSubtypes = new int[] {-102, -101, 32100};
        // Reused for every row. Each lookup fills one id and one name per ancestor, in the order
        // given above.
        int[] ancestorIds = new int[3];
        String[] ancestorNames = new String[3];

        try {
            //************ PROCESS DELETES *****************

            if(deletedProcedures.size() > 0) {
                StringBuilder idList = new StringBuilder();
                int batchSize = 0;

                for(Iterator it=deletedProcedures.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    idList.append(mi.state.id);
                    // Ids are sent in IN lists of at most 1000. A comma follows an id only when
                    // more ids remain and the list was not just sent, so no list ends with a
                    // comma. Example: 2500 ids give lists of 1000 and 1000 here, then 500 after
                    // the loop.
                    if(++batchSize == 1000) {
                        s = c.createStatement();
                        String sql = "delete from system_procedures where procedure_id in ("+idList+")";
                        // Procedure rows and their parameter rows are deleted in the same batch.
                        addBatch(s, sql);
                        sql = "delete from system_parameters where procedure_id in ("+idList+")";
                        addBatch(s, sql);
                        executeBatch(s);
                        s.close();
                        batchSize = 0;
                        idList.setLength(0);
                    } else {
                        if(it.hasNext())
                            idList.append(',');
                    }
                }

                if(batchSize > 0) {
                    s = c.createStatement();
                    String sql = "delete from system_procedures where procedure_id in ("+idList+")";
                    addBatch(s, sql);
                    sql = "delete from system_parameters where procedure_id in ("+idList+")";
                    addBatch(s, sql);
                    executeBatch(s);
                    s.close();
                }
            }

            //************ PROCESS CREATES AND UPDATES *****************

            // process procedures
            List dirtyProcedures = new ArrayList(createdProcedures.size() + updatedProcedures.size());
            // Created and updated procedures are gathered first so the parameter pass below treats
            // both alike.
            dirtyProcedures.addAll(createdProcedures);
            dirtyProcedures.addAll(updatedProcedures);
            if(createdProcedures.size() > 0) {
                String sql = "insert into system_procedures (procedure_id,procedure_name,procedure_type,schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name,annotation,owner_id,cid) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=createdProcedures.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ProcedureImpl pi = null;
                    LinkImpl li = null;
                    // A link stands for the procedure it targets, and getTargetInternal(false) may
                    // yield null, which the code below allows for. A plain entry is the procedure
                    // itself.
                    if(mi instanceof LinkImpl) {
                        li = (LinkImpl) mi;
                        pi = (ProcedureImpl) li.getTargetInternal(false);
                    } else {
                        pi = (ProcedureImpl) mi;
                    }

                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    // procedure_type is 1 whenever a procedure is resolved. Only a link without a
                    // resolved target stores NULL.
                    if(pi != null) {
                        ps.setInt(3, 1);
                    } else {
                        ps.setNull(3, Types.INTEGER);
                    }

                    // The buffers are shared across rows, so they are cleared before each lookup.
                    // An id left at 0 means no such ancestor, and both its id and name are then
                    // bound as NULL.
                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(4, ancestorIds[0]);
                        ps.setString(5, ancestorNames[0]);
                    } else {
                        ps.setNull(4, Types.INTEGER);
                        ps.setNull(5, Types.VARCHAR);
                    }
                    if(ancestorIds[1] != 0) {
                        ps.setInt(6, ancestorIds[1]);
                        ps.setString(7, ancestorNames[1]);
                    } else {
                        ps.setNull(6, Types.INTEGER);
                        ps.setNull(7, Types.VARCHAR);
                    }
                    if(ancestorIds[2] != 0) {
                        ps.setInt(8, ancestorIds[2]);
                        ps.setString(9, ancestorNames[2]);
                    } else {
                        ps.setNull(8, Types.INTEGER);
                        ps.setNull(9, Types.VARCHAR);
                    }

                    ps.setString(10, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(11, mi.state.uid);
                    ps.setInt(12, mi.state.cid);

                    addBatch(ps);
                    // A batch is sent each time getBatchSize(1) rows are queued. The counter then
                    // restarts, and any remainder is sent after the loop.
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                ps.close();
            }

            if(updatedProcedures.size() > 0) {
                // The id comes last here as the WHERE key, so every other bind index is one lower
                // than in the insert.
                String sql = "update system_procedures set procedure_name=?,procedure_type=?,schema_id=?,schema_name=?,catalog_id=?,catalog_name=?,datasource_id=?,datasource_name=?,annotation=?,owner_id=?,cid=? where procedure_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=updatedProcedures.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ProcedureImpl pi = null;
                    LinkImpl li = null;
                    if(mi instanceof LinkImpl) {
                        li = (LinkImpl) mi;
                        pi = (ProcedureImpl) li.getTargetInternal(false);
                    } else {
                        pi = (ProcedureImpl) mi;
                    }

                    ps.setString(1, mi.state.name);
                    if(pi != null) {
                        ps.setInt(2, 1);
                    } else {
                        ps.setNull(2, Types.INTEGER);
                    }

                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(3, ancestorIds[0]);
                        ps.setString(4, ancestorNames[0]);
                    } else {
                        ps.setNull(3, Types.INTEGER);
                        ps.setNull(4, Types.VARCHAR);
                    }
                    if(ancestorIds[1] != 0) {
                        ps.setInt(5, ancestorIds[1]);
                        ps.setString(6, ancestorNames[1]);
                    } else {
                        ps.setNull(5, Types.INTEGER);
                        ps.setNull(6, Types.VARCHAR);
                    }
                    if(ancestorIds[2] != 0) {
                        ps.setInt(7, ancestorIds[2]);
                        ps.setString(8, ancestorNames[2]);
                    } else {
                        ps.setNull(7, Types.INTEGER);
                        ps.setNull(8, Types.VARCHAR);
                    }

                    ps.setString(9, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(10, mi.state.uid);
                    ps.setInt(11, mi.state.cid);
                    ps.setInt(12, mi.state.id);

                    addBatch(ps);
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                ps.close();
            }

            // process parameters
            if(dirtyProcedures != null && dirtyProcedures.size() > 0) {
                int ordinal;
                StringBuilder procIds = new StringBuilder();
                int batchSize = 0;
                String sql = null;

                // first delete all existing parameters for modified procedures
                for(Iterator it=dirtyProcedures.iterator(); it.hasNext(); ) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    if(batchSize > 0) {
                        procIds.append(',');
                    }
                    procIds.append(mi.getIdInternal());
                    if(++batchSize == 1000) {
                        sql = "delete from system_parameters where procedure_id in ("+procIds.toString()+")";
                        s = c.createStatement();
                        executeUpdate(s, sql);
                        s.close();
                        batchSize = 0;
                        procIds = new StringBuilder();
                    }
                }
                if(batchSize > 0) {
                    sql = "delete from system_parameters where procedure_id in ("+procIds.toString()+")";
                    s = c.createStatement();
                    executeUpdate(s, sql);
                    s.close();
                    batchSize = 0;
                }

                sql = "insert into system_parameters (parameter_id,parameter_name,data_type,direction,ordinal_position,jdbc_data_type, "+
                    "parameter_length,parameter_precision,parameter_scale,parameter_radix,nullable,is_nullable,"+
                    "procedure_id,procedure_name,schema_id,schema_name,catalog_id,catalog_name,datasource_id,datasource_name,annotation,owner_id,cid) "+
                    "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                batchSize = 0;
                for(Iterator it=dirtyProcedures.iterator(); it.hasNext(); ) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ProcedureImpl pi = null;
                    LinkImpl li = null;
                    if(mi instanceof LinkImpl) {
                        li = (LinkImpl) mi;
                        pi = (ProcedureImpl) li.getTargetInternal(false);
                    } else {
                        pi = (ProcedureImpl) mi;
                    }
                    // A link whose target is not resolved writes no parameter rows. Its old rows
                    // were already deleted above, so it ends with none.
                    if(pi == null)
                        continue;

                    RecordDataType procType = (RecordDataType) pi.state.getDataType();
                    // ordinal is numbered across both parameters and the columns of table-typed
                    // parameters, so columns take the positions right after their parameter.
                    // Example: a table parameter A with two columns, then B, gives A=1, its
                    // columns 2 and 3, and B=4.
                    ordinal = 0;
                    for(int i=0; i<procType.getNumElements(); ++i) {
                        ++ordinal;
                        RecordElement param = procType.getElement(i);
                        DataType paramType = param.getDataType();

                        ps.setInt(1, param.getId());
                        ps.setString(2, param.getName());
                        ps.setString(3, JdbcDataTypes.getBestJdbcDataTypeBaseName(paramType));
                        // Direction 1 maps to in, 2 to in-out, 4 and 8 both to out, and any other
                        // value to unknown.
                        switch(param.getDirection()) {
                            case 1:
                                ps.setInt(4, DatabaseMetaData.procedureColumnIn);
                                break;
                            case 2:
                                ps.setInt(4, DatabaseMetaData.procedureColumnInOut);
                                break;
                            case 4:
                            case 8:
                                ps.setInt(4, DatabaseMetaData.procedureColumnOut);
                                break;
                            default:
                                ps.setInt(4, DatabaseMetaData.procedureColumnUnknown);
                                break;
                        }
                        ps.setInt(5, ordinal);
                        if(paramType.isSimple()) {
                            ps.setInt(6, JdbcDataTypes.getJdbcType(paramType));
                        } else {
                            ps.setInt(6, Types.OTHER);
                        }
                        long length = getColumnLength(paramType);
                        // A negative length, returned for non-simple or unlisted types, is stored
                        // as NULL.
                        if(length < 0) {
                            ps.setNull(7, Types.INTEGER);
                        } else {
                            ps.setInt(7, (int) length);
                        }
                        // Precision and scale are filled only for base type 263, the one case
                        // where the type is cast to PrimitiveDataType here. Other types store
                        // NULL.
                        if(paramType.getBaseType() != 263) {
                            ps.setNull(8, Types.INTEGER);
                        } else {
                            ps.setInt(8, ((PrimitiveDataType)paramType).getMaxDigits());
                        }
                        if(paramType.getBaseType() != 263) {
                            ps.setNull(9, Types.INTEGER);
                        } else {
                            ps.setInt(9, ((PrimitiveDataType)paramType).getMaxFractionalDigits());
                        }
                        // Radix 10 is written for base types 263, 264 and 265. All others store
                        // NULL.
                        if(paramType.getBaseType() == 264 || paramType.getBaseType() == 265 || paramType.getBaseType() == 263) {
                            ps.setInt(10, 10); // Radix is 10
                        } else {
                            ps.setNull(10, Types.INTEGER);
                        }
                        // Nullability 1 is stored as YES and 2 as NO. Any other value is stored as
                        // unknown with an empty is_nullable string.
                        switch(param.isNullable()) {
                            case 1:
                                ps.setInt(11, DatabaseMetaData.attributeNullable);
                                ps.setString(12, "YES");
                                break;
                            case 2:
                                ps.setInt(11, DatabaseMetaData.attributeNoNulls);
                                ps.setString(12, "NO");
                                break;
                            default:
                                ps.setInt(11, DatabaseMetaData.attributeNullableUnknown);
                                ps.setString(12, "");
                                break;
                        }

                        ps.setInt(13, mi.state.id);
                        ps.setString(14, mi.state.name);

                        Arrays.fill(ancestorIds,0);
                        Arrays.fill(ancestorNames,null);
                        mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                        if(ancestorIds[0] != 0) {
                            ps.setInt(15, ancestorIds[0]);
                            ps.setString(16, ancestorNames[0]);
                        } else {
                            ps.setNull(15, Types.INTEGER);
                            ps.setNull(16, Types.VARCHAR);
                        }
                        if(ancestorIds[1] != 0) {
                            ps.setInt(17, ancestorIds[1]);
                            ps.setString(18, ancestorNames[1]);
                        } else {
                            ps.setNull(17, Types.INTEGER);
                            ps.setNull(18, Types.VARCHAR);
                        }
                        if(ancestorIds[2] != 0) {
                            ps.setInt(19, ancestorIds[2]);
                            ps.setString(20, ancestorNames[2]);
                        } else {
                            ps.setNull(19, Types.INTEGER);
                            ps.setNull(20, Types.VARCHAR);
                        }

                        ps.setString(21, getSystemTableAnnotation(param.getAnnotation()));
                        ps.setInt(22, mi.state.uid);
                        ps.setInt(23, mi.state.cid);

                        addBatch(ps);
                        // Sending the batch partway through a procedure carries nothing over,
                        // since every bind is set again for each row.
                        if(++batchSize == getBatchSize(1)) {
                            batchSize = 0;
                            executeBatch(ps);
                        }

                        // check for table type
                        if(paramType.isTable()) {
                            RecordDataType cursorType = (RecordDataType) paramType;
                            for(int j=0; j<cursorType.getNumElements(); ++j) {
                                ++ordinal;
                                RecordElement col = cursorType.getElement(j);
                                DataType colType = col.getDataType();

                                ps.setInt(1, param.getId());
                                ps.setString(2, col.getName());
                                // Here data_type is the column type's own name, not the JDBC base
                                // name written for parameters.
                                ps.setString(3, colType.getName());
                                ps.setInt(4, DatabaseMetaData.procedureColumnResult);
                                ps.setInt(5, ordinal);
                                if(colType.isSimple()) {
                                    ps.setInt(6, JdbcDataTypes.getJdbcType(colType));
                                } else {
                                    ps.setInt(6, Types.OTHER);
                                }
                                length = getColumnLength(colType);
                                if(length < 0) {
                                    ps.setNull(7, Types.INTEGER);
                                } else {
                                    ps.setInt(7, (int) length);
                                }
                                if(colType.getBaseType() != 263) {
                                    ps.setNull(8, Types.INTEGER);
                                } else {
                                    ps.setInt(8, ((PrimitiveDataType)colType).getMaxDigits());
                                }
                                if(colType.getBaseType() != 263) {
                                    ps.setNull(9, Types.INTEGER);
                                } else {
                                    ps.setInt(9, ((PrimitiveDataType)colType).getMaxFractionalDigits());
                                }
                                if(colType.getBaseType() == 264 || colType.getBaseType() == 265 || colType.getBaseType() == 263) {
                                    ps.setInt(10, 10); // Radix is 10
                                } else {
                                    ps.setNull(10, Types.INTEGER);
                                }
                                switch(col.isNullable()) {
                                    case 1:
                                        ps.setInt(11, DatabaseMetaData.attributeNullable);
                                        ps.setString(12, "YES");
                                        break;
                                    case 2:
                                        ps.setInt(11, DatabaseMetaData.attributeNoNulls);
                                        ps.setString(12, "NO");
                                        break;
                                    default:
                                        ps.setInt(11, DatabaseMetaData.attributeNullableUnknown);
                                        ps.setString(12, "");
                                        break;
                                }

                                ps.setInt(13, mi.state.id);
                                ps.setString(14, mi.state.name);

                                Arrays.fill(ancestorIds,0);
                                Arrays.fill(ancestorNames,null);
                                mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                                if(ancestorIds[0] != 0) {
                                    ps.setInt(15, ancestorIds[0]);
                                    ps.setString(16, ancestorNames[0]);
                                } else {
                                    ps.setNull(15, Types.INTEGER);
                                    ps.setNull(16, Types.VARCHAR);
                                }
                                if(ancestorIds[1] != 0) {
                                    ps.setInt(17, ancestorIds[1]);
                                    ps.setString(18, ancestorNames[1]);
                                } else {
                                    ps.setNull(17, Types.INTEGER);
                                    ps.setNull(18, Types.VARCHAR);
                                }
                                if(ancestorIds[2] != 0) {
                                    ps.setInt(19, ancestorIds[2]);
                                    ps.setString(20, ancestorNames[2]);
                                } else {
                                    ps.setNull(19, Types.INTEGER);
                                    ps.setNull(20, Types.VARCHAR);
                                }

                                ps.setString(21, getSystemTableAnnotation(col.getAnnotation()));
                                ps.setInt(22, mi.state.uid);
                                ps.setInt(23, mi.state.cid);

                                addBatch(ps);
                                if(++batchSize == getBatchSize(1)) {
                                    batchSize = 0;
                                    executeBatch(ps);
                                }
                            }
                        }
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                ps.close();
            }

        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Keeps system_wsdl_operations in line with the given changes, running deletes first, then
     * inserts, then updates. Only the datasource ancestor is looked up.
     */
    protected void maintainSystemOperationsTable(Connection c, Collection createdOperations, Collection updatedOperations, Collection deletedOperations) {
        PreparedStatement ps = null;
        Statement s = null;
        // ancestor looked up: datasource
        int[] ancestorTypes = new int[] {8};
        int[] ancestorSubtypes = new int[] {32100};
        int[] ancestorIds = new int[1];
        String[] ancestorNames = new String[1];

        try {
            //************ PROCESS DELETES *****************

            if(deletedOperations.size() > 0) {
                StringBuilder idList = new StringBuilder();
                int batchSize = 0;

                for(Iterator it=deletedOperations.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    idList.append(mi.state.id);
                    if(++batchSize == 1000) {
                        s = c.createStatement();
                        String sql = "delete from system_wsdl_operations where operation_id in ("+idList+")";
                        executeUpdate(s, sql);
                        s.close();
                        batchSize = 0;
                        idList.setLength(0);
                    } else {
                        if(it.hasNext())
                            idList.append(',');
                    }
                }

                if(batchSize > 0) {
                    s = c.createStatement();
                    String sql = "delete from system_wsdl_operations where operation_id in ("+idList+")";
                    executeUpdate(s, sql);
                    s.close();
                }
            }

            //************ PROCESS CREATES AND UPDATES *****************

            if(createdOperations.size() > 0) {
                String sql = "insert into system_wsdl_operations (operation_id,operation_name,datasource_id,datasource_name,annotation,owner_id,parent_path,cid) values(?,?,?,?,?,?,?,?)";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=createdOperations.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);

                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(3, ancestorIds[0]);
                        ps.setString(4, ancestorNames[0]);
                    } else {
                        ps.setNull(3, Types.INTEGER);
                        ps.setNull(4, Types.VARCHAR);
                    }

                    ps.setString(5, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(6, mi.state.uid);
                    // parent_path is the parent of the operation's own path.
                    ps.setString(7, mi.getPathInternal().getParent());
                    ps.setInt(8, mi.state.cid);

                    addBatch(ps);
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
                // ps is reused for the update statement below. The statement left open after the
                // updates is closed in the finally block.
                closeStatement(ps);
            }

            if(updatedOperations.size() > 0) {
                String sql = "update system_wsdl_operations set operation_name=?,datasource_id=?,datasource_name=?,annotation=?,owner_id=?,parent_path=?,cid=? where operation_id=?";
                ps = c.prepareStatement(sql);
                int batchSize = 0;
                for(Iterator it=updatedOperations.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();

                    ps.setString(1, mi.state.name);

                    Arrays.fill(ancestorIds,0);
                    Arrays.fill(ancestorNames,null);
                    mi.getAncestorIdsAndNames(ancestorTypes, ancestorSubtypes, ancestorIds, ancestorNames);
                    if(ancestorIds[0] != 0) {
                        ps.setInt(2, ancestorIds[0]);
                        ps.setString(3, ancestorNames[0]);
                    } else {
                        ps.setNull(2, Types.INTEGER);
                        ps.setNull(3, Types.VARCHAR);
                    }

                    ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(5, mi.state.uid);
                    ps.setString(6, mi.getPathInternal().getParent());
                    ps.setInt(7, mi.state.cid);
                    ps.setInt(8, mi.state.id);

                    addBatch(ps);
                    if(++batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }
                if(batchSize > 0) {
                    executeBatch(ps);
                }
            }

        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Returns the display width in characters for a simple type, or -1 for a non-simple type or an
     * unlisted base type.
     */
    public long getColumnLength(DataType dt) {
        if(!dt.isSimple()) {
            return -1;
        }

        PrimitiveDataType pdt = (PrimitiveDataType) dt;
        switch(pdt.getBaseType()) {
            // For base type 265 the width is that of the smallest integer range holding the type's
            // min and max, sign included. Example: min 0 and max 200 give 3, while min -1 and max
            // 200 give 6, since a signed byte is too small and an unsigned one cannot hold -1.
            case 265: {
                if(pdt.getMinIntegerValue() < -128 || pdt.getMaxIntegerValue() > 127) {
                    if(pdt.getMinIntegerValue() < 0 || pdt.getMaxIntegerValue() > 255) {
                        if(pdt.getMinIntegerValue() < -32768 || pdt.getMaxIntegerValue() > 32767) {
                            if(pdt.getMinIntegerValue() < 0 || pdt.getMaxIntegerValue() > 65535) {
                                if(pdt.getMinIntegerValue() < Integer.MIN_VALUE || pdt.getMaxIntegerValue() > Integer.MAX_VALUE) {
                                    if(pdt.getMinIntegerValue() < 0 || pdt.getMaxIntegerValue() > 4294967295l) {
                                        // Past 32 bits, a range starting at 0 gets 20 and any
                                        // other range gets 21, one more for the sign.
                                        if(pdt.getMinIntegerValue() == 0) {
                                            return 20; // 64-bit long
                                        }
                                        return 21; // signed 64-bit long
                                    }
                                    return "4000000000".length(); // unsigned 32-bit int
                                }
                                return "-2000000000".length(); // signed 32-bit int
                            }
                            return "64000".length(); // unsigned 16-bit short
                        }
                        return "-32000".length(); // signed 16-bit short
                    }
                    return "255".length(); // unsigned 8-bit byte
                }
                return "-128".length(); // signed 8-bit byte
            }
            case 263: {
                // Base type 263 uses its maximum digit count, the same value bound as its
                // precision.
                return pdt.getMaxDigits();
            }
            // The next three base types have fixed widths, whatever the type's limits.
            case 268: {
                return 12;
            }
            case 262: {
                return 23;
            }
            case 261: {
                return 10;
            }
            // These base types report their declared maximum length.
            case 257:
            case 258:
            case 260:
            case 267: {
                return pdt.getMaxLength();
            }
            case 264: {
                return 255;
            }
            default:
                return -1;
        }
    }

    /**
     * Mirrors created, updated and deleted metadata into system_resources on the caller's
     * connection. Nothing is committed or closed here, so the caller owns the transaction. Every
     * element must be a MetadataImpl. Deletes run first, then inserts, then updates. Any
     * SQLException becomes a RepositoryException.
     */
    protected void maintainSystemResourcesTable(Connection c,
                                                Collection createdResources,
                                                Collection updatedResources,
                                                Collection deletedResources) {
        PreparedStatement ps = null;
        Statement s = null;
        String sql;
        try {
            if (deletedResources.size() > 0) {
                s = c.createStatement();
                int batchSize = 0;
                StringBuilder idList = new StringBuilder();
                for (Iterator it = deletedResources.iterator(); it.hasNext();) {
                    ++batchSize;
                    MetadataImpl mi = (MetadataImpl) it.next();
                    idList.append(mi.state.id);

                    // The id list is flushed as one delete each time it holds getBatchSize(1) ids,
                    // so no IN list grows beyond that. With 5 ids and a batch size of 2, deletes
                    // run for ids 1-2 and 3-4, and the check below handles id 5.
                    if (batchSize == getBatchSize(1)) {
                        sql = "delete from system_resources where id in (" + idList + ")";
                        executeUpdate(s, sql);

                        idList = new StringBuilder();
                        batchSize = 0;
                    } else if (it.hasNext()) {
                        idList.append(',');
                    }
                }

                if (batchSize > 0) {
                    sql = "delete from system_resources where id in (" + idList + ")";
                    executeUpdate(s, sql);
                }
            }

            if (createdResources.size() > 0) {
                sql = "insert into system_resources (id,cid,pid) values(?,?,?)";
                ps = c.prepareStatement(sql);

                int batchSize = 0;
                for (Iterator it = createdResources.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    ps.setInt(1, mi.state.id);
                    ps.setInt(2, mi.state.cid);
                    ps.setInt(3, mi.state.pid);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                // Sends the rows left over after the last full batch. With 5 rows and a batch size
                // of 2, batches go after rows 2 and 4, and row 5 goes here.
                if (batchSize > 0) executeBatch(ps);
                // Closed here because ps is reassigned for the updates below, and the finally
                // block only sees the last statement held in ps.
                closeStatement(ps);
            }

            if (updatedResources.size() > 0) {
                sql = "update system_resources set cid=?,pid=? where id=?";
                ps = c.prepareStatement(sql);

                int batchSize = 0;

                for (Iterator it = updatedResources.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    ps.setInt(1, mi.state.cid);
                    ps.setInt(2, mi.state.pid);
                    ps.setInt(3, mi.state.id);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
            }
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Same pattern as maintainSystemResourcesTable for system_domains. Created and updated
     * elements must be DomainImpl, and deleted ones MetadataImpl.
     */
    protected void maintainSystemDomainTables(Connection c,
                                              Collection createdDomains,
                                              Collection updatedDomains,
                                              Collection deletedDomains) {
        PreparedStatement ps = null;
        Statement s = null;
        String sql;
        try {
            if (deletedDomains.size() > 0) {
                s = c.createStatement();
                StringBuilder idList = new StringBuilder();
                for (Iterator it = deletedDomains.iterator(); it.hasNext();) {
                    MetadataImpl mi = (MetadataImpl) it.next();
                    idList.append(mi.state.id);
                    if (it.hasNext()) idList.append(',');
                }

                // Unlike system_resources, all deleted domain ids go into one IN list whatever
                // their number.
                sql = "delete from system_domains where domain_id in (" + idList + ")";
                executeUpdate(s, sql);
            }

            if (createdDomains.size() > 0) {
                sql = "insert into system_domains (domain_id,domain_name,domain_type,annotation,cid) values(?,?,?,?,?)";
                ps = c.prepareStatement(sql);

                int batchSize = 0;
                for (Iterator it = createdDomains.iterator(); it.hasNext();) {
                    DomainImpl mi = (DomainImpl) it.next();
                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    ps.setString(3, mi.getDomainTypeName());
                    ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(5, mi.state.cid);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
                closeStatement(ps);
            }

            if (updatedDomains.size() > 0) {
                sql = "update system_domains set domain_name=?,domain_type=?,annotation=?,cid=? where domain_id=?";
                ps = c.prepareStatement(sql);

                int batchSize = 0;

                for (Iterator it = updatedDomains.iterator(); it.hasNext();) {
                    DomainImpl mi = (DomainImpl) it.next();
                    ps.setString(1, mi.state.name);
                    ps.setString(2, mi.getDomainTypeName());
                    ps.setString(3, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(4, mi.state.cid);
                    ps.setInt(5, mi.state.id);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
            }
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Same pattern for system_users. Only members of type 15 are written, and others in the same
     * collections are ignored, so the batch counters count only written rows.
     */
    protected void maintainSystemUsersTable(Connection c,
                                            Collection createdMembers,
                                            Collection updatedMembers,
                                            Collection deletedMembers) {
        PreparedStatement ps = null;
        Statement s = null;
        String sql;
        try {
            if (deletedMembers.size() > 0) {
                s = c.createStatement();
                StringBuilder idList = new StringBuilder();

                for (Iterator it = deletedMembers.iterator(); it.hasNext();) {
                    MemberImpl mi = (MemberImpl) it.next();
                    // only user members
                    if (mi.state.type != 15) continue;

                    // The separator goes before every id but the first, because members of other
                    // types are skipped; deciding it from it.hasNext() could leave a trailing
                    // comma when the last member is skipped.
                    if (idList.length() > 0) idList.append(',');
                    idList.append(mi.state.id);
                }

                // If every deleted member was of another type the list stays empty, and no
                // statement is run, since "in ()" is not valid SQL.
                if (idList.length() > 0) {
                    sql = "delete from system_users where user_id in (" + idList + ")";
                    executeUpdate(s, sql);
                }
            }

            if (createdMembers.size() > 0) {
                sql = "insert into system_users (user_id,user_name,domain_id,annotation,cid) values(?,?,?,?,?)";
                ps = c.prepareStatement(sql);

                int batchSize = 0;
                for (Iterator it = createdMembers.iterator(); it.hasNext();) {
                    MemberImpl mi = (MemberImpl) it.next();
                    if (mi.state.type != 15) continue;

                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    ps.setInt(3, mi.state.domainId);
                    ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(5, mi.state.cid);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
                closeStatement(ps);
            }

            if (updatedMembers.size() > 0) {
                sql = "update system_users set user_name=?,domain_id=?,annotation=?,cid=? where user_id=?";
                ps = c.prepareStatement(sql);

                int batchSize = 0;

                for (Iterator it = updatedMembers.iterator(); it.hasNext();) {
                    MemberImpl mi = (MemberImpl) it.next();
                    if (mi.state.type != 15) continue;

                    ps.setString(1, mi.state.name);
                    ps.setInt(2, mi.state.domainId);
                    ps.setString(3, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(4, mi.state.cid);
                    ps.setInt(5, mi.state.id);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
            }
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Same as maintainSystemUsersTable, but for members of type 16 and the system_groups table.
     */
    protected void maintainSystemGroupsTable(Connection c,
                                             Collection createdMembers,
                                             Collection updatedMembers,
                                             Collection deletedMembers) {
        PreparedStatement ps = null;
        Statement s = null;
        String sql;
        try {
            if (deletedMembers.size() > 0) {
                s = c.createStatement();
                StringBuilder idList = new StringBuilder();

                for (Iterator it = deletedMembers.iterator(); it.hasNext();) {
                    MemberImpl mi = (MemberImpl) it.next();
                    // only group members
                    if (mi.state.type != 16) continue;

                    if (idList.length() > 0) idList.append(',');
                    idList.append(mi.state.id);
                }

                if (idList.length() > 0) {
                    sql = "delete from system_groups where group_id in (" + idList + ")";
                    executeUpdate(s, sql);
                }
            }

            if (createdMembers.size() > 0) {
                sql = "insert into system_groups (group_id,group_name,domain_id,annotation,cid) values(?,?,?,?,?)";
                ps = c.prepareStatement(sql);

                int batchSize = 0;
                for (Iterator it = createdMembers.iterator(); it.hasNext();) {
                    MemberImpl mi = (MemberImpl) it.next();
                    if (mi.state.type != 16) continue;

                    ps.setInt(1, mi.state.id);
                    ps.setString(2, mi.state.name);
                    ps.setInt(3, mi.state.domainId);
                    ps.setString(4, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(5, mi.state.cid);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
                closeStatement(ps);
            }

            if (updatedMembers.size() > 0) {
                sql = "update system_groups set group_name=?,domain_id=?,annotation=?,cid=? where group_id=?";
                ps = c.prepareStatement(sql);

                int batchSize = 0;

                for (Iterator it = updatedMembers.iterator(); it.hasNext();) {
                    MemberImpl mi = (MemberImpl) it.next();
                    if (mi.state.type != 16) continue;

                    ps.setString(1, mi.state.name);
                    ps.setInt(2, mi.state.domainId);
                    ps.setString(3, getSystemTableAnnotation(mi.state.annotation));
                    ps.setInt(4, mi.state.cid);
                    ps.setInt(5, mi.state.id);
                    addBatch(ps);
                    ++batchSize;

                    if (batchSize == getBatchSize(1)) {
                        batchSize = 0;
                        executeBatch(ps);
                    }
                }

                if (batchSize > 0) executeBatch(ps);
            }
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(s);
            closeStatement(ps);
        }
    }

    /**
     * Returns the samples of one probe taken at or after minSampleTime, newest first. The
     * connection is only read, so it is returned without rollback.
     */
    @Override
    public List<ProbeSample> getProbeSamples(int probeId,
                                             long minSampleTime) {
        if (logger.isDebug()) {
            logger.debug("getProbeSamples(probeId=" +
                    probeId + ",minSampleTime=" + minSampleTime + ")");
        }

        java.sql.Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try {
            c = pool.checkOut(null);
            String sql = "select creation_time,sample1,sample2,sample3,sample4,sample5,sample6 from probe_samples where id=? and creation_time>=? order by creation_time desc";
            ps = c.prepareStatement(sql);
            ps.setInt(1, probeId);
            // minSampleTime is in milliseconds since the epoch, and the bound is inclusive.
            ps.setTimestamp(2, new java.sql.Timestamp(minSampleTime));
            if (logger.isDebug()) logger.debug(sql);
            r = executeQuery(ps, sql);
            List<ProbeSample> samples = new ArrayList<>();

            while (r.next()) {
                java.sql.Timestamp t = r.getTimestamp(1);
                // A null creation_time becomes 0. NULL sample columns read as 0 through getLong.
                samples.add(new ProbeSample(t == null ? 0L : t.getTime(),
                        r.getLong(2),
                        r.getLong(3),
                        r.getLong(4),
                        r.getLong(5),
                        r.getLong(6),
                        r.getLong(7)));
            }

            return samples;
        } catch (PoolException ex) {
            throw new RepositoryException(ex);
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeResultSet(r);
            closeStatement(ps);
            closeConnection(c, false);
        }
    }

    /**
     * Writes one sample row and commits it on its own connection. The timestamp is in milliseconds
     * since the epoch.
     */
    @Override
    public void insertProbeSample(int probeId,
                                  long value1,
                                  long value2,
                                  long value3,
                                  long value4,
                                  long value5,
                                  long value6,
                                  long timestamp) {
        if (logger.isDebug()) {
            logger.debug("insertProbeSample(probeId=" + probeId +
                    ",value1=" + value1 +
                    ",value2=" + value2 +
                    ",value3=" + value3 +
                    ",value4=" + value4 +
                    ",value5=" + value5 +
                    ",value6=" + value6 +
                    ",timestamp=" + timestamp + ")");
        }

        java.sql.Connection c = null;
        PreparedStatement ps = null;
        // Stays true until commit succeeds, so a failure anywhere, including in commit itself,
        // makes closeConnection roll back.
        boolean rollback = true;

        try {
            c = pool.checkOut(null);
            String sql = "insert into probe_samples (id, sample1, sample2, sample3, sample4, sample5, sample6, creation_time) values(?,?,?,?,?,?,?,?)";
            ps = c.prepareStatement(sql);
            ps.setInt(1, probeId);
            ps.setLong(2, value1);
            ps.setLong(3, value2);
            ps.setLong(4, value3);
            ps.setLong(5, value4);
            ps.setLong(6, value5);
            ps.setLong(7, value6);
            ps.setTimestamp(8, new java.sql.Timestamp(timestamp));
            executeUpdate(ps, sql);
            c.commit();
            rollback = false;
        } catch (PoolException ex) {
            throw new RepositoryException(ex);
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(ps);
            closeConnection(c, rollback);
        }
    }

    /**
     * Removes the samples of one probe taken strictly before maxSampleTime. This is exclusive
     * where getProbeSamples is inclusive, so a sample at exactly that time is kept.
     */
    @Override
    public void purgeProbeSamples(int probeId,
                                  long maxSampleTime) {
        if (logger.isDebug()) {
            logger.debug("purgeProbeSamples(probeId=" +
                    probeId + ",maxSampleTime=" + maxSampleTime + ")");
        }

        java.sql.Connection c = null;
        PreparedStatement ps = null;
        boolean rollback = true;

        try {
            c = pool.checkOut(null);
            String sql = "delete from probe_samples where id=? and creation_time<?";
            ps = c.prepareStatement(sql);
            ps.setInt(1, probeId);
            ps.setTimestamp(2, new java.sql.Timestamp(maxSampleTime));
            executeUpdate(ps, sql);
            c.commit();
            rollback = false;
        } catch (PoolException ex) {
            throw new RepositoryException(ex);
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(ps);
            closeConnection(c, rollback);
        }
    }

    /**
     * Passing -1 turns off that limit or filter. Rows come newest first by id.
     */
    @Override
    public List getEventEntries(int maxEvents,
                                long minTime,
                                int typeId) {
        if (logger.isDebug()) {
            logger.debug("getEventEntries(maxEvents=" + maxEvents +
                    ",minTime=" + minTime + ",typeId=" + typeId + ")");
        }

        java.sql.Connection c = null;
        PreparedStatement ps = null;
        ResultSet r = null;

        try {
            c = pool.checkOut(null);
            StringBuilder sql = new StringBuilder();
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
                // typeId is written into the text instead of being bound, so the time filter is
                // the only placeholder and is always parameter 1. Adding another bound filter
                // shifts these indices.
                sql.append(" typeid = ").append(typeId);
            }

            sql.append(" order by id desc");

            if (logger.isDebug()) logger.debug(sql);
            ps = c.prepareStatement(sql.toString());

            // Bound only when the placeholder was appended above.
            if (minTime != -1) ps.setTimestamp(1, new java.sql.Timestamp(minTime));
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
                entry.setDescription(r.getString(6));
                // Every row is expected to have a time. Unlike getProbeSamples, a null timestamp
                // is not mapped to 0 here.
                entry.setTime(r.getTimestamp(7).getTime());
                entry.setUserId(r.getInt(8));
                entry.setAttributesFromInternalProperties(r.getString(9));
                entry.setSnmpId(r.getInt(10));
                entries.add(entry);

                // Returns once maxEvents rows are collected, for example after the third row when
                // maxEvents is 3. The finally block still closes everything. Since i starts at 1,
                // a maxEvents of 0 never matches and returns all rows.
                if (maxEvents != -1 && i == maxEvents) return entries;
                ++i;
            }

            return entries;
        } catch (PoolException ex) {
            throw new RepositoryException(ex);
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeResultSet(r);
            closeStatement(ps);
            closeConnection(c, false);
        }
    }

    /**
     * All entries go in one transaction, sent in batches of getBatchSize(2) and committed once at
     * the end. A failure rolls back every entry, including batches already executed.
     */
    @Override
    public void insertEventEntries(List entries) {
        // checked before a connection is taken from the pool
        checkSpace(false);

        java.sql.Connection c = null;
        PreparedStatement s = null;
        boolean rollback = true;

        try {
            if (logger.isDebug()) logger.debug("insertEventEntries(eventEntries)");
            // No column list is given, so the ten values must follow event_log's column order: id,
            // severity, typeid, status, parentid, description, time, userid, attributes, snmpid,
            // the same order getEventEntries selects.
            String sql = "insert into event_log values (?,?,?,?,?,?,?,?,?,?)";

            c = pool.checkOut(null);
            s = c.prepareStatement(sql);
            int batchSize = 0;

            for (Iterator entriesIt = entries.iterator(); entriesIt.hasNext();) {
                EventEntry entry = (EventEntry) entriesIt.next();

                s.setLong(1, entry.getEventId());
                s.setString(2, entry.getSeverity());
                s.setInt(3, entry.getTypeId());
                s.setString(4, entry.getStatus());
                s.setLong(5, entry.getParentId());
                // Descriptions longer than getEventDescriptionMaxLength() characters are cut to
                // that length before binding.
                s.setString(6, trimVarcharData(entry.getDescription(), getEventDescriptionMaxLength()));
                s.setTimestamp(7, new java.sql.Timestamp(entry.getTime()));
                s.setInt(8, entry.getUserId());
                // property string stays null if there are no attributes
                if (entry.getAttributeKeys() != null) {
                    s.setString(9, entry.getAttributesInternalString());
                } else {
                    s.setString(9, null);
                }
                s.setInt(10, entry.getSnmpId());

                addBatch(s);
                ++batchSize;

                if (batchSize == getBatchSize(2)) {
                    executeBatch(s);
                    batchSize = 0;
                }
            }

            if (batchSize > 0) executeBatch(s);
            c.commit();
            rollback = false;
        } catch (PoolException ex) {
            throw new RepositoryException(ex);
        } catch (java.sql.SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    /**
     * Protected so a subclass can return a different limit for its event description column.
     */
    protected int getEventDescriptionMaxLength() {
        return 4000;
    }

    /**
     * Returns null unchanged, and any string of at most len characters as is. Longer strings keep
     * their first len chars, for example "abcdef" with len 4 gives "abcd". Length counts Java
     * chars, not bytes.
     */
    protected String trimVarcharData(String data, int len) {
        if (data != null) {
            if (data.length() > len) data = data.substring(0, len);
        }
        return data;
    }

    /**
     * Does nothing when the count query returns no row or the table holds at most maxEntries rows.
     * Those early returns still pass through finally with rollback set, when nothing has been
     * changed.
     */
    @Override
    public void purgeEventEntries(int maxEntries) {
        if (logger.isDebug()) logger.debug("purgeEventEntries(maxEntries=" + maxEntries + ")");
        java.sql.Connection c = null;
        Statement s = null;
        PreparedStatement ps = null;
        ResultSet r = null;
        boolean rollback = true;

        try {
            c = pool.checkOut(null);
            s = c.createStatement();
            String sql = "select count(*) from event_log";
            if (logger.isDebug()) logger.debug(sql);
            r = executeQuery(s, sql);
            if (!r.next()) return;
            int numEntries = r.getInt(1);
            if (numEntries <= maxEntries) return;

            // The count result is closed before s runs the id query.
            closeResultSet(r);
            sql = "select id from event_log order by id";
            if (logger.isDebug()) logger.debug(sql);
            r = executeQuery(s, sql);

            sql = "delete from event_log where id = ?";
            if (logger.isDebug()) logger.debug(sql);
            ps = c.prepareStatement(sql);
            // Only the excess, the oldest rows, is deleted, so maxEntries rows stay.
            numEntries -= maxEntries;
            int batchSize = 0;

            while ((numEntries > 0) && r.next()) {
                ps.setLong(1, r.getLong(1));
                addBatch(ps);
                ++batchSize;
                --numEntries;

                if (batchSize == getBatchSize(2)) {
                    executeBatch(ps);
                    batchSize = 0;
                }
            }

            if (batchSize > 0) executeBatch(ps);
            // One commit covers every delete, so a failure leaves the table unchanged.
            c.commit();
            rollback = false;
        } catch (PoolException ex) {
            throw new RepositoryException(ex);
        } catch (SQLException ex) {
            throw new RepositoryException(ex);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeStatement(ps);
            closeConnection(c, rollback);
        }
    }

    /**
     * Results are ordered by txnid only, so entries within one transaction come back in no order
     * the query fixes; read methods never commit and return the connection without rollback.
     */
    @Override
    public List								getInterruptedTransactionLogEntries() {
        if (logger.isDebug()) {
            logger.debug("getInterruptedTransactionLogEntries()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // entries of type 2 whose transaction has no entry of type 6, 9 or 7
            String sql = "select * from transaction_log where  type=2 and txnid not in ( select distinct txnid from transaction_log  where type in (6,9,7)) order by txnid";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            ArrayList entryList = new ArrayList();
            while(r.next()) {
                TransactionLogEntry entry = new TransactionLogEntry();
                // Columns are read by position from select *, so the table order must stay type,
                // serial, timestamp, txnid, userid, workunitid, data, matching the insert at 151.
                entry.type = r.getShort(1);
                entry.serial = r.getLong(2);
                entry.timestamp = r.getLong(3);
                entry.txnid = r.getLong(4);
                entry.userid = r.getInt(5);
                // getLong returns 0 for SQL NULL, so wasNull is what separates a real 0 from a
                // missing value; workunitid stays null when the column is NULL.
                long workunitid = r.getLong(6);
                if (!r.wasNull())
                    entry.workunitid = Long.valueOf(workunitid);
                entry.data = getBinaryColumn(r,7);
                entryList.add(entry);
            }

            return entryList;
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
     * Returns the entries of one transaction in serial order, or an empty list if none exist.
     */
    @Override
    public List								getTransactionLogEntries(long transactionId) {
        if (logger.isDebug()) {
            logger.debug("getTransactionLogEntries(transactionId=" + transactionId + ")");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            String sql = "select * from transaction_log where txnid="
                            + transactionId + " order by serial";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            List entries = new ArrayList();
            while(r.next()) {
                TransactionLogEntry entry = new TransactionLogEntry();
                entry.type = r.getShort(1);
                entry.serial = r.getLong(2);
                entry.timestamp = r.getLong(3);
                entry.txnid = r.getLong(4);
                entry.userid = r.getInt(5);
                long workunitid = r.getLong(6);
                if (!r.wasNull())
                    entry.workunitid = Long.valueOf(workunitid);
                entry.data = getBinaryColumn(r,7);
                entries.add(entry);
            }

            return entries;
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

    @Override
    public void									insertTransactionLogEntries(List entries) {
        // Runs before a connection is checked out, so a failure here takes no connection from the
        // pool.
        checkSpace(false);

        Connection c = null;
        PreparedStatement s = null;
        // Starts true so that any exception before the commit makes closeConnection roll back; it
        // is cleared only after commit succeeds.
        boolean rollback = true;
        try {
            if (logger.isDebug()) {
                logger.debug("writeTransactionLogEntries(entries)");
            }

            String sql = "insert into transaction_log (type,serial,timestamp,txnid,userid,workunitid,data) values (?,?,?,?,?,?,?)";
            c = pool.checkOut(null);
            s = c.prepareStatement(sql);
            int batchSize = 0;
            Iterator entriesIt = entries.iterator();
            while(entriesIt.hasNext()) {
                TransactionLogEntry entry = (TransactionLogEntry)entriesIt.next();
                s.setShort(1,entry.type);
                s.setLong(2,entry.serial);
                // The stored timestamp is the insert time, not entry.timestamp.
                s.setLong(3,System.currentTimeMillis());
                s.setLong(4,entry.txnid);
                s.setInt(5, entry.userid);
                if (entry.workunitid == null)
                    s.setNull(6,java.sql.Types.BIGINT);
                else
                    s.setLong(6,entry.workunitid.longValue());
                setBinaryParameter(s,7,entry.data);
                addBatch(s);
                batchSize++;

                // Flushes every getBatchSize(3) = 100 rows, e.g. 250 entries go as 100, 100 and
                // then 50 at 176; all of them are committed once at 179.
                if (batchSize == getBatchSize(3)) {
                    executeBatch(s);
                    batchSize = 0;
                }
            }
            if (batchSize > 0)
                executeBatch(s);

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

    @Override
    public void									deleteTransaction(long transactionId) {

        if (logger.isDebug()) {
            logger.debug("deleteTransaction(transactionId=" + transactionId + ")");
        }

        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // Delete all matching log entries
            String sql = "delete from transaction_log where txnid = " + transactionId;
            if (logger.isDebug())
                logger.debug(sql);
            executeUpdate(s,sql);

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

    @Override
    public List<Adapter>									getAdapters() {
        if (logger.isDebug()) {
            logger.debug("getDsDrivers()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);

            //SQL ds_drivers table and column order
            //0 id
            //1 userid
            //2 name
            //3 type
            //4 loaded
            s = c.createStatement();
            String sql = "select * from ds_drivers order by name";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            // LinkedHashMap keeps the name order from the query while letting properties be
            // attached by driver id.
            Map adapters = new LinkedHashMap();
            while(r.next()) {
                AdapterDefinition adapterDef = new AdapterDefinitionImpl(r.getInt(1),r.getInt(2),
                                r.getString(3),r.getString(4),
                                r.getInt(5) != 0, true, false, false);
                adapters.put(Integer.valueOf(r.getInt(1)), new AdapterImpl(adapterDef));
            }

            // The first result set is closed before the same statement runs the property query.
            closeResultSet(r);
            sql = "select * from ds_driver_properties";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);

            while(r.next()) {
                Adapter adapter = (Adapter)adapters.get(Integer.valueOf(r.getInt(1)));
                // Property rows whose driver id matches no ds_drivers row are ignored.
                if (adapter == null)
                    continue;

                // Property columns are name, value and a required flag, where any nonzero value
                // means required.
                AdapterProperty property = new AdapterProperty(r.getString(2),r.getString(3),r.getInt(4) != 0);
                adapter.addAdapterProperty(property);
            }

            return new ArrayList(adapters.values());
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

    @Override
    public void									insertAdapter(AdapterDefinition adapter) {
        if (logger.isDebug()) {
            logger.debug("insertAdapter(Adapter=" + adapter.getId() + ")");
        }

        Connection c = null;
        PreparedStatement ps = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);

            //SQL ds_drivers table and column order
            //0 id
            //1 userid
            //2 name
            //3 type
            //4 loaded
            StringBuilder sql = new StringBuilder("insert into ds_drivers values (?,?,?,?,?)");
            ps = c.prepareStatement(sql.toString());
            ps.setInt(1, adapter.getId());
            ps.setInt(2, adapter.getUserId());
            ps.setString(3,adapter.getAdapterName());
            ps.setString(4, adapter.getAdapterType());
            ps.setInt(5, adapter.isAdapterLoaded() ? 1 : 0);
            executeUpdate(ps,sql.toString());
            // Closed here because ps is reassigned below and the finally block closes only the
            // last statement it holds.
            ps.close();

            AdapterProperty[] properties = adapter.getAdapterProperties();
            // With no properties only the driver row is written and no second statement is
            // prepared.
            if (properties.length > 0) {
                sql = new StringBuilder("insert into ds_driver_properties values (?,?,?,?)");
                ps = c.prepareStatement(sql.toString());

                for (int i = 0; i < properties.length; i++) {
                    ps.setInt(1, adapter.getId());
                    ps.setString(2, properties[i].getName());
                    ps.setString(3, properties[i].getValue());
                    ps.setInt(4, properties[i].isRequired() ? 1 : 0);
                    addBatch(ps);
                }

                executeBatch(ps);
            }

            c.commit();
            rollback = false;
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
    public void									updateAdapter(AdapterDefinition adapter) {
        if (logger.isDebug()) {
            logger.debug("updateAdapter(Adapter=" + adapter.getId() + ")");
        }

        Connection c = null;
        Statement s = null;
        PreparedStatement ps = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);

            //First update ds_drivers table
            StringBuilder sql = new StringBuilder("update ds_drivers set userid=?,name=?,type=?,loaded=? where id=?");
            ps = c.prepareStatement(sql.toString());
            ps.setInt(1, adapter.getUserId());
            ps.setString(2,adapter.getAdapterName());
            ps.setString(3, adapter.getAdapterType());
            ps.setInt(4, adapter.isAdapterLoaded() ? 1 : 0);
            ps.setInt(5, adapter.getId());
            executeUpdate(ps,sql.toString());
            // Closed before ps is reassigned for the property inserts, because the finally block
            // closes only the last one.
            ps.close();

            //Second, delete old properties
            s = c.createStatement();
            // Properties are replaced wholesale: every old row for this driver is deleted, then
            // the current set is inserted, all in one transaction.
            sql = new StringBuilder("delete from ds_driver_properties where driver_id=" + adapter.getId());
            executeUpdate(s,sql.toString());

            //Third, insert new properties
            AdapterProperty[] properties = adapter.getAdapterProperties();
            if (properties.length > 0) {
                sql = new StringBuilder("insert into ds_driver_properties values (?,?,?,?)");
                ps = c.prepareStatement(sql.toString());

                for (int i = 0; i < properties.length; i++) {
                    ps.setInt(1, adapter.getId());
                    ps.setString(2, properties[i].getName());
                    ps.setString(3, properties[i].getValue());
                    ps.setInt(4, properties[i].isRequired() ? 1 : 0);
                    addBatch(ps);
                }

                executeBatch(ps);
            }

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(ps);
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    public void									deleteAdapter(int driverId) {
        if (logger.isDebug()) {
            logger.debug("deleteAdapter(AdapterId=" + driverId + ")");
        }

        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            //Delete all matching driver properties first
            String sql = "delete from ds_driver_properties where driver_id = " + driverId;
            if (logger.isDebug())
                logger.debug(sql);
            // Both deletes go in one batch and one commit, so either both apply or, on failure,
            // both are rolled back; properties are deleted before the driver row.
            addBatch(s,sql);

            sql = "delete from ds_drivers where id = " + driverId;
            if (logger.isDebug())
                logger.debug(sql);
            addBatch(s,sql);

            executeBatch(s);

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

    //
    // Timer Methods
    //

    @Override
    protected List							getTimerEntriesInternal() {
        // Timer rows are read by position as id, last scheduled time, last run time.
        if (logger.isDebug()) {
            logger.debug("getTimerEntries()");
        }

        Connection c = null;
        Statement s = null;
        ResultSet r = null;

        try {
            c = pool.checkOut(null);
            s = c.createStatement();
            String sql = "select * from timer_log";
            if (logger.isDebug())
                logger.debug(sql);

            r = executeQuery(s,sql);
            List entries = new ArrayList();
            while(r.next()) {
                TimerEntry entry = new TimerEntry(r.getInt(1),r.getLong(2),r.getLong(3));
                entries.add(entry);
            }

            return entries;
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

    @Override
    protected void							writeTimerEntriesInternal(List entries) {
        if (logger.isDebug()) {
            logger.debug("getTimerEntries()");
        }

        Connection c = null;
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // Builds a comma-separated id list for the IN clause, e.g. entries with ids 3, 7 and 9
            // give "3,7,9".
            StringBuilder ids = new StringBuilder();
            Iterator it = entries.iterator();
            while(it.hasNext()) {
                TimerEntry entry = (TimerEntry)it.next();
                ids.append(entry.id);

                if (it.hasNext())
                    ids.append(',');
            }

            String sql = "select id from timer_log where id in (" + ids.toString() + ")";
            if (logger.isDebug())
                logger.debug(sql);

            // Ids already in timer_log are updated and all other entries are inserted, so each
            // call works as an upsert keyed by id.
            r = executeQuery(s,sql);
            HashSet existingIds = new HashSet();
            while(r.next())
                existingIds.add(Integer.valueOf(r.getInt(1)));

            int batchSize = 0;
            Iterator it1 = entries.iterator();
            while(it1.hasNext()) {
                TimerEntry entry = (TimerEntry)it1.next();
                if (existingIds.contains(Integer.valueOf(entry.id)))
                    continue;

                // The insert statement is prepared only when at least one entry is new, so an
                // all-existing list prepares no insert.
                if (ps == null) {
                    sql = "insert into timer_log values (?,?,?)";
                    ps = c.prepareStatement(sql);
                }
                ps.setInt(1,entry.id);
                ps.setLong(2,entry.lastScheduledTime);
                ps.setLong(3,entry.lastRunTime);
                addBatch(ps);
                batchSize++;

                // Flushes every getBatchSize(5) = 100 rows; the rest is sent at 534, and
                // everything is committed together at 570.
                if (batchSize == getBatchSize(5)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }

            // Closing the insert statement and resetting it to null makes the update loop prepare
            // its own statement at 547; leaving it set would send updates through the insert
            // statement.
            if (ps != null) {
                if (batchSize > 0)
                    executeBatch(ps);
                ps.close();
                ps = null;
            }

            batchSize = 0;
            Iterator it2 = entries.iterator();
            while(it2.hasNext()) {
                TimerEntry entry = (TimerEntry)it2.next();
                if (!existingIds.contains(Integer.valueOf(entry.id)))
                    continue;

                if (ps == null) {
                    sql = "update timer_log set last_sched_time=?,last_run_time=? where id=?";
                    ps = c.prepareStatement(sql);
                }

                ps.setLong(1,entry.lastScheduledTime);
                ps.setLong(2,entry.lastRunTime);
                ps.setInt(3,entry.id);
                addBatch(ps);
                batchSize++;

                if (batchSize == getBatchSize(5)) {
                    batchSize = 0;
                    executeBatch(ps);
                }
            }

            if (ps != null) {
                if (batchSize > 0)
                    executeBatch(ps);
                ps.close();
            }

            c.commit();
            rollback = false;
        } catch (PoolException e) {
            throw new RepositoryException(e);
        } catch (SQLException e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeStatement(s);
            closeConnection(c, rollback);
        }
    }

    @Override
    protected void								deleteTimerEntriesInternal(List entries) {

        if (logger.isDebug()) {
            logger.debug("deleteTimerEntries(entries)");
        }

        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // Delete all matching entries
            StringBuilder ids = new StringBuilder();
            Iterator it = entries.iterator();
            while(it.hasNext()) {
                TimerEntry entry = (TimerEntry)it.next();
                ids.append(entry.id);

                if (it.hasNext())
                    ids.append(',');
            }

            String sql = "delete from timer_log where id in (" + ids.toString() + ")";
            if (logger.isDebug())
                logger.debug(sql);
            executeUpdate(s,sql);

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

    //
    // Database Maintenance Methods
    //

    void										closeResultSet(ResultSet rs) {
        // Close errors are logged at debug and swallowed so a failure while cleaning up in finally
        // never replaces the exception being thrown.
        if (rs != null)
            try {
                rs.close();
            } catch (SQLException e) {
                logger.debug("Error while closing result set", e);
            }
    }

    void										closeStatement(Statement s) {
        if (s != null)
            try {
                s.close();
            } catch (SQLException e) {
                logger.debug("Error while closing statement", e);
            }
    }

    /**
     * Rolls back before checkIn so the connection goes back to the pool with no pending changes;
     * failures here are logged and swallowed so cleanup never hides the original exception.
     */
    void										closeConnection(Connection c,boolean needsRollback) {
        if (c != null) {
            if (needsRollback)
                try {
                    c.rollback();
                } catch (SQLException e) {
                    logger.debug("Error during rollback in closeConnection", e);
                }
            try {
                pool.checkIn(c);
            } catch (Exception e) {
                logger.debug("Error while closing connection", e);
            }
        }
    }

    @Override
    protected void performDatabaseUpgrade(int newVersion) {
        // nothing to upgrade by default; subclasses override
    }

    // checks that the metadata_version table exists
    @Override
    public boolean								schemaExists() {
        if (logger.isDebug()) {
            logger.debug("schemaExists()");
        }

        Connection c = null;
        ResultSet r = null;
        try {
            c = pool.checkOut(null);
            DatabaseMetaData metaData = c.getMetaData();
            // Catalog and schema come from repository properties and narrow the getTables lookup;
            // under JDBC a null value does not narrow the search.
            String catalogName = (String)(RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME));
            String schemaName = (String)(RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME));
            r = metaData.getTables(catalogName, schemaName, "metadata_version", null);
            // True as soon as any matching table row is returned.
            boolean result = r.next();

            if (logger.isDebug())
                logger.debug("schemaExists returned " + result);

            return result;
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            closeResultSet(r);
            closeConnection(c, false);
        }
    }

    @Override
    public List								executeSQLFile(File file) {
        if (logger.isDebug()) {
            logger.debug("executeSQLFile(file=" + file.toString() + ")");
        }

        List errors = new ArrayList();
        Connection c = null;
        Statement s = null;
        boolean rollback = true;
        try {
            c = pool.checkOut(null);
            s = c.createStatement();

            // nextStatement returns null at the end of the file, which ends the loop.
            SchemaParser schemaParser = new SchemaParser(new BufferedReader(new FileReader(file)));
            String sql = null;
            while((sql = schemaParser.nextStatement()) != null) {
                if (logger.isDebug())
                    logger.debug(sql);

                // Each statement runs on its own; a failure is recorded with its SQL and the file,
                // and the next statement still runs.
                try
                {
                    // a failing statement is recorded and processing continues
                    executeUpdate(s,sql);
                } catch (Exception e) {
                    RepositoryException re = new RepositoryException(e,2900011,file,sql,e.getMessage());
                    errors.add(re);
                }
            }

            // Commits even when some statements failed, so the ones that succeeded are kept; the
            // returned list is empty only if every statement succeeded.
            c.commit();
            rollback = false;
        } catch (Exception e) {
            throw new RepositoryException(e);
        } finally {
            closeStatement(s);
            closeConnection(c, rollback);
        }

        return errors;
    }

    //
    // Internal utility methods
    //

    protected byte[]				getBinaryColumn(ResultSet r, int col) throws SQLException {
        // Overridable so a subclass can read binary columns another way; the default returns the
        // raw bytes.
        return r.getBytes(col);
    }

    /**
     * Overridable counterpart of getBinaryColumn for writing binary parameters.
     */
    protected void					setBinaryParameter(PreparedStatement ps, int pos, byte[] bytes) throws SQLException {
        ps.setBytes(pos,bytes);
    }

    /**
     * Returns the annotation unchanged by default; subclasses may override it.
     */
    protected String                                getSystemTableAnnotation(String annotation)
    {
        return annotation;
    }

    /**
     * Key 3 is used for transaction log inserts and key 5 for timer writes; keys 4 and 8 give
     * 1000, other listed keys give 100, and unlisted keys give 200.
     */
    protected int									getBatchSize(int batchSizeKey) {
        switch(batchSizeKey) {

        case 1:
            return 100;
        case 2:
            return 100;
        case 3:
            return 100;
        case 4:
            return 1000;
        case 5:
            return 100;
        case 6:
            return 100;
        case 7:
            return 100;
        case 8:
            return 1000;

            default:
                return 200;
            }
    }

    /**
     * Returns true only when a module manager exists with level above 3, the repository data
     * source resource is found, its capabilities are present and "jdbc.batch_updates" is true;
     * otherwise false.
     */
    protected boolean checkSupportsBatchUpdates()
    {
    	boolean result = false;
    	if (RepositoryManager.Provider.getInstance().getModuleManager() != null && RepositoryManager.Provider.getInstance().getModuleManager().getCurrentLevel() > 3){
    	    RepositoryConnection repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        	try{
    	    	Resource resource = repoConn.getResource(NamespaceConstants.PATH_REPOSITORY_DATASOURCE, (short) 8);
    	        if(resource!=null){
    	        	DataSource ds = DataSourceManager.Provider.getInstance().getDataSource(resource.getId(), repoConn);
    	        	Capabilities capabilities = ds.getMetaInfo(null);
    	        	if(capabilities!=null){
    	        		result = Boolean.valueOf(capabilities.getBoolean("jdbc.batch_updates"));
    	        	}
    	        }
        	} catch (DataSourceException ex){
        		logger.log(ex);
        	}finally{
        	    if (repoConn != null)
        	        repoConn.close(false);
        	}
    	}
    	return result;
    }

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
            connection = pool.checkOut(null);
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
            c = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
    		connection = pool.checkOut(null);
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
        	connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
            connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			c = pool.checkOut(null);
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
			connection = pool.checkOut(null);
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
			c = pool.checkOut(null);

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
			connection = pool.checkOut(null);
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
			connection = pool.checkOut(null);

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
			connection = pool.checkOut(null);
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

   /**
    * Inserts or updates a list of persisted tasks in the system_tasks table.
    * 
    * @param tasks
    *           the list of tasks to persist
    * @param tasksCidSequence
    *           the sequence to use to update the CID -- all tasks in the list get the same CID
    */
   @Override
   public void updateTasks(List<PersistedTask> tasks, Sequence tasksCidSequence)
   {
      if (tasks.size() == 0)
         return;

      Connection connection = null;
      PreparedStatement statement = null;
      // One cid is drawn before any database work and shared by every inserted and updated task in
      // this call. It is consumed even when the call later fails.
      int cid = (int) tasksCidSequence.getNextValue();
      try
      {
         connection = pool.checkOut(null);

         int batchSize = 0;
         for(final PersistedTask task: tasks)
         {
            if (task.isInsert)
            {
               // The insert statement is prepared only on the first insert. A list of pure updates
               // leaves it null, which skips the batch flush and close below.
               if (statement == null)
                  statement = connection
                     .prepareStatement("insert into system_tasks values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
               statement.setLong(1, task.task_id);
               statement.setString(2, task.task_category);
               statement.setString(3, task.task_type);
               //task_name can be null
               statement.setString(4, truncate(task.task_name, 4000));
               statement.setString(5, task.resource_ids);
               statement.setString(6, task.from_resource_ids);
               statement.setString(7, task.to_resource_ids);
               statement.setInt(8, task.user_id);
               statement.setLong(9, task.parent_task_id);
               statement.setString(10, task.dependent_task_ids);
               statement.setString(11, task.status);
               // A time of 0 means unset and is stored as SQL NULL. The same holds for
               // processing_millis and rows_processed below.
               if (task.start_time != 0)
                  statement.setTimestamp(12, new java.sql.Timestamp(task.start_time));
               else
                  statement.setNull(12, java.sql.Types.TIMESTAMP);

               if (task.end_time != 0)
                  statement.setTimestamp(13, new java.sql.Timestamp(task.end_time));
               else
                  statement.setNull(13, java.sql.Types.TIMESTAMP);

               if (task.processing_millis != 0)
                  statement.setLong(14, task.processing_millis);else
                  statement.setNull(14, java.sql.Types.NUMERIC);
                  if (task.rows_processed != 0)
                     statement.setLong(15, task.rows_processed);
                  else
                     statement.setNull(15, java.sql.Types.NUMERIC);
                  statement.setInt(16, task.scan_id);
                  statement.setInt(17, task.chunk_number);
                  statement.setLong(18, task.chunk_size);
                  statement.setInt(19, task.flags);
                  statement.setInt(20, task.error_code);
                  statement.setString(21, task.error_message);
                  statement.setBytes(22, task.byteArrayData);
                  statement.setInt(23, cid);
                  // New tasks are always written as not cleared.
                  statement.setBoolean(24, false);
                  addBatch(statement);
                  ++batchSize;
                  // The batch is flushed each time it reaches getBatchSize(1), and the counter
                  // restarts. With a size of 100 and 250 inserts, two full batches run here and
                  // the last 50 run after the loop.
                  if (batchSize == getBatchSize(1))
                  {
                     batchSize = 0;
                     executeBatch(statement);
                  }
            }
         }
         if (batchSize > 0)
         {
            executeBatch(statement);
         }
         // The insert statement is closed here because the same variable is reused for each update
         // statement below.
         if (statement != null)
            closeStatement(statement);

         // Updates run only after every insert has been flushed. Each one is a separate statement
         // executed immediately rather than batched, so an update can reach a row inserted earlier
         // in the same list.
         for(final PersistedTask task: tasks)
         {
            if (!task.isInsert)
            {
               // An update sets only the columns whose value is non-null or non-zero, so null and
               // 0 mean "leave unchanged". This path can never clear a column or set it to 0. The
               // cid column is always set.
               StringBuilder buf = new StringBuilder("set ");
               if (task.task_category != null)
                  buf.append("task_category = ?, ");
               if (task.task_type != null)
                  buf.append("task_type = ?, ");
               if (task.task_name != null)
                  buf.append("task_name = ?, ");
               if (task.resource_ids != null)
                  buf.append("resource_ids = ?, ");
               if (task.from_resource_ids != null)
                  buf.append("from_resource_ids = ?, ");
               if (task.to_resource_ids != null)
                  buf.append("to_resource_ids = ?, ");
               if (task.user_id != 0)
                  buf.append("user_id = ?, ");
               if (task.parent_task_id != 0)
                  buf.append("parent_task_id = ?, ");
               if (task.dependent_task_ids != null)
                  buf.append("dependent_task_ids = ?, ");
               if (task.status != null)
                  buf.append("status = ?, ");
               if (task.start_time != 0)
                  buf.append("start_time = ?, ");
               if (task.end_time != 0)
                  buf.append("end_time = ?, ");
               if (task.processing_millis != 0)
                  buf.append("processing_millis = ?, ");
               if (task.rows_processed != 0)
                  buf.append("rows_processed = ?, ");
               if (task.scan_id != 0)
                  buf.append("scan_id = ?, ");
               if (task.chunk_number != 0)
                  buf.append("chunk_number = ?, ");
               if (task.chunk_size != 0)
                  buf.append("chunk_size = ?, ");
               if (task.flags != 0)
                  buf.append("flags = ?, ");
               if (task.error_code != 0)
                  buf.append("error_code = ?, ");
               if (task.error_message != null)
                  buf.append("error_message = ?, ");
               if (task.byteArrayData != null)
                  buf.append("task_data = ?, ");

               buf.append("cid = ?");

               if (buf.length() <= 4)
                  continue;

               statement = connection
                  .prepareStatement("update system_tasks " + buf.toString() + " where task_id = "
                     + task.task_id);
               // Bind order must follow the append order above exactly, because placeholders are
               // numbered by position. A task with only status set binds status at 1 and cid at 2.
               int columnIndex = 1;
               if (task.task_category != null)
                  statement.setString(columnIndex++, task.task_category);
               if (task.task_type != null)
                  statement.setString(columnIndex++, task.task_type);
               if (task.task_name != null)
                  statement.setString(columnIndex++, truncate(task.task_name, 4000));
               if (task.resource_ids != null)
                  statement.setString(columnIndex++, task.resource_ids);
               if (task.from_resource_ids != null)
                  statement.setString(columnIndex++, task.from_resource_ids);
               if (task.to_resource_ids != null)
                  statement.setString(columnIndex++, task.to_resource_ids);
               if (task.user_id != 0)
                  statement.setInt(columnIndex++, task.user_id);
               if (task.parent_task_id != 0)
                  statement.setLong(columnIndex++, task.parent_task_id);
               if (task.dependent_task_ids != null)
                  statement.setString(columnIndex++, task.dependent_task_ids);
               if (task.status != null)
                  statement.setString(columnIndex++, task.status);
               if (task.start_time != 0)
                  statement.setTimestamp(columnIndex++, new java.sql.Timestamp(task.start_time));
               if (task.end_time != 0)
                  statement.setTimestamp(columnIndex++, new java.sql.Timestamp(task.end_time));
               if (task.processing_millis != 0)
                  statement.setLong(columnIndex++, task.processing_millis);
               if (task.rows_processed != 0)
                  statement.setLong(columnIndex++, task.rows_processed);
               if (task.scan_id != 0)
                  statement.setInt(columnIndex++, task.scan_id);
               if (task.chunk_number != 0)
                  statement.setInt(columnIndex++, task.chunk_number);
               if (task.chunk_size != 0)
                  statement.setLong(columnIndex++, task.chunk_size);
               if (task.flags != 0)
                  statement.setInt(columnIndex++, task.flags);
               if (task.error_code != 0)
                  statement.setInt(columnIndex++, task.error_code);
               if (task.error_message != null)
                  statement.setString(columnIndex++, task.error_message);
               if (task.byteArrayData != null)
                  statement.setBytes(columnIndex++, task.byteArrayData);

               statement.setInt(columnIndex++, cid);
               statement.executeUpdate();
               closeStatement(statement);
            }
         }

         // One commit covers all inserts and updates. If any step throws, the commit is not
         // reached.
         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * Inserts a list of archived discovery tasks into the system_tasks table.
    * 
    * @param tasks
    *           the list of tasks to persist
    */
   @Override
   public void updateTasks(List<ArchiveDiscoveryTaskInfo> tasks)
   {
      // Every task in this overload is inserted; there is no update path.
      if (tasks.size() == 0)
         return;

      Connection connection = null;
      PreparedStatement statement = null;
      try
      {
         connection = pool.checkOut(null);

         int batchSize = 0;
         for(final ArchiveDiscoveryTaskInfo task: tasks)
         {
            if (statement == null)
               statement = connection
                  .prepareStatement("insert into system_tasks values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            statement.setLong(1, task.getTaskId());
            statement.setString(2, task.getTaskCategory());
            statement.setString(3, task.getTaskType());
            //task_name can be null
            statement.setString(4, truncate(task.getTaskName(), 4000));
            statement.setString(5, task.getResourceIds());
            statement.setString(6, task.getFromResourceIds());
            statement.setString(7, task.getToResourceIds());
            statement.setInt(8, task.getOwnerId());
            statement.setLong(9, task.getParentTaskId());
            statement.setString(10, task.getDependentTaskIds());
            statement.setString(11, task.getStatus());
            if (task.getStartTime() != null)
               statement.setTimestamp(12, new java.sql.Timestamp(task.getStartTime().getTime()));
            else
               statement.setNull(12, java.sql.Types.TIMESTAMP);

            if (task.getEndTime() != null)
               statement.setTimestamp(13, new java.sql.Timestamp(task.getEndTime().getTime()));
            else
               statement.setNull(13, java.sql.Types.TIMESTAMP);

            // Duration is written as given, even when 0, unlike processing_millis in the other
            // overload.
            statement.setLong(14, task.getDuration());

            if (task.getRowsProcessed() != 0)
               statement.setLong(15, task.getRowsProcessed());
            else
               statement.setNull(15, java.sql.Types.NUMERIC);
            statement.setInt(16, task.getScanId());
            // Chunk number, chunk size and error code are always 0 for archived tasks, and
            // task_data is an empty array rather than NULL.
            statement.setInt(17, 0);
            statement.setLong(18, 0);
            statement.setInt(19, task.getFlags());
            statement.setInt(20, 0);
            statement.setString(21, task.getErrorMessage());
            statement.setBytes(22, new byte[0]);
            // Here cid and cleared come from each task instead of a shared sequence value, so
            // archived rows keep their recorded state.
            statement.setInt(23, (int) task.getCid());
            statement.setBoolean(24, task.getCleared() == 1);
            addBatch(statement);

            ++batchSize;
            if (batchSize == getBatchSize(1))
            {
               batchSize = 0;
               executeBatch(statement);
            }
         }
         if (batchSize > 0)
         {
            executeBatch(statement);
         }

         if (statement != null)
            closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * Returns str unchanged when it is null or within the limit. The limit counts Java chars, so a
    * 4500-char name becomes its first 4000.
    */
   private static String truncate(String str, int limit)
   {
      if (str != null && str.length() > limit)
         str = str.substring(0, limit);
      return str;
   }

   /**
    * Returns a map from status to row count over the matching rows. Statuses with no rows are
    * absent from the map rather than mapped to 0.
    */
   @Override
   public Map<String, Integer> getTaskStatistics(TaskCriteria criteria)
   {
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder("select status, count(*) from system_tasks");
         appendTaskCriteria(sql, criteria);
         sql.append(" group by status");
         Map<String, Integer> statsMap = new HashMap<String, Integer>();
         statement = connection.createStatement();
         ResultSet cursor = statement.executeQuery(sql.toString());
         while (cursor.next())
            statsMap.put(cursor.getString(1), cursor.getInt(2));

         closeStatement(statement);

         connection.commit();

         return statsMap;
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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * An empty criteria returns without touching the table. With purge, the matching rows are
    * deleted. Otherwise they are marked cleared with a fresh cid, which keeps them in the table
    * but out of later criteria matches.
    */
   @Override
   public void clearTasks(TaskCriteria taskCriteria, boolean purge, Sequence tasksCidSequence)
   {
      if (taskCriteria.isEmpty())
         return;
      Connection connection = null;
      Statement statement = null;

      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         if (purge)
            sql.append("delete from system_tasks");
         else
            sql.append("update system_tasks set cleared = 1, cid = " + tasksCidSequence.getNextValue());

         appendTaskCriteria(sql, taskCriteria);

         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * Appends a WHERE clause, with s switching from "where" to "and" after the first condition.
    * Values are quoted with any single quotes doubled. With types [a, b'c] and statuses [DONE],
    * the result is " where task_type in ('a','b''c') and status in ('DONE') and cleared = 0".
    */
   private StringBuilder appendTaskCriteria(StringBuilder sql, TaskCriteria criteria)
   {
      // A null criteria adds no clause at all, so cleared rows are then included as well.
      if (criteria == null)
         return sql;
      String s = "where";
      if (criteria.types != null && criteria.types.size() > 0)
      {
         Iterator<String> iter = criteria.types.iterator();
         sql.append(" " + s + " task_type in ('" + String.valueOf(iter.next()).replace("'", "''") + "'");
         s = "and";
         while (iter.hasNext())
            sql.append(",'" + String.valueOf(iter.next()).replace("'", "''") + "'");
         sql.append(")");
      }
      if (criteria.statuses != null && criteria.statuses.size() > 0)
      {
         sql.append(" " + s + " status in ('" + String.valueOf(criteria.statuses.get(0)).replace("'", "''") + "'");
         s = "and";
         for(int i = 1; i < criteria.statuses.size(); ++i)
            sql.append(",'" + String.valueOf(criteria.statuses.get(i)).replace("'", "''") + "'");
         sql.append(")");
      }

      // Whenever criteria is non-null, only rows not yet cleared match, even when no types or
      // statuses are given.
      sql.append(" " + s + " cleared = 0");
      return sql;
   }

   /**
    * Get the parent id of every resource.
    * 
    * @return a map of resource ids and their parent id
    */
   @Override
   public Map<Integer, Integer> fetchResourceIdTree()
   {
      // Maps each resource id to its pid. A SQL NULL pid reads as 0 through getInt.
      HashMap<Integer, Integer> tree = new HashMap<Integer, Integer>();
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         statement = connection.createStatement();
         statement.executeQuery("select id,pid from system_resources");
         ResultSet rs = statement.getResultSet();
         while (rs.next())
         {
            tree.put(rs.getInt(1), rs.getInt(2));
         }
         closeStatement(statement);
         connection.commit();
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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      return tree;
   }

   /**
    * Returns the type-1 data object with this id, or null when no row matches.
    */
   @Override
   public DiscoveryDataObject getDiscoveryDataObject(int dataObjectId, int referenceCid)
   {
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append("select data_object_id, data_object_name, data_object_desc, "
            + "data_object_defn_name, data_object_defn_1, data_object_defn_2, enabled"
            + " from "
            + "system_data_objects where data_object_type=")
            .append(1);
         sql.append(" and data_object_id=").append(dataObjectId);

         DiscoveryDataObject ddo = new DiscoveryDataObject();
         statement = connection.createStatement();
         ResultSet cursor = statement.executeQuery(sql.toString());
         if (cursor.next())
         {
            ddo.setId(cursor.getInt(1));
            ddo.setName(cursor.getString(2));
            ddo.setDescription(cursor.getString(3));
            ddo.setPatternName(cursor.getString(4));
            ddo.setPattern(cursor.getString(5));
            ddo.setTransform(cursor.getString(6));
            ddo.setEnabled(cursor.getBoolean(7));
            // Returning here still runs the finally block, which closes the statement and the
            // connection.
            return ddo;
         }

         closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      return null;
   }

   /**
    * Returns all type-1 data objects ordered by name, or an empty list when there are none.
    */
   @Override
   public List<DiscoveryDataObject> getAllDiscoveryDataObjects(int referenceCid)
   {
      Connection connection = null;
      Statement statement = null;
      List<DiscoveryDataObject> dataObjects = new ArrayList<DiscoveryDataObject>();
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append("select data_object_id, data_object_name, data_object_desc, "
            + "data_object_defn_name, data_object_defn_1, data_object_defn_2, enabled"
            + " from "
            + "system_data_objects where data_object_type=")
            .append(1);
         sql.append(" order by data_object_name ");

         statement = connection.createStatement();
         ResultSet cursor = statement.executeQuery(sql.toString());
         while (cursor.next())
         {
            DiscoveryDataObject ddo = new DiscoveryDataObject();
            ddo.setId(cursor.getInt(1));
            ddo.setName(cursor.getString(2));
            ddo.setDescription(cursor.getString(3));
            ddo.setPatternName(cursor.getString(4));
            ddo.setPattern(cursor.getString(5));
            ddo.setTransform(cursor.getString(6));
            ddo.setEnabled(cursor.getBoolean(7));
            dataObjects.add(ddo);
         }
         closeStatement(statement);
         connection.commit();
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
         closeStatement(statement);
         closeConnection(connection, false);
      }
      return dataObjects;
   }

   @Override
   public void deleteDiscoveryDataObjects(int[] ids, int referenceCid)
   {
      // An empty array returns early because "IN ( )" is not valid SQL. For ids {3, 7} the clause
      // reads "data_object_id IN (3, 7 )".
      if (ids.length == 0)
         return;
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append(" delete from system_data_objects where data_object_type=")
            .append(1);
         sql.append(" and data_object_id IN (");
         for(int i = 0; i < ids.length; ++i)
         {
            if (i != 0)
               sql.append(", ");
            sql.append(ids[i]);
         }
         sql.append(" )");
         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         if (statement != null)
            closeStatement(statement);

         connection.commit();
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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   @Override
   public DiscoveryDataObject updateDiscoveryDataObject(DiscoveryDataObject dataObject, int referenceCid)
   {

      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append(" update system_data_objects");
         sql.append(" set data_object_name=").append("'").append(String.valueOf(dataObject.getName()).replace("'", "''")).append("'");
         sql.append(" , data_object_desc=").append("'").append(String.valueOf(dataObject.getDescription()).replace("'", "''")).append("'");
         sql.append(" , data_object_defn_name=").append("'").append(String.valueOf(dataObject.getPatternName()).replace("'", "''")).append("'");
         // Pattern and transform go through escapeMetaCharacters, which doubles backslashes as
         // well as quotes. Name, description and pattern name only have their quotes doubled.
         sql.append(" , data_object_defn_1=").append("'").append(escapeMetaCharacters(dataObject.getPattern())).append("'");
         sql.append(" , data_object_defn_2=").append("'").append(escapeMetaCharacters(dataObject.getTransform())).append("'");
         sql.append(" , enabled=").append(dataObject.isEnabled() ? 1 : 0);
         sql.append(" where data_object_type=").append(1);
         sql.append(" and data_object_id=").append(dataObject.getId());

         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         if (statement != null)
            closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      // The result is re-read after the commit, so it reflects what the table holds. It is null
      // when no type-1 row has this id.
      return getDiscoveryDataObject(dataObject.getId(), referenceCid);
   }

   @Override
   public DiscoveryDataObject createDiscoveryDataObject(DiscoveryDataObject dataObject, int referenceCid)
   {

      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append(" insert into system_data_objects");
         sql.append(" ( data_object_id, data_object_type, data_object_name, data_object_desc, "
            + "data_object_defn_name, data_object_defn_1, data_object_defn_2, enabled ) values (");
         // The id comes from the caller; this method does not allocate one.
         sql.append(dataObject.getId());
         sql.append(" , ").append(1);
         sql.append(" , ").append("'").append(String.valueOf(dataObject.getName()).replace("'", "''")).append("'");
         sql.append(" , ").append("'").append(String.valueOf(dataObject.getDescription()).replace("'", "''")).append("'");
         sql.append(" , ").append("'").append(String.valueOf(dataObject.getPatternName()).replace("'", "''")).append("'");
         sql.append(" , ").append("'").append(escapeMetaCharacters(dataObject.getPattern())).append("'");
         sql.append(" , ").append("'").append(escapeMetaCharacters(dataObject.getTransform())).append("'");
         sql.append(" , ").append(dataObject.isEnabled() ? 1 : 0);
         sql.append(" )");

         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         if (statement != null)
            closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      // The result is re-read after the commit, and is null when no type-1 row has this id.
      return getDiscoveryDataObject(dataObject.getId(), referenceCid);
   }

   // Doubles backslashes and single quotes so the string can be embedded in a SQL literal.
   private static String escapeMetaCharacters(String str)
   {
      // str must be non-null. For example, a\b'c becomes a\\b''c.
      StringBuilder sb = new StringBuilder();
      for(int c = 0; c < str.length(); ++c)
      {
         char ch = str.charAt(c);
         switch (ch)
         {
            case '\\':
               sb.append('\\');
               break;
            case '\'':
               sb.append('\'');
               break;
         }
         sb.append(ch);
      }
      return sb.toString();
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
            c = pool.checkOut(null);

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
        AuthorizationManager am = AuthorizationManager.Provider.getInstance();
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
            c = pool.checkOut(null);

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
        RepositoryManager rm = RepositoryManager.Provider.getInstance();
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
                c2 = (c == null) ? pool.checkOut(null) : c;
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
             c = pool.checkOut(null);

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
            c = pool.checkOut(null);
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
           c = (c == null) ? pool.checkOut(null) : c;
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
