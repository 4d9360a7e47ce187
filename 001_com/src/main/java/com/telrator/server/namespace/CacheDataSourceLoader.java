/*
 * Makes sure the cache data source is usable. It creates the cache directory under the configured
 * temp directory and points the data source's storage at it. It then reintrospects the data
 * source's files and recreates the status and tracking tables when impact analysis reports a
 * problem or the status file is gone. validateCacheDataSource drives this in a system session and
 * one explicit-commit transaction, and calls handleUpgrade only when the data source was found.
 * handleUpgrade migrates the status table when its columns differ from the in-memory signature: it
 * copies rows to a temporary table, drops and recreates the original, then copies them back, with
 * each drop in its own transaction.
 */
package com.telrator.server.namespace;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.common.TempFileUtil;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.cache.CacheSql;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.io.File;

/**
 * Holds only static members; the logger and the data source manager instance are fetched once at
 * class load and shared by every method.
 */
public class CacheDataSourceLoader {

    /**
     * Used both as the temp-dir subdirectory name and inside the storage path and status-file
     * path, so all three stay in agreement.
     */
    public static final String CACHE_DIR_NAME = "cache";
    public static final String TABLE_NAME_TRACKING = "cstracking";
    /**
     * Also the on-disk file and directory name checked by statusTableExists, and the base of the
     * temporary upgrade table name "csstatus2".
     */
    public static final String TABLE_NAME_STATUS = "csstatus";

    private final static Logger logger = Logger.getLogger(CacheDataSourceLoader.class);
    private static final DataSourceManager dataSourceManager = DataSourceManager.Provider.getInstance();

    /**
     * Never throws: any Throwable is logged, an unfinished transaction is rolled back and the
     * system session is always closed. If the data source is absent, the transaction still commits
     * with nothing changed and no upgrade is attempted.
     */
    public static void validateCacheDataSource() {
        Session session = null;
        TransactionContext tcontext = null;

        try {
            // make sure the cache directory exists, create them if needed
            TempFileUtil.createTempDir(CacheDataSourceLoader.CACHE_DIR_NAME);

            session = SessionManager.Provider.getInstance().getSystemSession();
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            // look up the cache data source; if present, point it at the cache directory and reload its tables
            final Resource dataSource = tcontext.getWritableRepositoryConnection()
                                                .getResource(
                                                        NamespaceConstants.PATH_CACHE_DATASOURCE,
                                                        (short) 8
                                                );

            if (dataSource != null) {
                // Built from the same temp directory setting and cache dir name as the directory
                // created above, e.g. "/var/tmp" gives "/var/tmp/cache", so reintrospection reads
                // the directory just ensured.
                dataSource.setAttribute(
                        "storageDirectory",
                        NewConfig.getString("/server/config/files/tempDirectory")
                                + '/'
                                + CacheDataSourceLoader.CACHE_DIR_NAME
                );
                // Passing false marks this as a check of an existing source, so loadCacheTables
                // logs when files changed or tables are recreated.
                loadCacheTables(tcontext, dataSource, false);
            }

            tcontext.getWritableRepositoryConnection().setBypassClusterCheck(true);
            tcontext.commit();

            // Runs only after the commit, so the upgrade's own transactions on the same session
            // see the reloaded tables.
            if(dataSource != null) {
                handleUpgrade(session);                         // in case we need to handle an upgrade
            }
        } catch (Throwable t) {
            logger.log(t);
        } finally {
            // Reached with an open transaction only when an exception came before commit. A
            // rollback failure is logged so the session still gets closed.
            if ((tcontext != null) && !tcontext.isFinished()) {
                try {
                    tcontext.rollback();
                } catch (Throwable t) {
                    logger.log(t);
                }
            }
            if (session != null) {
                session.close(Session.REASON_DISCONNECTED);
            }
        }
    }

