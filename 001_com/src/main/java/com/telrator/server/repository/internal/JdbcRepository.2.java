package com.telrator.server.repository.internal;
import com.telrator.common.Intern;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.repository.Path;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.MetadataAttributeCoder;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.InflaterInputStream;

public abstract class JdbcRepository extends RepositoryImpl {
    private static final Logger logger = Logger.getLogger(JdbcRepository.class);

    protected Pool<Connection> pool;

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

}
