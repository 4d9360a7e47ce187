/*
 * Defines the System data source's tables as one fixed array of definitions, each pairing column
 * names and JDBC types with a rows method that builds rows of plain Java values when the table is
 * read. The rows come from a server manager, from the trigger and cluster state, from a query
 * against the repository's own tables through query and getRepositoryTablePath, or from statistics
 * status files on disk. get finds a definition by name and set turns one Java value of a row into
 * a Value. Open intervals measure their duration up to the current clock, and date maps missing
 * times (0 or less) to null.
 */
package com.telrator.cdms.ds.system;

import com.telrator.cdms.datasource.DataSourceConsoleRow;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cache.CacheStatus;
import com.telrator.server.cluster.ClusterMemberState;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.qe.stats.StatsStatus;
import com.telrator.server.qe.stats.Util;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.internal.MetadataImpl;
import com.telrator.server.request.AbstractRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.trigger.TriggerInfo;
import com.telrator.server.trigger.TriggerManager;
import com.telrator.xml.stream.StreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The tables of the System data source: DUAL, the SYS_* tables and ALL_RESOURCES, which
 * SystemTablesLoader reads as SELECT * FROM /system/datasources/system/NAME. Each gives its
 * columns and computes its rows, when it is read, from the server's managers (sessions, requests,
 * transactions, caches, triggers, data sources, cluster, the tasks they keep in the repository,
 * statistics, resources). Times are timestamps, durations milliseconds.
 */
final class SystemTables
{
    /**
     * query compares column types to these constants by identity, so a column meant to be read as
     * a timestamp, long or integer must be declared with these same instances; any other type is
     * read as a string.
     */
    private static final DataType INTEGER = JdbcDataTypes.INTEGER;
    private static final DataType BIGINT = JdbcDataTypes.BIGINT;
    private static final DataType VARCHAR = JdbcDataTypes.VARCHAR;
    private static final DataType TIMESTAMP = JdbcDataTypes.TIMESTAMP;

    /** One table: its columns, their types, and how its rows are computed. */
    abstract static class Def
    {
        final String name;
        final String[] columns;
        final DataType[] types;

        /**
         * columnsAndTypes alternates name and type, and the column count is its length halved, so
         * an odd trailing element is dropped. For example, ("A", INTEGER, "B", VARCHAR) gives
         * columns {A, B} and types {INTEGER, VARCHAR}. Pairs in the wrong order fail with a
         * ClassCastException while ALL is being built.
         */
        Def(String name, Object... columnsAndTypes)
        {
            this.name = name;
            columns = new String[columnsAndTypes.length / 2];
            types = new DataType[columns.length];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = (String) columnsAndTypes[2 * i];
                types[i] = (DataType) columnsAndTypes[2 * i + 1];
            }
        }