    /**
     * Works inside the caller's transaction and never commits; exceptions propagate. It
     * reintrospects the files, tests impact, and recreates both tables if needed. It then checks
     * dependents when the files changed or on a full create. isFullCreate true suppresses the info
     * logs, since new tables are expected then.
     */
    public static void loadCacheTables(
            TransactionContext tcontext,
            Resource           dataSourceContainer,
            boolean            isFullCreate
            ) throws Exception {
        final RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        final DataSource dataSource = dataSourceManager.getDataSource(dataSourceContainer.getId(), repoConn);
        final IntrospectResourcesTask reintrospectOperation = dataSource.reintrospect();
        // Ties the reintrospection to the caller's transaction rather than a separate one.
        reintrospectOperation.setExternalTransactionContext(tcontext);
        reintrospectOperation.run();
        if(reintrospectOperation.isDataSourceChanged()) {
            if(!isFullCreate) {
                logger.info("Cache data source files on filesystem were changed outside the server.\n"
                                    + reintrospectOperation.getResult());
            }
        }

        ImpactApi.testImpact(repoConn, dataSourceContainer);    // test impact and save resulting impact message to dataSourceContainer

        // Either condition recreates both tables, not just the missing one; e.g. a deleted status
        // file with an intact tracking table still recreates tracking.
        if (dataSourceContainer.getImpactMessage() != null || !statusTableExists()) {
            if(!isFullCreate) {
                logger.info("Cache data source tables being recreated since they were removed from the filesystem.");
            }
            // recreate csstatus and cstracking
            createTable(tcontext, dataSourceContainer, CacheDataSourceLoader.TABLE_NAME_STATUS, "status");
            createTable(tcontext, dataSourceContainer, CacheDataSourceLoader.TABLE_NAME_TRACKING, "tracking");
            // Retested so the saved impact message reflects the recreated tables instead of the
            // earlier failure.
            ImpactApi.testImpact(repoConn, dataSourceContainer);    // test impact and save resulting impact message to dataSourceContainer
        }
        // An unchanged source whose tables were only recreated skips this check unless it is a
        // full create.
        if(reintrospectOperation.isDataSourceChanged() || isFullCreate) {
            ImpactApi.checkDependentsOfChildren(repoConn, dataSourceContainer);
        }
    }

    /**
     * The table path is a child of the container's path; after creation the table is read back
     * from the writable connection and its user id is set.
     */
    private static void createTable(TransactionContext tcontext, Metadata dataSource, String tableName, String tableType) {
        Path tablePath = dataSource.getPath().append(tableName);
        CacheApi.createDSTable(tcontext, dataSource.getPath().toString(), tablePath.toString(), tableType, true, true);

        // The table should now be owned by the system user.
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        Metadata meta = repoConn.getResource(tablePath, (short) 2);
        meta.setUserId(-1974);
    }

    /**
     * Checks the filesystem, not the repository: the file named like the table inside a directory
     * of the same name, e.g. "<temp>/cache/csstatus/csstatus". It reads the temp directory setting
     * directly rather than the storageDirectory attribute.
     */
    private static boolean statusTableExists() {
        File statusTable =
                new File(NewConfig.getString("/server/config/files/tempDirectory")
                         + '/'
                         + CacheDataSourceLoader.CACHE_DIR_NAME
                         + '/'
                         + TABLE_NAME_STATUS
                         + '/'
                         + TABLE_NAME_STATUS
                );

        return statusTable.exists();
    }

    /**
     * A null result from the EXACTLY comparison means no migration. Otherwise the steps run in
     * order: create and fill the temp table, commit, drop the original, then recreate it, refill
     * it, commit and drop the temp table. Any exception is logged, not thrown.
     */
    private static void handleUpgrade(Session session) throws Exception {
        TransactionContext tcontext = null;

        try {
            // validate each existing column name from the existing table to the signature in memory
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            tcontext.getWritableRepositoryConnection().setBypassClusterCheck(true);

            Path   oldStatusTablePath = new Path(NamespaceConstants.PATH_CACHE_DATASOURCE).append(TABLE_NAME_STATUS);
            // Yields "csstatus2" in the same data source.
            String tmpTableName = TABLE_NAME_STATUS + "2";
            Path   tmpTablePath = new Path(NamespaceConstants.PATH_CACHE_DATASOURCE).append(tmpTableName);

            Table  oldStatusTable = (Table) tcontext.getWritableRepositoryConnection().getResource(oldStatusTablePath, (short) 2);
            if (oldStatusTable == null) {
                logger.log(oldStatusTablePath+" not found.  Cannot check if upgrade is necessary");
                return;
            }

            RecordDataType oldTableDT = oldStatusTable.getTableDataType();
            String tableTest = CacheUtil.checkCompatibleMappingOfTypes(CacheUtil.getStatusTableSignature(), oldTableDT, CacheUtil.CompareMode.EXACTLY);
            if (tableTest == null) { // null means the existing table already matches
                return;
            }

            // create our temp table
            CacheApi.createDSTable(tcontext, NamespaceConstants.PATH_CACHE_DATASOURCE.toString(), tmpTablePath.toString(), "status", true, true);

            // insert all rows from existing table into tmp table
            if (!executeSqlTransaction(tcontext, buildInsertStatement(CacheUtil.getStatusTableSignature(),
                                                                 tmpTablePath,
                                                                 oldTableDT,
                                                                 oldStatusTablePath))) {
                // Throwing here stops the upgrade before the original is dropped, so the old
                // status table still exists.
                throw new Exception("Unable to copy rows from " + oldStatusTablePath + " to " + tmpTablePath);
            }
            // Commits the temp table and its rows before dropTable removes the original in a
            // separate transaction.
            tcontext.commit();

            // drop orig table
            dropTable(session, oldStatusTablePath);

            // create the new table
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            tcontext.getWritableRepositoryConnection().setBypassClusterCheck(true);
            // Recreated at the original path, so its columns now follow the current signature.
            CacheApi.createDSTable(tcontext, NamespaceConstants.PATH_CACHE_DATASOURCE.toString(), oldStatusTablePath.toString(), "status", true, true);

            // populate new from tmp table
            if (!executeSqlTransaction(tcontext, buildInsertStatement(CacheUtil.getStatusTableSignature(),
                                                                 oldStatusTablePath,
                                                                 CacheUtil.getStatusTableSignature(),
                                                                 tmpTablePath))) {
                // By now the original table is already dropped, so on this path the rows remain
                // only in the temp table, which is not dropped.
                throw new Exception("Unable to copy rows from " + tmpTablePath + " to " + oldStatusTablePath);
            }
            tcontext.commit();

            dropTable(session, tmpTablePath);
        } catch(Exception ex) {
            logger.log("Unable to perform "+NamespaceConstants.PATH_CACHE_DATASOURCE+" upgrade.", ex);
        } finally {
            CacheSql.closeResourcesOnError(null,tcontext);
        }
    }

