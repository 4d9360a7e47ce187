package com.telrator.server.repository.internal;
import com.telrator.common.Intern;
import com.telrator.common.ProfileTime;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.repository.Path;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeKey;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.MetadataAttributeCoder;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.request.ServerProfile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

@SuppressWarnings("unchecked")
public abstract class JdbcRepository extends RepositoryImpl {

    private static final Logger logger = Logger.getLogger(JdbcRepository.class);

    protected Pool<Connection> pool;

    /**
     * Runs a set of callables on a shared thread pool and merges their result collections. A
     * failure in any task surfaces as a RepositoryException only after every task has finished.
     */
    protected static class ParallelOperation<V> {
        /**
         * Number of slices a large insert is split into for parallel work.
         */
        static final int DEGREE = 4;
        private static ThreadPool threadPool = new ThreadPool("Repository-ParallelOperation-Min", -1, 1);
        private List<FutureTask<Collection<V>>> tasks = new ArrayList<FutureTask<Collection<V>>>();
        public void addWork(Callable<Collection<V>> callable) {
            tasks.add(new FutureTask<Collection<V>>(callable));
        }
        /**
         * Can run only once per instance, because a FutureTask runs at most once. Results come
         * back in the order the work was added, not the order it finished.
         */
        public Collection<V> execute() {
            for (FutureTask<Collection<V>> task : tasks) {
                threadPool.runJob(task);
            }
            Collection<V> results = new ArrayList<V>();
            Throwable error = null;
            // Waits on every task, even after one has failed, so no task is still writing when the
            // caller sees the error. Every failure is logged, but only the first one is rethrown.
            for (FutureTask<Collection<V>> task : tasks) {
                try {
                    results.addAll(task.get());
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
            return results;
        }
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


}