        /**
         * Names match without regard to case, and the first match wins; -1 means the table has no
         * such column.
         */
        int indexOf(String column)
        {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equalsIgnoreCase(column))
                    return i;
            }
            return -1;
        }

        /** The rows, one value a column in column order (Java values, null for NULL). */
        abstract List<Object[]> rows(TransactionContext tcontext);
    }

    /**
     * get returns the first definition whose name matches, so a second definition with the same
     * name would never be reached.
     */
    static final Def[] ALL = {
        new Def("DUAL", "DUMMY", VARCHAR) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                // DUAL always has exactly one row with one value.
                rows.add(new Object[] {"X"});
                return rows;
            }
        },

        new Def("SYS_SESSIONS", "SESSION_ID", BIGINT, "SESSION_NAME", VARCHAR, "SESSION_TYPE", VARCHAR,
                "USER_ID", INTEGER, "USER_NAME", VARCHAR, "DOMAIN_NAME", VARCHAR, "HOST_NAME", VARCHAR,
                "STATUS", VARCHAR, "LOGIN_TIME", TIMESTAMP, "IDLE_DURATION", BIGINT, "DURATION", BIGINT,
                "TIMEOUT", BIGINT, "TOTAL_REQUESTS", INTEGER, "ACTIVE_REQUESTS", INTEGER,
                "TOTAL_TRANSACTIONS", INTEGER, "ACTIVE_TRANSACTIONS", INTEGER, "BYTES_TO_CLIENT", BIGINT,
                "BYTES_FROM_CLIENT", BIGINT) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                // The clock is read once, so every open session in the same result is measured
                // against the same instant.
                long now = System.currentTimeMillis();
                for (Session s : SessionManager.Provider.getInstance().getSessions()) {
                    // An end time of 0 or less marks a session that is still open, so its DURATION
                    // runs up to now.
                    long end = s.getEndTime() > 0 ? s.getEndTime() : now;
                    // TIMEOUT is scaled by 1000 so that it is in milliseconds like the other
                    // durations. LOGIN_TIME is built with new Date directly rather than with date.
                    rows.add(new Object[] {s.getId(), s.getSessionName(), Session.getClientTypeSysTableName(s.getClientType()),
                        s.getUserId(), s.getUserName(), s.getDomainName(), s.getHostName(), s.getStatusName(),
                        new Date(s.getStartTime()), s.getIdleTime(), end - s.getStartTime(), s.getTimeout() * 1000L,
                        s.getNumRequests(), s.getNumActiveRequests(), s.getNumTransactions(), s.getNumActiveTransactions(),
                        s.getNumBytesOut(), s.getNumBytesIn()});
                }
                return rows;
            }
        },

        new Def("SYS_REQUESTS", "REQUEST_ID", BIGINT, "PARENT_ID", BIGINT, "REQUEST_TYPE", VARCHAR,
                "SESSION_ID", BIGINT, "TRANSACTION_ID", BIGINT, "OWNER_ID", BIGINT, "OWNER", VARCHAR,
                "DOMAIN_NAME", VARCHAR, "STATUS", VARCHAR, "START_TIME", TIMESTAMP, "END_TIME", TIMESTAMP,
                "DURATION", BIGINT, "ROWS_AFFECTED", INTEGER, "BYTES_TO_CLIENT", BIGINT, "BYTES_FROM_CLIENT", BIGINT,
                "DESCRIPTION", VARCHAR, "MESSAGE", VARCHAR) {
            List<Object[]> rows(TransactionContext tcontext) {
                RequestManager manager = RequestManager.Provider.getInstance();
                List<Object[]> rows = new ArrayList<Object[]>();
                // The four lists are appended in turn with no removal of duplicates, so a request
                // found in more than one list gives more than one row. Only rows from the two top
                // lists carry the list name as their STATUS.
                for (Request r : manager.getActiveRequests())
                    rows.add(row(r, null));
                for (Request r : manager.getRecentRequests())
                    rows.add(row(r, null));
                for (Request r : manager.getTopMemoryRequests())
                    rows.add(row(r, "TOP_MEMORY"));
                for (Request r : manager.getTopTimeRequests())
                    rows.add(row(r, "TOP_TIME"));
                return rows;
            }

            private Object[] row(Request r, String status) {
                int s = r.getStatus();
                // A status code outside the STATUS_NAMES array falls back to its first name. For
                // example, s = -1 gives STATUS_NAMES[0].
                if (status == null)
                    status = s >= 0 && s < AbstractRequest.STATUS_NAMES.length ? AbstractRequest.STATUS_NAMES[s] : AbstractRequest.STATUS_NAMES[0];
                // Unlike the session table, the clock is read once for each request. A running
                // request therefore gets a growing DURATION while its END_TIME column stays null
                // through date.
                long end = r.getEndTime() > 0 ? r.getEndTime() : System.currentTimeMillis();
                // PARENT_ID is null unless the request has a parent, so a zero parent id never
                // shows up for top-level requests.
                return new Object[] {r.getRequestId(), r.hasParentRequest() ? r.getParentId() : null, r.getRequestType(),
                    r.getSessionId(), r.getTransactionId(), r.getSessionUserId(), r.getSessionUserName(),
                    r.getSessionDomainName(), status, date(r.getStartTime()), date(r.getEndTime()), end - r.getStartTime(),
                    r.getNumRowsAffected(), r.getBytesOut(), r.getBytesIn(), r.getSourceCode(), r.getExceptionMessage()};
            }
        },

        new Def("SYS_TRANSACTIONS", "TRANSACTION_ID", BIGINT, "SESSION_ID", BIGINT, "USER_NAME", VARCHAR,
                "DOMAIN_NAME", VARCHAR, "TRANSACTION_MODE", VARCHAR, "STATUS", VARCHAR, "START_TIME", TIMESTAMP,
                "DURATION", BIGINT) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                long now = System.currentTimeMillis();
                for (TransactionContext t : TransactionManager.getActiveTransactions()) {
                    Session s = t.getSession();
                    // A transaction still open has an end time of 0 or less, so its duration runs
                    // up to the clock read once before the loop.
                    long end = t.getEndTime() > 0 ? t.getEndTime() : now;
                    rows.add(new Object[] {t.getId(), s.getId(), s.getUserName(), s.getDomainName(),
                        t.getModeSysTableString(), t.getStateString(), date(t.getStartTime()), end - t.getStartTime()});
                }
                return rows;
            }
        },

        new Def("SYS_CACHES", "RESOURCE_ID", INTEGER, "RESOURCE_PATH", VARCHAR, "RESOURCE_TYPE", VARCHAR,
                "OWNER_ID", INTEGER, "OWNER", VARCHAR, "STATUS", VARCHAR, "MESSAGE", VARCHAR,
                "DATASOURCE_PATH", VARCHAR, "STORAGE_USED", BIGINT, "NUM_FAILED_LOADS", INTEGER,
                "LAST_SUCCESS_LOAD", TIMESTAMP, "LAST_FAILED_LOAD", TIMESTAMP, "LAST_ACCESS", TIMESTAMP) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                CacheManager manager = CacheManager.Provider.getInstance();
                for (CacheStatus c : manager.getCompleteCacheStatusMap(tcontext.getRepositoryConnection()).values()) {
                    // Resource type 3 is shown as PROCEDURE, 20 as POLICY, and any other code as
                    // TABLE.
                    rows.add(new Object[] {c.getResourceId(), c.getResourcePath(), c.getResourceType() == 3 ? "PROCEDURE"
                        : c.getResourceType() == 20 ? "POLICY" : "TABLE", c.getUserId(), c.getUserName(), c.getStatus(),
                        c.getMessage(), c.getDataSourcePath(), c.getStorageUsed(), c.getNumFailedLoad(),
                        date(c.getLastSuccessLoadTime()), date(c.getLastFailedLoadTime()), date(c.getLastAccessTime())});
                }
                return rows;
            }
        },

        new Def("SYS_TRIGGERS", "TRIGGER_ID", INTEGER, "TRIGGER_NAME", VARCHAR, "PARENT_PATH", VARCHAR,
                "OWNER_ID", INTEGER, "OWNER", VARCHAR, "CONDITION_TYPE", VARCHAR, "ACTION_TYPE", VARCHAR,
                "FREQUENCY", VARCHAR, "STATUS", VARCHAR, "LAST_RUN", TIMESTAMP, "LAST_SUCCESS", TIMESTAMP,
                "LAST_FAILURE", TIMESTAMP, "MESSAGE", VARCHAR, "NUM_RUNS", INTEGER, "NUM_SUCCESSES", INTEGER,
                "NUM_FAILURES", INTEGER) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                for (Object o : TriggerManager.Provider.getInstance().getTriggers()) {
                    TriggerInfo t = (TriggerInfo) o;
                    // The path is split at its last slash: "/a/b/t" gives name "t" and parent
                    // "/a/b". A path with no slash gives slash -1, the whole path as the name and
                    // "" as the parent, because Math.max keeps the substring end at 0.
                    int slash = t.path.lastIndexOf('/');
                    // The first matching case wins: disabled, then impacted, then failed when the
                    // last failure is no older than the last success. For example, success 100 and
                    // failure 200 gives FAILED, while success 300 and failure 200 gives ACTIVE;
                    // with no failure time it is ACTIVE.
                    String status = !t.enabled ? "DISABLED" : t.impacted ? "IMPACTED"
                        : t.failureTime > 0 && t.successTime <= t.failureTime ? "FAILED" : "ACTIVE";
                    rows.add(new Object[] {t.id, t.path.substring(slash + 1), t.path.substring(0, Math.max(slash, 0)),
                        t.userId, t.userName, t.conditionType, t.actionType, t.frequency, status, date(t.runTime),
                        date(t.successTime), date(t.failureTime), t.failureMessage, t.runCount, t.successCount,
                        t.failureCount});
                }
                return rows;
            }
        },

        new Def("SYS_DATASOURCES", "DATASOURCE_NAME", VARCHAR, "PARENT_PATH", VARCHAR, "DATASOURCE_TYPE", VARCHAR,
                "DATASOURCE_CATEGORY", VARCHAR, "STATUS", VARCHAR, "TOTAL_REQUESTS", INTEGER, "ACTIVE_REQUESTS", INTEGER,
                "BYTES_TO_DATASOURCE", BIGINT, "BYTES_FROM_DATASOURCE", BIGINT, "POOL_ALLOCATED", INTEGER,
                "POOL_IN_USE", INTEGER, "POOL_MAX_SIZE", INTEGER) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                DataSourceManager manager = DataSourceManager.Provider.getInstance();
                // rows declares no checked exception, so a DataSourceException from the console
                // data is rethrown wrapped in a CompositeRuntimeException.
                try {
                    for (Object o : manager.getDataSourceConsoleData(tcontext.getRepositoryConnection()).getRows(0, 0, null)) {
                        DataSourceConsoleRow d = (DataSourceConsoleRow) o;
                        rows.add(new Object[] {d.getName(), d.getPath(), d.getType(), d.getCategory(), d.getStatus(),
                            d.getTotalRequests(), d.getActiveRequests(), d.getBytesOut(), d.getBytesIn(),
                            d.getAllocatedPoolSize(), d.getInUsePoolSize(), d.getMaxPoolSize()});
                    }
                } catch (DataSourceException e) {
                    throw new CompositeRuntimeException(e);
                }
                return rows;
            }
        },

        new Def("SYS_CLUSTER", "SERVER_NAME", VARCHAR, "DISPLAY_NAME", VARCHAR, "HOST_NAME", VARCHAR,
                "PORT", INTEGER, "STATUS", VARCHAR, "CONNECT_TIME", TIMESTAMP, "LAST_CONTACT", TIMESTAMP,
                "IDLE_DURATION", BIGINT, "NUM_CONNECTS", INTEGER, "BYTES_TO", BIGINT, "BYTES_FROM", BIGINT,
                "MESSAGE", VARCHAR) {
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                ServerNode node = tcontext.getModuleManager().getClusterManager().getServerNode();
                // With no server node the table is empty rather than failing.
                if (node != null) {
                    for (ClusterMemberState m : node.getMemberStates()) {
                        rows.add(new Object[] {m.getServerName(), m.getDisplayName(), m.getHostName(), m.getPort(),
                            m.getStatus(), m.getConnectTime(), m.getLastContactTime(), m.getIdleDuration(),
                            m.getNumConnects(), m.getBytesTo(), m.getBytesFrom(), m.getMessage()});
                    }
                }
                return rows;
            }
        },

        new Def("SYS_TASKS", "TASK_ID", BIGINT, "TASK_TYPE", VARCHAR, "NAME", VARCHAR, "RESOURCE_IDS", VARCHAR,
                "FROM_RESOURCE_IDS", VARCHAR, "TO_RESOURCE_IDS", VARCHAR, "PARENT_TASK_ID", BIGINT,
                "DEPENDENT_TASK_IDS", VARCHAR, "STATUS", VARCHAR, "START_TIME", TIMESTAMP, "END_TIME", TIMESTAMP,
                "DURATION", BIGINT, "SCAN_ID", INTEGER, "ROWS_PROCESSED", INTEGER, "OWNER_ID", INTEGER, "OWNER", VARCHAR,
                "ERROR_MESSAGE", VARCHAR, "FLAGS", INTEGER, "CLEARED", INTEGER, "TASK_CATEGORY", VARCHAR, "CID", INTEGER) {
            /** The tasks the task managers keep in the repository, with their owners' names. */
            List<Object[]> rows(TransactionContext tcontext) {
                // query reads result columns by position against this table's types, so the SELECT
                // list must stay in the same order as the column definitions. cleared is cast to
                // INTEGER so that the INTEGER branch reads it, and processing_millis fills
                // DURATION. The LEFT JOIN keeps tasks whose user has no row in system_users; their
                // OWNER is null.
                Path tables = getRepositoryTablePath();
                return query(tcontext, types, "SELECT t.task_id, t.task_type, t.task_name, t.resource_ids, t.from_resource_ids, "
                    + "t.to_resource_ids, t.parent_task_id, t.dependent_task_ids, t.status, t.start_time, t.end_time, "
                    + "t.processing_millis, t.scan_id, t.rows_processed, t.user_id, u.user_name, t.error_message, t.flags, "
                    + "CAST(t.cleared AS INTEGER), t.task_category, t.cid FROM " + tables + "/system_tasks t LEFT JOIN "
                    + tables + "/system_users u ON t.user_id = u.user_id");
            }
        },

        new Def("SYS_STATISTICS", "RESOURCE_ID", INTEGER, "RESOURCE_PATH", VARCHAR, "STATUS", VARCHAR,
                "START_TIME", TIMESTAMP, "END_TIME", TIMESTAMP, "MESSAGE", VARCHAR) {
            /** The last statistics gathering of each table that has a status file. */
            List<Object[]> rows(TransactionContext tcontext) {
                List<Object[]> rows = new ArrayList<Object[]>();
                // listFiles returns null when the directory is missing or cannot be read, and that
                // case is treated as no files.
                File[] files = Util.getStatsDirectory().listFiles();
                for (File file : files == null ? new File[0] : files) {
                    String name = file.getName();
                    // Only files ending in .status.xml are read; every other file in the directory
                    // is skipped.
                    if (!name.endsWith(".status.xml"))
                        continue;
                    // The text before the first dot is the resource id, so "123.status.xml" looks
                    // up resource 123. A prefix that is not a number throws a
                    // NumberFormatException that is not caught here.
                    Resource table = tcontext.getRepositoryConnection().getResource(
                        Integer.parseInt(name.substring(0, name.indexOf('.'))));
                    // Files whose resource no longer exists in the repository are skipped.
                    if (table == null)
                        continue;
                    StatsStatus status = new StatsStatus(table);
                    try {
                        // The stream is closed in the finally block even when loading fails. Any
                        // failure while opening or reading a file aborts the whole table as a
                        // CompositeRuntimeException.
                        InputStream in = new FileInputStream(file);
                        try {
                            status.loadFromStream(new StreamReader(null, "UTF-8", in), name);
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        throw new CompositeRuntimeException(e);
                    }
                    rows.add(new Object[] {table.getId(), table.getPath().toString(), status.getState(),
                        date(status.getStartTime()), date(status.getEndTime()), status.getMessage()});
                }
                return rows;
            }
        },

        new Def("ALL_RESOURCES", "RESOURCE_ID", INTEGER, "RESOURCE_NAME", VARCHAR, "RESOURCE_TYPE", VARCHAR,
                "PARENT_PATH", VARCHAR, "OWNER_ID", INTEGER, "OWNER", VARCHAR, "ANNOTATION", VARCHAR, "CID", INTEGER) {
            /** The resources of the repository that the user in context may read. */
            List<Object[]> rows(TransactionContext tcontext) {
                RepositoryConnection repoConn = tcontext.getRepositoryConnection();
                AuthorizationManager authz = AuthorizationManager.Provider.getInstance();
                List<Object[]> rows = new ArrayList<Object[]>();
                String sql = "SELECT id, cid FROM " + getRepositoryTablePath() + "/system_resources";
                // Only ids and cids come from the query; everything else is read from each
                // resource loaded through the connection. CID is taken from the query row, not
                // from the resource.
                for (Object[] id : query(tcontext, new DataType[] {INTEGER, INTEGER}, sql)) {
                    Resource r = repoConn.getResource((Integer) id[0]);
                    // A row is skipped when the resource is missing, when it has no parent (so
                    // parent path stays defined), or when the privilege check called with 1 fails
                    // for the user in context.
                    if (r == null || r.getParent() == null || !authz.hasEffectiveResourcePrivilege(repoConn, r, 1))
                        continue;
                    // An owner id with no member gives a null OWNER, while OWNER_ID is still
                    // shown.
                    Member owner = repoConn.getMember(r.getUserId());
                    rows.add(new Object[] {r.getId(), r.getName(), MetadataImpl.getMetadataTypeName(r.getType()),
                        r.getParent().getPath().toString(), r.getUserId(), owner == null ? null : owner.getName(),
                        r.getAnnotation(), id[1]});
                }
                return rows;
            }
        },
    };

    private SystemTables()
    {
    }

    /**
     * Names are matched without regard to case; an unknown name gives null.
     */
    static Def get(String name)
    {
        for (Def def : ALL) {
            if (def.name.equalsIgnoreCase(name))
                return def;
        }
        return null;
    }

    /**
     * The container of the repository's tables in the repository data source: the data source,
     * then the repository's catalog and schema where they are set.
     */
    static Path getRepositoryTablePath()
    {
        RepositoryManager manager = RepositoryManager.Provider.getInstance();
        Path path = new Path(NamespaceConstants.PATH_REPOSITORY_DATASOURCE);
        // Either property may be unset. With both set, the path is the data source, then the
        // catalog, then the schema; with only a schema, it is the data source followed by the
        // schema.
        String catalog = (String) manager.getProperty(RepositoryManager.PROP_DATABASE_CATALOG_NAME);
        if (catalog != null)
            path.append(catalog);
        String schema = (String) manager.getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME);
        if (schema != null)
            path.append(schema);
        return path;
    }

    /** The rows of a query, run in the transaction, its columns read as values of the types given. */
    static List<Object[]> query(TransactionContext tcontext, DataType[] types, String sql)
    {
        // Rows are returned as a list, so the whole result is held in memory before it is
        // returned.
        List<Object[]> rows = new ArrayList<Object[]>();
        SystemQuery query = new SystemQuery(tcontext);
        try {
            TableCursor cursor = query.executeQuery(sql);
            // A single Value array is reused for every cursor row, so each row's values are copied
            // into a new Object array before the next call to next.
            Value[] record = cursor.createValueArray();
            while (cursor.next(record)) {
                // Only as many columns as types are read, so types must not be longer than the
                // query's select list.
                Object[] row = new Object[types.length];
                for (int i = 0; i < row.length; i++) {
                    Value v = record[i];
                    // Nulls are checked first so a null Value is never converted. Then TIMESTAMP
                    // gives a timestamp, BIGINT a Long, INTEGER an Integer, and any other type the
                    // Value's text.
                    row[i] = v.isNull() ? null : types[i] == TIMESTAMP ? v.getTimestamp()
                        : types[i] == BIGINT ? (Object) v.getLong() : types[i] == INTEGER ? (Object) v.getInteger()
                        : v.toString();
                }
                rows.add(row);
            }
        } finally {
            // The query is closed in the finally block, so it is released even when execution or
            // reading throws.
            query.close();
        }
        return rows;
    }

    /** A time in milliseconds as a date, null for none (0 or less). */
    static Date date(long millis)
    {
        // A time of 0 or less is taken as no time at all, so unset start, end and load times
        // appear as NULL rather than as the epoch.
        return millis > 0 ? new Date(millis) : null;
    }

    /** Sets a value from a Java value of its column: null, String, Integer, Long or Date. */
    static void set(Value value, Object data)
    {
        // Date is tested before Number. Integer keeps its int width, while any other Number, such
        // as the Long columns, is set as a long. Everything else, strings included, is set from
        // its toString text.
        if (data == null)
            value.setNull();
        else if (data instanceof Date)
            value.setTimestamp(new Timestamp(((Date) data).getTime()));
        else if (data instanceof Integer)
            value.setInteger((Integer) data, false);
        else if (data instanceof Number)
            value.setLong(((Number) data).longValue());
        else
            value.setString(data.toString());
    }
}