    /**
     * Uses its own transaction. It changes user ids on the data source and the table, runs "USE
     * SOURCE <source>;\n DROP TABLE <name>", and restores the data source's user id before commit.
     * Exceptions propagate to the caller.
     */
    private static void dropTable(Session session, Path tmpTablePath) {
        TransactionContext tcontext = null;
        try {
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            final Resource dataSource = tcontext.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_CACHE_DATASOURCE, (short) 8);
            dataSource.setUserId(-1973);      // allow drop table to succeed

            Resource tmpTbl = tcontext.getWritableRepositoryConnection().getResource(tmpTablePath, (short) 2);
            tmpTbl.setUserId(-1973);

            // go ahead and drop the table
            DDLEngine.executeCompositeDDL(tcontext, "USE SOURCE "
                                                    + NamespaceConstants.PATH_CACHE_DATASOURCE.toSqlString()
                                                    + ";\n DROP TABLE "
                                                    + tmpTablePath.getName()
            );

            dataSource.setUserId(-1974);     // give the data source back to the system user

            tcontext.getWritableRepositoryConnection().setBypassClusterCheck(true);
            tcontext.commit();
        } finally {
            CacheSql.closeResourcesOnError(null,tcontext);
        }
    }

    /**
     * Returns true only when execute and the successful close both finish; any exception is logged
     * and gives false. Does not commit; the caller does. If the success close threw, the
     * still-open request is closed as failed.
     */
    static boolean executeSqlTransaction(TransactionContext tcontext, String sql) {
        QESqlRequest req = null;

        try {
            req = (QESqlRequest) RequestManager.Provider.getInstance().createSqlRequest(tcontext, sql);
            req.execute();
            req.close(Request.REQUEST_STATUS_SUCCESS);
            return true;
        } catch(Exception e) {
            logger.log(e);
        } finally {
            if (req != null && !req.isClosed()) {
                try {
                    req.close(Request.REQUEST_STATUS_FAILED);
                } catch (final Exception e1) {
                    logger.debug(e1);
                }
            }
        }

        return false;
    }

    /**
     * Columns are matched by position, with names taken from each type. For example, target
     * (a,b,c) and source (a,b) give "INSERT INTO T(a,b,c) SELECT a,b,NULL FROM F".
     */
    private static String buildInsertStatement(final RecordDataType toTableDT,
                                               final Path toTablePath,
                                               final RecordDataType fromTableDT,
                                               final Path fromTablePath) {
        final StringBuilder sb = new StringBuilder("INSERT INTO ").append(toTablePath.toSqlString()).append("(");

        for (int colIdx=0;colIdx<toTableDT.getNumElements();colIdx++) {
            if (colIdx > 0) {
                sb.append(',');
            }
            sb.append(toTableDT.getElementName(colIdx));
        }

        sb.append(") SELECT ");

        for (int colIdx=0;colIdx<fromTableDT.getNumElements();colIdx++) {
            if (colIdx > 0) {
                sb.append(',');
            }
            sb.append(fromTableDT.getElementName(colIdx));
        }

        // Pads with one NULL per extra target column; with equal counts the difference is zero and
        // nothing is added.
        for (int colIdx=0;colIdx<toTableDT.getNumElements() - fromTableDT.getNumElements();colIdx++) {
            sb.append(",NULL");
        }

        sb.append(" FROM ").append(fromTablePath.toSqlString());

        // The guard skips building the log message when debug is off.
        if (logger.isDebug()) {
            logger.debug("Executing: "+sb.toString());
        }

        return sb.toString();
    }
}
