package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.server.event.EventEntry;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.repository.RepositoryException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The maintain methods write on a connection the caller supplies and leave committing to it. The
 * probe and event methods check out their own pooled connection and commit or roll back
 * themselves.
 */
public abstract class JdbcRepository extends RepositoryImpl {

    private static final Logger logger = Logger.getLogger(JdbcRepository.class);
    /**
     * Every public method checks a connection out of this pool and hands it back through
     * closeConnection in its finally block.
     */
    protected Pool<Connection> pool;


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
            numEntries = 0;
            int batchSize = 0;

            while ((numEntries < maxEntries) && r.next()) {
                ps.setLong(1, r.getLong(1));
                addBatch(ps);
                ++batchSize;
                ++numEntries;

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
}
