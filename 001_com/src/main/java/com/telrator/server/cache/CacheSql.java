/*
 * Builds and runs the SQL that keeps a cache's bookkeeping and data consistent. The status table
 * holds one row per cache key of a resource variant, with its state, times and bucket. The
 * tracking table lists each resource's storage targets, and the target tables hold the cached
 * rows. Writes go through executeSqlTransaction and single-value reads through
 * selectOneSqlTransaction, each in its own explicit-commit transaction, while multi-row reads open
 * their own transaction and cursor. Rows are scoped to this node by filterClusterOrServer, and
 * table access is bracketed by lockRead/lockWrite, each paired with its unlock in a finally block.
 * A load typically runs generateCacheKey, then validateCacheKey (PROBE to IN_PROGRESS), then
 * updateStatusTableEnd (ACTIVE or FAILED, with older rows CLEARED).
 */
package com.telrator.server.cache;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.ExceptionContainer;
import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.cache.Status;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.CacheGroupApi;
import com.telrator.server.api.core.CacheMetaInfo;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.ddl.DDLBlock;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members. The nested classes group the SQL for the status table
 * (CacheMetadata.StatusSql), the tracking table (CacheMetadata.TrackingSql), and source and target
 * data (CacheDataSql). All of them share the per-table locks, the single-statement transaction
 * helpers and the SQL string helpers declared at the end of the class.
 */
public class CacheSql
{
   private static Logger logger     = Logger.getLogger(CacheSql.class);
   /**
    * A second logger whose name starts with "task.". It receives the exceptions raised by the
    * single-statement helpers, the errors while finishing a cache policy refresh and the warnings
    * about repeated end updates of a key that already failed, so these can be routed apart from
    * the general debug output of the first logger.
    */
   private static Logger taskLogger = Logger.getLogger( "task." + CacheSql.class.getName() );

   /**
    * Upper bound on the number of cache keys placed in one IN list. clearOldCacheStatus and
    * clearOrphanCacheData split longer key lists into several DELETE statements of at most this
    * many keys each.
    */
   static final int MAX_PARAMS_IN_IN_CLAUSE = 1000;

   /**
    * Generates a full path for a bucket in OTPS mode.
    * <ul>
    * <li>relative bucket path starts with /</li>
    * <li>The cache data source path may or may not end with a /</li>
    * </ul>
    *
    * @param relativeBucketPath An OTPS bucket path relative to the cache data
    * source.  It starts with a slash.
    * @param cacheDSPath The cache data source path.  May or may not end
    * with a slash.
    * @return The full path to the bucket including the cache data source.
    */
   public static String makeFullBucketPath(
      String relativeBucketPath,
      String cacheDSPath)
   {
      // These checks run only when the JVM has assertions enabled. Without them, a null
      // cacheDSPath fails with a NullPointerException at endsWith, and a relative path without a
      // leading slash is joined as is, with no separator added.
      assert (relativeBucketPath != null && relativeBucketPath.startsWith("/")):
         "malformed bucket path[" + relativeBucketPath + "," + cacheDSPath + "]";
      assert (cacheDSPath != null): "null cacheDSPath";

      // Trims at most one trailing slash so the join never doubles it. Example: cacheDSPath
      // "/shared/ds/" gives length minus one and the prefix "/shared/ds", so bucket "/b1" becomes
      // "/shared/ds/b1"; "/shared/ds" without the slash gives the same result.
      final int cacheDataSourcePathLen = cacheDSPath.endsWith("/") ?
         cacheDSPath.length() - 1 : cacheDSPath.length();
      final String cacheDataSourcePathNoSlash =
         cacheDSPath.substring(0, cacheDataSourcePathLen);

      return cacheDataSourcePathNoSlash + relativeBucketPath;
   }

   /*
    *  Storing and updating cache metadata.
    */
   public static class CacheMetadata {

      /**
       * Static SQL for the status table: reading a resource's rows into a CacheStatus, allocating
       * and claiming cache keys, and moving rows between the PROBE, IN_PROGRESS, ACTIVE, FAILED
       * and CLEARED states. Methods that take a table lock release it in a finally block, so an
       * exception from the SQL never leaves the lock held.
       */
      public static class StatusSql {
         // Append this to where clause to find all in progress cache keys.
         static final String STATUS_IN_PROGRESS_CONDITION =
            "status = " + Status.IN_PROGRESS.toSqlLiteral();

         // Append this to where clause to find all active cache keys.
         static final String STATUS_ACTIVE_CONDITION =
            "status = " + Status.ACTIVE.toSqlLiteral();

         // Written to the message column while a cache policy refresh is pending.
         static final String REFRESH_SUCCESS_BUT_CACHE_POLICY_REFRESH_PENDING =
            "Status:" + Status.ACTIVE.toChar() + "- Waiting for Cache Policy refresh to complete";
         /**
          * Companion marker for a load that failed while its cache policy refresh is still
          * pending. readCacheStatus reads an IN_PROGRESS row with exactly this message as FAILED,
          * and one with the success marker as ACTIVE. The text must therefore match what
          * updateStatusTableEnd writes, character for character.
          */
         static final String REFRESH_FAILED_BUT_CACHE_POLICY_REFRESH_PENDING =
            "Status:" + Status.FAILED.toChar() + "- Waiting for Cache Policy refresh to complete";


         /**
          * Return the status for the cacheKey passed in.
          */
         public static CacheManager.CacheStatusInfo readCacheStatusByKey(final TransactionContext tcontext, final CacheMetaInfo info, final int cacheKey) {
            // Reads the status row of cacheKey under a read lock and returns its status, message
            // and full bucket path, or null when no row matches. The query runs in the caller's
            // transaction, which is neither committed nor rolled back here. A second row for the
            // key, or a row that belongs to another resource, is an error. Every exception,
            // including those two checks, is rethrown wrapped in a CacheException.
            SqlRequest req = null;

            try {
               CacheSql.lockRead(info.dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final StringBuilder buf = new StringBuilder();
               buf.append("SELECT status, message, resourceid, ");
               // Outside OTPS mode the select returns NULL AS bucket, so the query never
               // references the bucket column there and still returns four columns in the same
               // positions for both modes.
               if (!info.isInOTPSMode()) {
                  buf.append(" NULL AS ");
               }
               buf.append("bucket").append(" FROM ");
               buf.append(toTableString(info.dsStatusTable));
               buf.append(" WHERE ");
               // The node filter is left out when ignoreServerId is true, that is, on a node other
               // than the event server for an incrementally cached resource. Rows written by other
               // servers then match too.
               if (!ignoreServerId(info.resourcePath, tcontext)) {
                  buf.append(filterClusterOrServer(clusterId, CacheMetadata.getServerId())).append(" AND ");
               }
               buf.append("cachekey").append("=").append(cacheKey);

               final RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, buf.toString());
               req.execute();

               TableCursor tc = req.getResultCursor();
               Value[] values = tc.createValueArray();
               CacheManager.CacheStatusInfo csi = null;
               // The loop keeps reading after the first row only to detect duplicates. A second
               // row finds csi already set and raises a CacheException, which the catch below
               // wraps again.
               while (tc.next(values)) {
                  if (csi != null)
                     throw new CacheException(1900022, cacheKey, info.dsStatusTable);

                  final String status = values[0].toString();
                  final String message = values[1].isNull() ? null : values[1].toString();

                  final String resource = values[2].toString();
                  if (!resource.equals(info.resourcePath)) {
                     throw new ApiException("IllegalState", 9901623,
                        new Object[]{cacheKey, resource, info.resourcePath, info.dsStatusTable});
                  }

                  // The bucket column stores a path relative to the cache data source. It is
                  // expanded here with makeFullBucketPath, so callers always receive a full path
                  // or null.
                  String bucket = values[3].isNull() ? null : values[3].toString();
                  if (bucket != null) {
                     bucket = makeFullBucketPath(bucket, info.dsPath);
                  }

                  csi = new CacheManager.CacheStatusInfo(bucket, status, message);
               }
               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               return csi;

            } catch (Exception ex) {
               // Also wraps the CacheException and ApiException thrown inside the try, so callers
               // of this method see a single exception type whatever went wrong.
               throw new CacheException(ex, 1900024, cacheKey, ex.getMessage());
            } finally {
               // The request is still open here only when execution or reading failed. It is
               // closed as failed, and an error while closing is swallowed so it cannot replace
               // the first exception. No rollback is done because the transaction belongs to the
               // caller.
               if (req != null && !req.isClosed()) {
                  try {
                     req.close(Request.REQUEST_STATUS_FAILED);
                  } catch (Exception closeEx) {
                     // ignore
                  }
               }
               CacheSql.unlockRead(info.dsStatusTable);
            }
         }

         /**
          * Loads the status rows of cs's resource, either for all variants ordered by parameters
          * or only for the given variant, and folds each variant's rows into one
          * CacheVariantStatus added to cs. The rows of a variant arrive together, so a change in
          * the parameters value ends a group: the collected active, failed, refreshing and probing
          * state is added to cs and then reset. With allVariants, variants missing from the result
          * are afterwards removed from cs. Exceptions propagate without wrapping after the cleanup
          * in finally.
          */
         static void readCacheStatus(TransactionContext sessionTcontext, String dsStatusTable, CacheStatus cs, boolean allVariants, String variant)
         {
            SqlRequest req = null;
            TransactionContext tcontext = null;
            try {
               CacheSql.lockRead(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final StringBuilder buf = new StringBuilder();
               // The timestamp columns are cast because other writes here can store them as
               // varchar strings; getDate then works in both cases. dbtime is the database clock
               // at the moment of the read. The order of the select list fixes the indexes
               // values[0] to values[12] used below.
               buf.append("SELECT parameters, cacheKey, status, CAST(starttime AS TIMESTAMP), CAST(finishtime AS TIMESTAMP), bytes, message, CAST(cleartime AS TIMESTAMP), serverid, current_timestamp() dbtime, ");
               if (!cs.isInOTPSMode()) {
                  buf.append(" NULL AS ");
               }
               buf.append("bucket").append(", ");
               // The two incremental columns are selected only for pull-based incremental
               // resources. Other resources get NULL placeholders, so indexes 11 and 12 stay valid
               // and the table needs no such columns.
               if (!cs.isPullBasedIncremental()) {
                  buf.append(" NULL AS ");
               }
               buf.append("incrementalmaintenancelevel").append(", ");
               if (!cs.isPullBasedIncremental()) {
                  buf.append(" NULL AS ");
               }
               buf.append("incrementalstatus");
               buf.append(" FROM ");
               buf.append(toTableString(dsStatusTable));
               buf.append(" WHERE ");
               if (!ignoreServerId(cs.getResourcePath(), sessionTcontext)) {
                  buf.append(filterClusterOrServer(clusterId, CacheMetadata.getServerId())).append(" AND ");
               }
               buf.append(" (resourceid = ")
                  .append(StringUtil.quoteString(cs.getResourcePath())).append(')');
               // ORDER BY parameters is what makes the group-change detection below work across
               // variants. A single-variant read needs no ordering because every row has the same
               // parameters value.
               if (allVariants) {
                  buf.append(" ORDER BY parameters");
               } else {
                  buf.append(" AND parameters ").append(equalString(variant));
               }
               final String sql = buf.toString();

               if (logger.isDebug()) logger.debug("Reading cache status: " + sql);

               // A private transaction is used for the read and committed at the end, so the
               // caller's transaction stays untouched. If commit is not reached, the finally block
               // rolls it back.
               tcontext = TransactionManager.createTransaction(
                  sessionTcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);

               final RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, sql);

               // The times around execute and, below, of the first row are passed into each
               // CacheVariantStatus as timings of this query.
               long sqlStmtStartTime = System.currentTimeMillis();

               req.execute();

               long sqlStmtRSReady = System.currentTimeMillis();

               TableCursor tc = req.getResultCursor();

               Value[] values = tc.createValueArray();
               String paramKey = "##"; //null paramKey can be used, so we need to implement initial value.
               CacheKey activeKey = null;
               // Accumulators for the current group. Times start at 0 and probeKey at -1, so a
               // group without rows of a given status keeps these defaults in the
               // CacheVariantStatus it produces.
               CacheInactiveVariantStatus failVariant = new CacheInactiveVariantStatus();
               long activeStorage = 0;
               long activeStartTime = 0;
               long activeFinishTime = 0;
               long failStartTime = 0;
               long failFinishTime = 0;
               long refreshStartTime = 0;
               long loadStartTime = 0;
               long loadFinishTime = 0;
               long clearTime = 0;
               long lastUpdateTimestamp = 0;
               String serverid = null;
               CacheKey refreshKey = null;
               int probeKey = -1;
               Set<CacheVariantStatus.Variant> allProbing = new HashSet<CacheVariantStatus.Variant>();
               Set<CacheVariantStatus.Variant> allRefreshing = new HashSet<CacheVariantStatus.Variant>();

               long dbTime = 0;
               BlockingQueue<CacheInactiveVariantStatus> inactiveVariants = new LinkedBlockingQueue<CacheInactiveVariantStatus>();
               List<String> foundVariants = new ArrayList<String>();
               // addVariant is true while the current group's parameters value has not been seen
               // earlier in the cursor. A value that shows up again later starts a group that is
               // accumulated but never added.
               boolean addVariant = false;

               long sqlStmtFirstRowTime = 0;

               String incrementalMaintenanceLevel = null;
               boolean incrementalRefresh = false;

               while (tc.next(values)) {

                  // Stays 0 until the first row arrives and is set only once, so an empty result
                  // passes 0 as the first-row time.
                  if (sqlStmtFirstRowTime <= 0) {
                     sqlStmtFirstRowTime = System.currentTimeMillis();
                  }

                  // if paramKey is different from values[0], then we have a new variant and should process the previous one
                  String newParamKey;
                  if (values[0].isNull()) {
                     newParamKey = null;
                  } else {
                     newParamKey = values[0].toString();
                  }
                  // A group change is a switch between null and non-null or a different string.
                  // The initial "##" makes the first row always start a group, including a first
                  // row whose parameters is null, which an initial value of null would miss.
                  if (((newParamKey == null) && (paramKey != null))
                     || ((newParamKey != null) && (paramKey == null))
                     || ((newParamKey != null) && (!newParamKey.equals(paramKey)))) {

                     // Flushes the finished group before the reset. acquireCacheStatus is called
                     // first and releaseCacheStatus in finally, and cs's monitor is held for the
                     // addVariant call itself, so the change to cs happens while both are held.
                     if (addVariant) {
                        /* A failure older than the active load is kept only as an inactive variant. */
                        if (failFinishTime > 0) {
                           // Example: the active load finished at 2000 and the latest failure at
                           // 1500, so failVariant is also added to inactiveVariants. With the
                           // failure at 2500 it is not added there and stays the variant's current
                           // failure.
                           if (activeFinishTime > failFinishTime)
                              inactiveVariants.add(failVariant);
                        }
                        try{
                           DefaultCacheManager.getInstance().acquireCacheStatus();
                           synchronized (cs) {
                              cs.addVariant(new CacheVariantStatus(paramKey, activeKey, failVariant, inactiveVariants,
                                 refreshKey, probeKey, activeStorage, activeFinishTime, activeStartTime,
                                 failFinishTime, failStartTime, loadStartTime, loadFinishTime, refreshStartTime, lastUpdateTimestamp, serverid, cs,
                                 sqlStmtStartTime, sqlStmtRSReady, sqlStmtFirstRowTime, allProbing, allRefreshing, dbTime,
                                 incrementalMaintenanceLevel, incrementalRefresh));
                           }
                        }finally{
                           DefaultCacheManager.getInstance().releaseCacheStatus();
                        }
                        addVariant = false;
                     }
                     // The new group's value is taken even when it was seen before; in that case
                     // addVariant stays false and the group's rows are read but never added.
                     paramKey = newParamKey;
                     if (!foundVariants.contains(paramKey)) {
                        foundVariants.add(paramKey);
                        addVariant = true;
                     }

                     // reset ...
                     activeKey = null;
                     failVariant.clear();
                     // inactiveVariants, allProbing and allRefreshing get new instances instead of
                     // being cleared, because the previous instances were passed into the
                     // CacheVariantStatus just added.
                     inactiveVariants = new LinkedBlockingQueue<CacheInactiveVariantStatus>();
                     refreshKey = null;
                     refreshStartTime = 0;
                     probeKey = -1;
                     activeStorage = 0;
                     activeStartTime = 0;
                     activeFinishTime = 0;
                     failStartTime = 0;
                     failFinishTime = 0;
                     loadStartTime = 0;
                     loadFinishTime = 0;
                     clearTime = 0;
                     lastUpdateTimestamp = 0;
                     serverid = null;
                     allProbing = new HashSet<CacheVariantStatus.Variant>();
                     allRefreshing = new HashSet<CacheVariantStatus.Variant>();
                     dbTime = 0;
                     incrementalMaintenanceLevel = null;
                     incrementalRefresh = false;
                  }

                  // NB: order of these columns is specified by SELECT
                  //parameters, cacheKey, status, starttime, finishtime, bytes, message, cleartime, serverid
                  int newCacheKey;
                  // A NULL cacheKey becomes -1, a NULL status becomes EMPTY and NULL times become
                  // 0. A missing time therefore never wins a "later than" comparison below.
                  if (!values[1].isNull()) {
                     newCacheKey = values[1].getInteger();
                  } else  {
                     newCacheKey = -1;
                  }

                  Status status;
                  if (!values[2].isNull()) {
                     status = Status.fromString(values[2].toString());
                  } else {
                     status = Status.EMPTY;
                  }
                  long startTime;
                  if (!values[3].isNull()) {
                     startTime = values[3].getDate().getTime();
                     // PROBE start times are not counted in lastUpdateTimestamp, so an attempt to
                     // claim a key does not count as an update. Finish and clear times of any row
                     // do count.
                     if (!Status.PROBE.equals(status)) {
                        lastUpdateTimestamp = Math.max(lastUpdateTimestamp, startTime);
                     }
                  } else {
                     startTime = 0;
                  }
                  long finishTime;
                  if (!values[4].isNull()) {
                     finishTime = values[4].getDate().getTime();
                     lastUpdateTimestamp = Math.max(lastUpdateTimestamp, finishTime);
                  } else {
                     finishTime = 0;
                  }

                  long newStorage =0;
                  if (!values[5].isNull()) {
                     // The bytes column can come back as one of two base type codes, depending on
                     // how the table declares it. One is read with getLong, the other through
                     // getBigDecimal().longValue(), and any other type counts as 0.
                     if (values[5].getBaseType() == 265)  {
                        newStorage = values[5].getLong();
                     } else if (values[5].getBaseType() == 263) {
                        newStorage = values[5].getBigDecimal().longValue();
                     } else {
                        newStorage = 0;
                     }
                  } else {
                     newStorage = 0;
                  }

                  String message;
                  if (!values[6].isNull()) {
                     message = values[6].toString();
                  } else {
                     message = null;
                  }
                  if (!values[7].isNull()) {
                     clearTime = values[7].getDate().getTime();
                     lastUpdateTimestamp = Math.max(lastUpdateTimestamp, clearTime);
                  } else {
                     clearTime = 0;
                  }
                  // serverid carries over from the previous row of the group when this row's value
                  // is NULL, because it is reset only at a group change.
                  if (!values[8].isNull()) {
                     serverid = values[8].toString();
                  }

                  // this is the db time when the client read it.
                  dbTime = values[9].getDate().getTime();

                  if (logger.isDebug()) logger.debug("Cache status=" + status + " key=" + newCacheKey + " param=" + newParamKey + " loadStart=" + startTime);

                  // Need to translate status if cache policy refresh is in progress
                  if ((status == Status.IN_PROGRESS) && REFRESH_SUCCESS_BUT_CACHE_POLICY_REFRESH_PENDING.equals(message)) {
                     // updateStatusTableEnd leaves a policy-governed row IN_PROGRESS and writes
                     // only one of these messages. The outcome of the load is recovered here until
                     // the policy's own completion sets the status column.
                     status = Status.ACTIVE;
                  }
                  else if ((status == Status.IN_PROGRESS) && REFRESH_FAILED_BUT_CACHE_POLICY_REFRESH_PENDING.equals(message)) {
                     status = Status.FAILED;
                  }

                  // Within a group, the ACTIVE row with the latest finish time becomes the active
                  // key and every other ACTIVE row becomes an inactive entry; FAILED rows are
                  // handled the same way for failVariant. Example: ACTIVE rows finishing at 100,
                  // 300 and 200 in that order leave the key of 300 active. The key of 100 is
                  // pushed when 300 replaces it, and 200 is pushed directly.
                  switch (status) {
                     case ACTIVE:
                        // A row whose finish time equals the current active one's does not replace
                        // it and goes to the inactive list; a row with finish time 0 can only
                        // become active while no ACTIVE row with a later finish time has been
                        // read.
                        if (finishTime > activeFinishTime) {
                           if (activeKey != null)
                              inactiveVariants.add(new CacheInactiveVariantStatus(activeKey.cacheKey, status, "", activeFinishTime, serverid));
                           activeKey = makeCacheKey(newCacheKey, values[10], cs);
                           activeStorage = newStorage;
                           activeStartTime = startTime;
                           activeFinishTime = finishTime;
                           // loadStartTime and loadFinishTime follow the latest finished load,
                           // whether it ended ACTIVE or FAILED.
                           if (finishTime > loadFinishTime) {
                              loadStartTime = startTime;
                              loadFinishTime = finishTime;
                           }

                           // The incremental fields are taken only from the row that is currently
                           // active, so they always describe the active key.
                           incrementalMaintenanceLevel = values[11].isNull() ? null : values[11].toString();

                           // If incrementalstatus is set then there is an incremental refresh in progress
                           incrementalRefresh = !values[12].isNull();
                        } else {
                           inactiveVariants.add(new CacheInactiveVariantStatus(newCacheKey, status, message, finishTime, serverid));
                        }
                        break;

                     case CLEARED:
                        inactiveVariants.add(new CacheInactiveVariantStatus(newCacheKey, status, message, clearTime, serverid));
                        break;

                     // refreshKey and refreshStartTime keep the last IN_PROGRESS row read, while
                     // allRefreshing collects every one with its server and start time.
                     case IN_PROGRESS:
                        refreshKey = makeCacheKey(newCacheKey, values[10], cs);
                        refreshStartTime = startTime;
                        allRefreshing.add(new CacheVariantStatus.Variant(newCacheKey, serverid, startTime));
                        break;

                     case FAILED:
                        if (finishTime > failFinishTime) {
                           // A failVariant with a positive key already holds a row. It is copied
                           // into inactiveVariants before its fields are overwritten; the copy is
                           // needed because the same object is then reused for the newer failure.
                           if (failVariant.cacheKey > 0) {
                              inactiveVariants.add(new CacheInactiveVariantStatus(failVariant));
                           }
                           failVariant.cacheKey = newCacheKey;
                           failVariant.status = status;
                           failVariant.message = message;
                           failVariant.time = finishTime;
                           failVariant.serverid = serverid;

                           failStartTime = startTime;
                           failFinishTime = finishTime;
                           if (finishTime > loadFinishTime) {
                              loadStartTime = startTime;
                              loadFinishTime = finishTime;
                           }
                        } else {
                           inactiveVariants.add(new CacheInactiveVariantStatus(newCacheKey, status, message, finishTime, serverid));
                        }
                        break;

                     // probeKey keeps the last PROBE row read; allProbing keeps all of them with
                     // server and start time.
                     case PROBE:
                        probeKey = newCacheKey;
                        allProbing.add(new CacheVariantStatus.Variant(newCacheKey, serverid, startTime));
                        break;

                     // Other statuses, including EMPTY from a NULL status column, are logged and
                     // ignored.
                     default:
                        logger.info("Unexepcted cache status: " + status + " for key=" + newCacheKey);
                        break;
                  }
               }
               // Flushes the last group, which never meets a following change. On an empty result
               // addVariant is still false, so nothing is added, and with allVariants
               // deleteMissingVariants then receives an empty list.
               try{
                  DefaultCacheManager.getInstance().acquireCacheStatus();
                  synchronized (cs) {
                     if (addVariant) {
                        // A failure older than the active load is kept only as an inactive variant.
                        if (failFinishTime > 0) {
                           if (activeFinishTime > failFinishTime)
                              inactiveVariants.add(failVariant);
                        }
                        cs.addVariant(new CacheVariantStatus(paramKey, activeKey, failVariant, inactiveVariants,
                              refreshKey, probeKey, activeStorage, activeFinishTime, activeStartTime,
                              failFinishTime, failStartTime, loadStartTime, loadFinishTime, refreshStartTime, lastUpdateTimestamp, serverid, cs,
                              sqlStmtStartTime, sqlStmtRSReady, sqlStmtFirstRowTime, allProbing, allRefreshing, dbTime,
                              incrementalMaintenanceLevel, incrementalRefresh));
                     }
                     // Only a full read may prune. After a single-variant read, foundVariants
                     // holds one value, and pruning would remove every other variant from cs.
                     if (allVariants) {
                        cs.deleteMissingVariants(foundVariants);
                     }
                  }
               }finally{
                  DefaultCacheManager.getInstance().releaseCacheStatus();
               }


               if (logger.isDebug()) logger.debug("loaded cs:" + cs);

               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               // Commit happens only after every row was processed, so a failure in the loop
               // leaves the transaction for the rollback in finally.
               tcontext.commit();
            } finally {
               if (req != null && !req.isClosed()) {
                  try {
                     req.close(Request.REQUEST_STATUS_FAILED);
                  } catch (Exception closeEx) {
                     // ignore
                  }
               }
               // Rolls back only when the commit above was not reached. A rollback error is logged
               // and not thrown, so it cannot replace the exception that caused it.
               if (tcontext != null && !tcontext.isFinished()) {
                  try {
                     tcontext.rollback();
                  } catch (final Throwable ex) {
                     logger.log("Error rolling back cache transaction", ex);
                  }
               }
               CacheSql.unlockRead(dsStatusTable);
            }
         }


         /**
          * Builds a CacheKey and attaches the full bucket path when the bucket column is not NULL.
          * Outside OTPS mode the query returns NULL there, so the key carries no bucket.
          */
         private static CacheKey makeCacheKey(
            final int newCacheKey, final Value relativeBucketPath, final CacheStatus cs)
         {
            if (relativeBucketPath.isNull()) {
               return new CacheKey(newCacheKey);
            }
            return new CacheKey(newCacheKey,
               makeFullBucketPath(relativeBucketPath.toString(), cs.getDataSourcePath()));
         }

         // Debug info of all the rows for a given variant. This is for debug purpose only.
         static String readCacheStatusDebug(TransactionContext sessionTcontext, String dsStatusTable, CacheStatus cs, String variant, int cacheKey)
         {
            // Dumps every row of one variant, ordered by cache key, as comma-separated values
            // under a header line, ending with this server's id. Any exception becomes the
            // returned text instead of being thrown, so a diagnostic call cannot fail its caller.
            // The cacheKey parameter is not used in the query.
            SqlRequest req = null;
            String errMsg = null;
            TransactionContext tcontext = null;
            try {
               CacheSql.lockRead(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               StringBuilder buf = new StringBuilder();
               buf.append("SELECT parameters, cacheKey, status, CAST(starttime AS TIMESTAMP), CAST(finishtime AS TIMESTAMP), CAST(cleartime AS TIMESTAMP), serverid, message FROM ");
               buf.append(toTableString(dsStatusTable)).append(" WHERE ");
               if (!ignoreServerId(cs.getResourcePath(), sessionTcontext)) {
                  buf.append(filterClusterOrServer(clusterId, CacheMetadata.getServerId())).append(" AND ");
               }
               buf.append(" (resourceid = ")
                  .append(StringUtil.quoteString(cs.getResourcePath())).append(')');
               buf.append(" AND parameters ").append(equalString(variant));
               buf.append(" ORDER BY cachekey");
               String sql = buf.toString();

               if (logger.isDebug()) logger.debug("Reading cache status: " + sql);

               tcontext = TransactionManager.createTransaction(sessionTcontext.getSession(), TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
               final RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, sql);

               req.execute();

               TableCursor tc = req.getResultCursor();

               Value[] values = tc.createValueArray();

               StringBuilder sb = new StringBuilder("DB info for ").append(cs.getResourcePath()).append("\n:");
               sb.append("parameters, cacheKey, status, CAST(starttime AS TIMESTAMP), CAST(finishtime AS TIMESTAMP), CAST(cleartime AS TIMESTAMP), serverid, message\n");

               while (tc.next(values)) {
                  for (Value v : values) {
                     sb.append(v.toString()).append(',');
                  }
                  // Turns the row's trailing comma into a newline. Each row has eight values, so
                  // the last character is always that comma.
                  sb.setCharAt(sb.length()-1,'\n');
               }

               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               tcontext.commit();

               sb.append("from server: ").append(CacheMetadata.getServerId());
               return sb.toString();
            } catch (Exception ex) {
               errMsg = "readCacheStatusDebug() error " + ex.getMessage();
               return errMsg;
            } finally {
               if (req != null && !req.isClosed()) {
                  try {
                     req.close(Request.REQUEST_STATUS_FAILED);
                  } catch (Exception closeEx) {
                     // ignore
                  }
               }
               if (tcontext != null && !tcontext.isFinished()) {
                  try {
                     tcontext.rollback();
                  } catch (final Throwable ex) {
                     logger.log("Error rolling back cache transaction", ex);
                  }
               }
               CacheSql.unlockRead(dsStatusTable);
            }
         }

         /**
          * Generates a new cache key from the maximum KEY_ROW value in the status table.
          *
          * Updates (or inserts) the KEY_ROW of this server/cluster with the next cache key and
          * returns it, or -1 if the new KEY_ROW could not be verified.
          */
         public static int generateCacheKey(Session session, CacheMetaInfo info) {
            // Hands out cache keys in blocks of 1000 per node: each node's KEY_ROW stores the
            // highest key it received. Example: KEY_ROW values 3001 and 5001 give a maximum of
            // 5001, so this node's row becomes 6001. 6001 is returned when exactly one KEY_ROW now
            // holds it. If another node wrote the same value meanwhile, the count is 2 and -1 is
            // returned.
            String dsStatusTable = info.dsStatusTable;
            try {
               CacheSql.lockWrite(dsStatusTable);
               // Select the MAX over all KEY_ROW rows.
               StringBuilder buf = new StringBuilder();
               buf.append("SELECT max(cachekey) FROM ")
                  .append(toTableString(dsStatusTable))
                  .append(" WHERE (status=").append(Status.KEY_ROW.toSqlLiteral()).append(")");

               String sql = buf.toString();
               if (logger.isDebug()) logger.debug("Generating cache key using: " + sql);

               // With no KEY_ROW at all the maximum is NULL, the default 1 is used, and the first
               // key handed out is 1001.
               int cacheKey = selectOneSqlTransaction(session, sql, 1/*default min is 1*/);

               if (logger.isDebug()) logger.debug("Max Key in this DataSource is " + cacheKey);

               // Update the table. If a row for this server/cluster exists, then update it. Otherwise,
               // insert one.
               buf.setLength(0);
               buf.append("SELECT cachekey FROM ")
                  .append(toTableString(dsStatusTable))
                  .append(" WHERE (status =").append(Status.KEY_ROW.toSqlLiteral()).append(") and clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()))
                  .append(" and serverid ").append(equalString(CacheMetadata.getServerId()));
               // The default -1 stands for "no row". A row whose cachekey is 0 or negative also
               // counts as missing and leads to an INSERT instead of an UPDATE.
               boolean foundOwnKey  =
                  selectOneSqlTransaction(session, buf.toString(), -1) > 0 ;

               // The step of 1000 keeps this node's next key above every key any node has recorded
               // so far, including values within a block already handed out.
               final int nextCacheKey = cacheKey + 1000;
               if (foundOwnKey) {
                  buf.setLength(0);
                  buf.append("UPDATE ").append(toTableString(dsStatusTable))
                     .append(" SET cachekey = ").append(nextCacheKey)
                     .append(" WHERE (status = ").append(Status.KEY_ROW.toSqlLiteral())
                     .append(") and clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()))
                     .append(" and serverid ").append(equalString(CacheMetadata.getServerId()));

               } else {
                  buf.setLength(0);
                  // The KEY_ROW uses resourceid 'KEY' and NULL parameters. starttime is written as
                  // a varchar string when the table stores it as varchar, otherwise as a
                  // timestamp.
                  buf.append("INSERT INTO ").append(toTableString(dsStatusTable))
                     .append(" (clusterid,serverid,resourceid,parameters,starttime,status,cachekey) VALUES (")
                     .append(valueString(DefaultCacheManager.getInstance().getClusterId())).append(",").append(valueString(CacheMetadata.getServerId())).append(",'KEY',NULL,")
                     .append((info.isStartTimeVarchar? "cast(current_timestamp as varchar)" : "current_timestamp()"))
                     .append(",").append(Status.KEY_ROW.toSqlLiteral()).append(",")
                     .append(nextCacheKey)
                     .append(")");
               }

               executeSqlTransaction(session, buf.toString());

               buf.setLength(0);
               // Test to see if succeeded.
               buf.append("SELECT count(*) FROM ").append(toTableString(dsStatusTable))
                  .append(" WHERE (status=").append(Status.KEY_ROW.toSqlLiteral()).append(") and cachekey = ")
                  .append(nextCacheKey);
               // The check counts KEY_ROWs holding the new key across all nodes, so a collision
               // with another node's fresh row gives 2 and falls through to -1.
               if (selectOneSqlTransaction(session, buf.toString(), 0) == 1)
                  return nextCacheKey;
            } catch (final RuntimeException e) {
               throw new ApiException(e, "ServerError", 9901173, new Object[]{dsStatusTable, e.getMessage()});
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
            return -1;
         }

         /**
          * Inserts a probe row for testKey into the status table and then inspects the other
          * probe, in-progress and active rows of the same variant to decide which cache key
          * should be used.
          */
         public static CacheGenKeyInfo validateCacheKey(Session session,
            CacheMetaInfo info, String resourcePath, String paramKey, int testKey) {
            // Settles a race between loaders of one variant, in this order of precedence. If our
            // probe is not visible, return null so the caller retries. An ACTIVE row that started
            // at or after our probe is reused. An IN_PROGRESS row that started at or before it is
            // joined. An earlier probe from another key makes us back off. Otherwise our probe
            // becomes IN_PROGRESS, with a free bucket in OTPS mode. Every losing branch deletes
            // our probe row first.
            String dsStatusTable = info.dsStatusTable;
            TransactionContext tcontext = null;
            SqlRequest req = null;
            try {

               CacheSql.lockWrite(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = CacheMetadata.getServerId();
               tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
               // Only logs when this node is not the event server for an incrementally cached
               // resource; it never stops the method.
               validateEventServer(resourcePath, tcontext, "validateCacheKey()", session);

               StringBuilder buf = new StringBuilder();

               // first time in, this cache key should only be in PROBE state
               buf.append("INSERT INTO ").append(toTableString(dsStatusTable));
               buf.append(" (clusterid,serverid,resourceid,parameters,starttime,status,cachekey) VALUES (")
                  .append(valueString(clusterId)).append(",")
                  .append(valueString(serverId)).append(",")
                  .append(StringUtil.quoteString(resourcePath)).append(",")
                  .append(valueString(paramKey)).append(",")
                  .append((info.isStartTimeVarchar? "cast(current_timestamp as varchar)" : "current_timestamp"))
                  .append(",").append(Status.PROBE.toSqlLiteral()).append(",");
               buf.append(testKey).append(")");
               String sql = buf.toString();

               if (logger.isDebug()) logger.debug("Updating status table with: " + sql);

               // The probe insert is committed in its own transaction before the select, so
               // competing servers can see it while they run the same check.
               executeSqlTransaction(session, sql);

               // Now find all pending keys
               buf.setLength(0);
               buf.append("SELECT status,cachekey,CAST(starttime AS TIMESTAMP), serverid, ");
               if (!info.isInOTPSMode()) {
                  buf.append(" NULL AS ");
               }
               buf.append("bucket");
               buf.append(" FROM ")
                  .append(toTableString(dsStatusTable))
                  .append(" WHERE (status IN (").append(Status.PROBE.toSqlLiteral()).append(",")
                  .append(Status.IN_PROGRESS.toSqlLiteral()).append(",")
                  .append(Status.ACTIVE.toSqlLiteral()).append("))");
               // Only rows of this cluster, or of this server when there is no cluster, for the
               // same resource and parameters take part in the decision.
               buf.append(" AND ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND resourceid = ").append(StringUtil.quoteString(resourcePath));
               buf.append(" AND parameters ").append(equalString(paramKey));

               sql = buf.toString();

               if (logger.isDebug()) logger.debug("Checking for cache key validity using: " + sql);

               RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, sql);
               req.execute();

               TableCursor tc = req.getResultCursor();
               Value[] values = tc.createValueArray();

               // Sentinels: bestATime 0 means no ACTIVE row; bestITime and bestPTime
               // Long.MAX_VALUE mean no IN_PROGRESS or PROBE row; ourPTime 0 means our probe was
               // not seen.
               int bestAKey = 0;
               String serverIdA = null;
               String otpsBucketA = null;
               int bestIKey = Integer.MAX_VALUE;
               String serverIdI = null;
               String otpsBucketI = null;
               long bestITime = Long.MAX_VALUE;
               long bestATime = 0;
               long ourPTime = 0;
               long bestPTime = Long.MAX_VALUE;
               int bestPKey = -1;
               String serverIdP = null;

               while (tc.next(values)) {

                  // Rows with a NULL status, key or start time are logged and skipped instead of
                  // failing the decision.
                  if (values[0].isNull() || values[1].isNull() || values[2].isNull()) {
                     logger.log("Unexpected null found in validating cache key(" + resourcePath + "," + paramKey + ")", new IllegalStateException());
                     continue;
                  }

                  Status status = Status.fromString(values[0].toString());
                  int key = values[1].getInteger();
                  long t = values[2].getDate().getTime();
                  String otherServerId = values[3].toString();
                  String otpsBucket = values[4].isNull() ? null : values[4].toString();

                  // A negative key is logged and skipped, so it never becomes a best key or our
                  // probe.
                  if (key < 0) {
                     logger.log("Unexpected -1 key found in validating cache key(" + status + "," + resourcePath + "," + paramKey + ")", new IllegalStateException());
                     continue;
                  }

                  switch (status) {
                     case ACTIVE:
                        assert (info.isInOTPSMode() && otpsBucket != null)
                           || (!info.isInOTPSMode() && otpsBucket == null):
                           "mode=" + info.getStorageType() + " otpsBucket=" + otpsBucket + " resource=" + resourcePath;
                        // The ACTIVE row with the latest start time wins. When start times tie, a
                        // row replaces the current best when this server's id sorts before that
                        // row's server id, ignoring case.
                        if ((t > bestATime)) {
                           bestAKey = key;
                           serverIdA = otherServerId;
                           bestATime = t;
                           otpsBucketA = otpsBucket;
                        } else if ((t == bestATime) && (serverId.compareToIgnoreCase(otherServerId) < 0)) {
                           // these times can be equal on some DBs
                           serverIdA = otherServerId;
                           bestAKey = key;
                           otpsBucketA = otpsBucket;
                        }
                        break;

                     case IN_PROGRESS:
                        assert (info.isInOTPSMode() && otpsBucket != null)
                           || (!info.isInOTPSMode() && otpsBucket == null):
                           "mode=" + info.getStorageType() + " otpsBucket=" + otpsBucket + " resource=" + resourcePath;
                        // The IN_PROGRESS row with the earliest start time wins, so later arrivals
                        // join the refresh that started first. Ties use the same server-id rule as
                        // ACTIVE rows.
                        if (t < bestITime) {
                           bestIKey = key;
                           serverIdI = otherServerId;
                           bestITime = t;
                           otpsBucketI = otpsBucket;
                        } else if ((t == bestITime) && (serverId.compareToIgnoreCase(otherServerId) < 0)) {
                           // these times can be equal on some DBs
                           bestIKey = key;
                           serverIdI = otherServerId;
                           otpsBucketI = otpsBucket;
                        }
                        break;

                     case PROBE:
                        // ourPTime is the start time the database recorded for our own probe,
                        // which is what the other rows are compared against.
                        if (key == testKey) {
                           ourPTime = t;
                        }
                        if ((t < bestPTime)) {
                           bestPKey = key;
                           serverIdP = otherServerId;
                           bestPTime = t;
                        } else if ((t == bestPTime) && (serverId.compareToIgnoreCase(otherServerId) < 0)) {
                           // these times can be equal on some DBs
                           serverIdP = otherServerId;
                           bestPKey = key;
                        }
                        break;

                     default:
                        throw new CacheException(1900023, status, key, toTableString(dsStatusTable));
                  }

               }
               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               // The read transaction is committed before the decision, so the later statements
               // run in their own transactions.
               tcontext.commit();

               if (ourPTime <= 0L) {
                  // our probe row was not found: delete it and return null so the
                  // caller retries with a new cache key.
                  deletePRow(session, dsStatusTable, testKey, resourcePath, paramKey);
                  if (logger.isInfo())
                     logger.info("Didn't find our own P row: (" + testKey + "," + toTableString(dsStatusTable) + ")");
                  return null;
               } else if (bestATime >= ourPTime) {
                  if (logger.isDebug())
                     logger.debug("Found cache key " + bestAKey + " that is an " + Status.ACTIVE + " row with a later time");
                  deletePRow(session, dsStatusTable, testKey, resourcePath, paramKey);

                  return new CacheGenKeyInfo(bestAKey, paramKey, false, serverIdA, otpsBucketA);
               } else if (bestITime <= ourPTime) {
                  if (logger.isDebug())
                     logger.debug("Found cache key " + bestIKey + " that is an " + Status.IN_PROGRESS + " row with an earlier time");
                  deletePRow(session, dsStatusTable, testKey, resourcePath, paramKey);

                  return new CacheGenKeyInfo(bestIKey, paramKey, false, serverIdI, otpsBucketI);
               } else if (testKey != bestPKey) {
                  // Another PROBE row wins; drop ours and randomly sleep for up to 300ms before the caller retries.
                  if (logger.isDebug()) logger.debug("Found other cache key(s) besides " + testKey + " are also probing.");

                  deletePRow(session, dsStatusTable, testKey, resourcePath, paramKey);
                  try {
                     // The random pause between 0 and 300 ms spreads out the retries of competing
                     // servers. null is returned whether or not the sleep is interrupted.
                     Thread.sleep((long) (Math.random() * 300));
                     return null;
                  } catch (final InterruptedException ex) {
                     return null;
                  }
               } else {
                  // Our probe row is the best one; turn it into an in-progress row.

                  String otpsFreeBucket = null;
                  String otpsFreeBucketFull = null;

                  if (info.isInOTPSMode()) {
                     // Pick the first storage target that is not used by a status row of this resource.
                     final Map<String, BucketInfo> inUseOtpsBuckets =
                        getInUseBucketList(session, dsStatusTable, resourcePath);

                     // Turns each full storage target into the relative form stored in the bucket
                     // column. Example: dsPath "/ds/" gives length 3, so the target "/ds/b2"
                     // becomes "/b2" and is compared against the in-use map.
                     final int cacheDataSourcePathLen = info.dsPath.endsWith("/") ?
                        info.dsPath.length() - 1 : info.dsPath.length();
                     final String cacheDataSourcePathNoSlash =
                        info.dsPath.substring(0, cacheDataSourcePathLen);
                     // Storage targets are tried in the map's iteration order. The first one not
                     // named by any status row of this resource, in any state and from any server,
                     // is taken.
                     for (String bucket : info.storageTargets.values()) {
                        final String bucketRelativePath = bucket.substring(cacheDataSourcePathLen);
                        if (!inUseOtpsBuckets.containsKey(bucketRelativePath)) {
                           otpsFreeBucket = bucketRelativePath;
                           otpsFreeBucketFull = cacheDataSourcePathNoSlash + otpsFreeBucket;
                           break;
                        }
                     }

                     // When every bucket is taken, our probe row is deleted, and the exception
                     // carries the in-use map and the full target list so the conflict can be seen
                     // in the log.
                     if (otpsFreeBucket == null) {
                        deletePRow(session, dsStatusTable, testKey, resourcePath, paramKey);

                        final StringBuilder sb = new StringBuilder("In Use: ");
                        for (Map.Entry<String, BucketInfo> ent : inUseOtpsBuckets.entrySet()) {
                           sb.append(ent.getKey()).append(":").append(ent.getValue()).append("\n");
                        }
                        sb.append("Full List: ");
                        for (String bucket : info.storageTargets.values()) {
                           sb.append(bucket).append(";\n");
                        }

                        final CacheException ex = new CacheException(1900050, resourcePath, sb.toString());
                        logger.log(ex);
                        throw ex;
                     }
                  }

                  // Try to atomically grab the P row and make it I row.
                  updatePRow(session, dsStatusTable, testKey, resourcePath, paramKey, otpsFreeBucket);

                  // validateFreeBucket confirms that, after the update, exactly one row names the
                  // bucket. If another row names it too, this key's row releases the bucket and is
                  // set to FAILED before the error is thrown.
                  if (info.isInOTPSMode()) {
                     final String errMsg = validateFreeBucket(session, dsStatusTable, otpsFreeBucket);
                     if (errMsg != null) {
                        // Release the bucket and mark this cache key as failed.
                        final StringBuilder sb = new StringBuilder("UPDATE ")
                           .append(toTableString(dsStatusTable))
                           .append(" SET ")
                           .append("bucket");
                        sb.append("=NULL,status=")
                           .append(Status.FAILED.toSqlLiteral()).append(" WHERE ")
                           .append("cachekey").append("=").append(testKey);
                        executeSqlTransaction(session, sb.toString());

                        throw new IllegalStateException(errMsg);
                     }

                     // A chosen bucket is expected to be empty. Rows left there are removed with a
                     // truncating delete before the load writes into it.
                     final int hasRows = selectOneSqlTransaction(session, "select 1 \"a\" from "
                        + toTableString(otpsFreeBucketFull) + " FETCH NEXT 1 ROWS ONLY", -1);
                     if (hasRows == 1) {
                        logger.warn(otpsFreeBucketFull + " was chosen for ("
                           + testKey + "," + resourcePath + "," + paramKey + ") but it's not empty. "
                           + "Will attempt to truncate.");
                        CacheDataSql.TargetSql.truncateOTPSBucket(session, otpsFreeBucketFull);
                     }
                  }

                  // Tell cache load to use this cacheKey to update.
                  CacheGenKeyInfo keyInfo = new CacheGenKeyInfo(testKey, paramKey, true, serverIdP, otpsFreeBucketFull);
                  // The assertion expects the winning probe to carry this server's id. serverIdP
                  // is also returned in the key info.
                  assert (CacheMetadata.getServerId().equalsIgnoreCase(serverIdP))
                     : "this.serverid=" + CacheMetadata.getServerId() + " serverIdP=" + serverIdP;

                  return keyInfo;
               }

            } finally {
               // After the commits above, this does nothing. On an exception it closes the request
               // as failed and rolls back the read transaction.
               closeResourcesOnError(req, tcontext);
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /*
          * Returns null if exactly one status row uses the bucket, otherwise an error
          * message listing all status rows that use it.
          */
         private static String validateFreeBucket(Session session, String dsStatusTable, String otpsFreeBucket) throws IllegalStateException {
            // Counts the status rows naming the bucket. A count of 1 means the row just updated is
            // its only user. Any other count, including 0, builds a message with one line per row
            // naming the bucket, logs it and returns it. The caller treats a non-null result as a
            // failure.
            final StringBuilder sb = new StringBuilder("select count(*) from ")
               .append(CacheSql.toTableString(dsStatusTable)).append(" WHERE ");
            sb.append("bucket").append("=").append(valueString(otpsFreeBucket));

            TransactionContext tcontext = null;
            SqlRequest req = null;
            try {
               final int numUsages = selectOneSqlTransaction(session, sb.toString(), -1);
               // The default -1 is used only when the count comes back NULL, and it also leads to
               // the error path.
               if (numUsages == 1) {
                  return null;
               }

               sb.setLength(0);
               sb.append("select status, cachekey, serverid, clusterid, resourceid from ")
                  .append(CacheSql.toTableString(dsStatusTable)).append(" WHERE ");
               sb.append("bucket")
                  .append("=").append(valueString(otpsFreeBucket));

               tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
               final RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, sb.toString());
               req.execute();

               final TableCursor tc = req.getResultCursor();
               final Value[] values = tc.createValueArray();
               final StringBuilder errorMsg = new StringBuilder("Bucket sharing detected.  "
                  + "This is not supported.  Bucket '").append(otpsFreeBucket)
                  .append("' found in:\n");
               errorMsg.append("status, cachekey, serverid, clusterid, resourceid\n");
               // sb is reused as the line buffer for each row once the count query no longer needs
               // it. NULL columns print as the word NULL.
               while (tc.next(values)) {
                  sb.setLength(0);
                  for (Value v : values) {
                     if (sb.length() > 0) {
                        sb.append(", ");
                     }
                     if (v.isNull()) {
                        sb.append("NULL");
                     } else {
                        sb.append(v.toString());
                     }
                  }
                  errorMsg.append(sb).append('\n');
               }

               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               tcontext.commit();

               logger.log(errorMsg.toString());

               return errorMsg.toString();
            } finally {
               closeResourcesOnError(req, tcontext);
            }
         }

         /**
          * Describes the status row that holds a bucket. It is used only in error messages,
          * through toString.
          */
         private static final class BucketInfo {
            private final int cacheKey;
            private final String serverId;
            private final String status;

            BucketInfo(int cacheKey, String serverId, String status) {
               this.cacheKey = cacheKey;
               this.serverId = serverId;
               this.status = status;
            }

            @Override
            public String toString() {
               return "(cacheKey=" + cacheKey + ",serverId=" + serverId + ",status=" + status + ")";
            }
         }

         /**
          * Maps each relative bucket path used by any status row of the resource, in any state and
          * from any server, to that row. Rows with a NULL bucket are excluded by the query.
          */
         private static Map<String, BucketInfo> getInUseBucketList(Session session,
            String dsStatusTable, String resourcePath) {

            final StringBuilder sb = new StringBuilder("SELECT ")
               .append("bucket").append(",")
               .append("cachekey")
               .append(",serverid,status FROM ")
               .append(CacheSql.toTableString(dsStatusTable))
               .append(" WHERE ");
            sb.append("bucket").append(" IS NOT NULL")
               .append(" AND ").append("resourceid = ")
               .append(StringUtil.quoteString(resourcePath));

            TransactionContext tcontext = null;
            SqlRequest req = null;
            try {
               tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
               final RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, sb.toString());
               req.execute();

               final TableCursor tc = req.getResultCursor();
               final Value[] values = tc.createValueArray();
               final Map<String, BucketInfo> inUseOtpsBuckets = new HashMap<String, BucketInfo>();
               while (tc.next(values)) {
                  final String bucketRelativePath = values[0].toString();
                  final BucketInfo bi = new BucketInfo(values[1].getInteger(), values[2].toString(), values[3].toString());
                  assert bucketRelativePath != null && bucketRelativePath.startsWith("/"):
                     "expected relative bucket path starting with /";
                  // Two rows naming the same bucket raise a CacheException that lists both rows,
                  // since each bucket may have only one owner.
                  final BucketInfo previous = inUseOtpsBuckets.put(bucketRelativePath, bi);
                  if (previous != null) {
                     final CacheException ex = new CacheException(1900052, bucketRelativePath, dsStatusTable, bi, previous);
                     logger.log(ex.getMessage());
                     throw ex;
                  }
               }

               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               tcontext.commit();

               return inUseOtpsBuckets;
            } finally {
               closeResourcesOnError(req, tcontext);
            }
         }

         /**
          * Turns the P row of the cache key into an I row.
          *
          * @param otpsBucket The bucket path relative to the cache data source,
          * or null when not in OTPS mode.
          */
         static void updatePRow(
            Session session, String dsStatusTable,
            int cacheKey, String resourcePath, String paramKey, String otpsBucket)
         {
            // Promotes our probe row to IN_PROGRESS and, in OTPS mode, records its bucket in the
            // same statement. Because the WHERE requires PROBE status and the exact key, resource,
            // parameters and node, only that one row can change.
            final String clusterId = DefaultCacheManager.getInstance().getClusterId();
            final String serverId = CacheMetadata.getServerId();
            StringBuilder buf = new StringBuilder();
            buf.append("UPDATE ").append(toTableString(dsStatusTable))
               .append(" SET status=")
               .append(Status.IN_PROGRESS.toSqlLiteral());
            if (otpsBucket != null) {
               buf.append(",").append("bucket")
                  .append(" = ")
                  .append(valueString(otpsBucket));
            }
            // A row that is no longer PROBE, or a deleted one, matches nothing, so the update then
            // changes no rows.
            buf.append(" WHERE status=").append(Status.PROBE.toSqlLiteral());
            buf.append(" AND ").append(filterClusterOrServer(clusterId, serverId));
            buf.append(" AND resourceid = ").append(StringUtil.quoteString(resourcePath));
            buf.append(" AND parameters ").append(equalString(paramKey));
            buf.append(" AND cachekey = ").append(cacheKey);
            String sql = buf.toString();

            if(logger.isDebug()) {
               logger.debug("Updating "+Status.PROBE
                            +" to "+Status.IN_PROGRESS
                            +" status entry of key="+cacheKey+" with: "+sql);
            }

            executeSqlTransaction(session, sql);
         }

         /**
          * Per-key failure flag, guarded by its own monitor. hasFailed becomes true after a failed
          * end update, and any later end update of the same key logs a warning.
          */
         private static final class RefreshState {
            boolean hasFailed = false;
         }

         /**
          * Process-wide map keyed by cache key. Entries are created by updateStatusTableEnd and
          * removed by clearOldCacheStatus.
          */
         private static final ConcurrentHashMap<Integer, RefreshState> failedCacheKeys =
            new ConcurrentHashMap<Integer, RefreshState>();

         /**
          * Called once a cache load is complete.
          */
         public static void updateStatusTableEnd(
            Session session, CacheMetaInfo info, String paramKey, int cacheKey,
            boolean success, long bytes, String failureMessage)
         {
            // Delegates with a condition that only updates rows still IN_PROGRESS. A row already
            // moved to FAILED by another path, such as clearClusterRefresh, is not overwritten.
            updateStatusTableEnd(session, info, paramKey, cacheKey,
               success, bytes, failureMessage, STATUS_IN_PROGRESS_CONDITION);
         }

         /**
          * Returns the full bucket paths of the given keys' rows that have one, read under the
          * status table's read lock. One key uses "=". Several keys form one IN list: each key is
          * followed by a comma and the last comma becomes the closing parenthesis, so 7 and 9 give
          * "IN(7,9)".
          */
         private static List<String> findBucketsByKey(
            Session session, List<Integer> cacheKeys, CacheMetaInfo info)
         {
            final StringBuilder sb = new StringBuilder("SELECT ")
               .append("bucket").append(" FROM ");
            sb.append(CacheSql.toTableString(info.dsStatusTable))
               .append(" WHERE ").append("cachekey");
            if (cacheKeys.size() == 1) {
               sb.append("=").append(cacheKeys.get(0));
            } else {
               // assumes cacheKeys.size() < MAX_PARAMS_IN_IN_CLAUSE
               sb.append(" IN(");
               for (int cacheKey : cacheKeys) {
                  sb.append(cacheKey).append(',');
               }
               sb.setCharAt(sb.length()-1, ')');
            }
            sb.append(" AND ").append("bucket").append(" IS NOT NULL");

            SqlRequest req = null;
            TransactionContext tcontext = null;
            try {
               CacheSql.lockRead(info.dsStatusTable);
               tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
               final RequestManager reqManager = RequestManager.Provider.getInstance();
               req = reqManager.createSqlRequest(tcontext, sb.toString());
               req.execute();

               TableCursor tc = req.getResultCursor();
               Value[] values = tc.createValueArray();
               final List<String> buckets = new ArrayList<String>();
               while (tc.next(values)) {
                  assert !values[0].isNull() : "Found bucket filed with NULL value";
                  buckets.add(makeFullBucketPath(values[0].toString(), info.dsPath));
               }
               tc.close();
               req.close(Request.REQUEST_STATUS_SUCCESS);

               tcontext.commit();

               return buckets;
            } finally {
               closeResourcesOnError(req, tcontext);
               CacheSql.unlockRead(info.dsStatusTable);
            }
         }

         /**
          * The status condition is appended to the WHERE clause of the update of the final row.
          */
         public static void updateStatusTableEnd(
            Session session, CacheMetaInfo info, String paramKey, int cacheKey,
            boolean success, long bytes, String failureMessage, String statusCondition)
         {
            // Finishes a load: sets finish time, bytes and message on the key's row, and the
            // status too unless the resource is governed by a cache policy. After a successful
            // load without a policy, the variant's other ACTIVE and FAILED rows are cleared.
            // statusCondition limits the first update to rows in the expected state.
            final String resourcePath = info.resourcePath;
            final String dsStatusTable = info.dsStatusTable;

            // putIfAbsent ensures that the get below finds one entry whose monitor every end
            // update of this key shares, even when two threads reach this line at once.
            failedCacheKeys.putIfAbsent(cacheKey, new RefreshState());

            final String clusterId = DefaultCacheManager.getInstance().getClusterId();
            final String serverId = getServerId();

            // Truncate long failure messages to 255 characters.
            if (!success && failureMessage != null && failureMessage.length() > 255) {
               // Example: a 300-character message keeps its first 252 characters plus "...",
               // exactly 255 characters. Messages of 255 characters or fewer, and success calls,
               // are left unchanged.
               int len = 255 - "...".length();
               failureMessage = failureMessage.substring(0,len);
               failureMessage = failureMessage.concat("...");
            }

            // This transaction is only used to look up the resource and its cache policy, and is
            // committed in finally. The updates themselves run through executeSqlTransaction in
            // separate transactions.
            TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            final RepositoryConnection repoConn = tcontext.getRepositoryConnection();
            final Resource resource = repoConn.getResource(info.resourceId);
            Metadata cachePolicy = CacheGroupApi.getCachePolicy(resource);
            try {
               validateEventServer(resourcePath, null, "updateStatusTableEnd()", session);
               // When the resource is itself a cache policy, the member resources' IN_PROGRESS
               // keys are finished first, before this resource's own row is updated.
               if (CacheGroupApi.isCachePolicy(resource)) {
                  updateStatusTableEndOnCachePolicy(session, resource, success, failureMessage);
               }
               CacheSql.lockWrite(dsStatusTable);

               // Update final row.
               StringBuilder buf = new StringBuilder();
               buf.append("UPDATE ").append(toTableString(dsStatusTable))
                  .append(" SET finishtime = ")
                  .append(info.isFinishTimeVarchar?
                  "cast(current_timestamp as varchar)" : "current_timestamp");
               // For a resource governed by a cache policy, the status column stays IN_PROGRESS
               // and only the message records the outcome. readCacheStatus maps those messages
               // back to ACTIVE or FAILED until the policy completes.
               if (cachePolicy == null) {
                  buf.append(", status = ");
                  if (success) {
                     buf.append(Status.ACTIVE.toSqlLiteral());
                  } else {
                     buf.append(Status.FAILED.toSqlLiteral());
                  }
               }
               buf.append(", bytes = ");
               if (success) {
                  buf.append(bytes);
               } else {
                  buf.append("NULL");
               }
               buf.append(", message = ");
               if (cachePolicy == null)
               {
                  if (success)
                  {
                     buf.append("NULL");
                  }
                  else
                  {
                     buf.append(StringUtil.quoteString(failureMessage));
                  }
               }
               else
               {
                  buf.append(success ? StringUtil.quoteString(REFRESH_SUCCESS_BUT_CACHE_POLICY_REFRESH_PENDING)
                                     : StringUtil.quoteString(REFRESH_FAILED_BUT_CACHE_POLICY_REFRESH_PENDING));
               }

               // On failure of a pull-based incremental resource, reset the incremental status.
               if (!success && info.isPullBasedIncremental) {
                  buf.append(", ").append("incrementalstatus").append(" = NULL");
               }

               buf.append(" WHERE clusterid ").append(equalString(clusterId));
               buf.append(" AND serverid = ").append(StringUtil.quoteString(serverId));
               buf.append(" AND resourceid = ").append(StringUtil.quoteString(resourcePath));
               buf.append(" AND parameters ").append(equalString(paramKey));
               buf.append(" AND cachekey = ").append(cacheKey);
               // The caller's condition is appended verbatim as the last WHERE term, so it must be
               // a complete boolean SQL expression, such as STATUS_IN_PROGRESS_CONDITION.
               buf.append(" AND ").append(statusCondition);

               String sql = buf.toString();
               if (logger.isDebug()) {
                  logger.debug("Finish(1) set key=" + cacheKey
                     + " to " + (success ? Status.ACTIVE.toSqlLiteral() : Status.FAILED.toSqlLiteral())
                     + " with: " + sql);
               }

               final RefreshState rs = failedCacheKeys.get(cacheKey);
               // Holding the key's monitor across the update and the flag change orders end
               // updates of one key within this process. After a failure has been recorded, a
               // later end update is logged as a warning but still executed.
               synchronized (rs) {
                  if (rs.hasFailed) {
                     taskLogger.warn("Update to cache_status for ("
                        + cacheKey + ",'" + resourcePath + "','" + paramKey
                        + "'," + failureMessage + ") since it is already in "
                        + Status.FAILED + " state.");
                  }
                  executeSqlTransaction(session, sql);
                  if (!success) {
                     rs.hasFailed = true;
                  }
               }

               // Only a successful load without a policy clears older rows. Every ACTIVE or FAILED
               // row of this node's variant with another key becomes CLEARED, leaving the new key
               // as the node's one ACTIVE row for the variant.
               if (success && cachePolicy == null) {
                  buf.setLength(0);

                  // Set any A or F rows of this variant with a different key to C.
                  buf.setLength(0);
                  buf.append("UPDATE ").append(toTableString(dsStatusTable))
                     .append(" SET status = ").append(Status.CLEARED.toSqlLiteral())
                     .append(", cleartime=")
                     .append((info.isClearTimeVarchar
                      ?"cast(current_timestamp as varchar)" : "current_timestamp"))
                     .append(" WHERE (status IN (").append(Status.ACTIVE.toSqlLiteral()).append(",")
                     .append(Status.FAILED.toSqlLiteral()).append(")");
                  buf.append(") AND ").append(filterClusterOrServer(clusterId, serverId));
                  buf.append("  AND (resourceid = ").append(StringUtil.quoteString(resourcePath));
                  buf.append(") AND (parameters ").append(equalString(paramKey));
                  buf.append(") AND (cachekey <> ").append(cacheKey);
                  buf.append(")");

                  sql = buf.toString();
                  if (logger.isDebug()) {
                     logger.debug("Finish(2) set key!=" + cacheKey + " to C with: " + sql);
                  }
                  executeSqlTransaction(session, sql);
               }
            } finally {
               // The write lock is released before the lookup transaction commits. The commit runs
               // even when an update failed, and the exception then still propagates.
               CacheSql.unlockWrite(dsStatusTable);
               if (tcontext != null) {
                  tcontext.commit();
               }
            }
         }

         public static void updateStatusTableEndOnCachePolicy(Session session, Metadata cachePolicy,
            boolean success, String failureMessage)
         {
            // Finishes a cache policy refresh for every resource using the policy. Resources are
            // grouped by status table, and for each table three templates are filled in. One finds
            // this node's IN_PROGRESS keys for the resources, one sets those keys to ACTIVE or
            // FAILED, and on success one clears the resources' other ACTIVE rows. An error while
            // finding keys is thrown; an error while updating is logged and the next table is
            // processed.
            final String clusterId = DefaultCacheManager.getInstance().getClusterId();
            final String serverId = getServerId();

            // Group the ids of all resources using the cache policy by status table
            Map<String, List<Integer>> resourceInCachePolicyByStatusTable =
               new HashMap<String, List<Integer>>();
            List<Resource> resourceList = CacheGroupApi.getAllResourcesUsingCachePolicy(cachePolicy);
            for (Resource resource : resourceList)
            {
               final CacheMetaInfo resInfo = new CacheMetaInfo(resource);
               List<Integer> resourceIdList =
                  resourceInCachePolicyByStatusTable.get(resInfo.dsStatusTable);
               // Builds one list per status table. The put after add also runs when the list
               // already existed, which just stores the same list again.
               if (resourceIdList == null)
               {
                  resourceIdList = new ArrayList<Integer>();
               }
               resourceIdList.add(resource.getId());
               resourceInCachePolicyByStatusTable.put(resInfo.dsStatusTable, resourceIdList);
            }

            // Placeholders in angle brackets are replaced per status table with
            // StringUtil.replaceAll. The same three templates are therefore built once and reused
            // for every table.
            final String statusTemp = "<status_table>";
            final String resourceIdsTemp = "<resourceIds>";
            final String cacheKeysTemp = "<cache_keys>";

            StringBuilder buf = new StringBuilder();

            // Finds all cache keys in 'I' state for the given resource paths
            buf.setLength(0);
            // Although the placeholder is named for ids, it is filled with quoted resource paths,
            // because the resourceid column stores paths elsewhere in this class.
            buf.append("SELECT cachekey FROM ").append(statusTemp)
               .append(" WHERE status=").append(Status.IN_PROGRESS.toSqlLiteral())
               .append(" AND resourceId IN (").append(resourceIdsTemp).append(")");
            buf.append(" AND clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()))
               .append(" AND serverid ").append(equalString(CacheMetadata.getServerId()));
            String getCacheKeysTemp = buf.toString();

            // Update the status values for cacheKeys in 'I' state for all the resources.
            buf.setLength(0);
            buf.append("UPDATE ").append(statusTemp).append(" SET status = ");
            if (success)
            {
               buf.append(Status.ACTIVE.toSqlLiteral());
            }
            else
            {
               buf.append(Status.FAILED.toSqlLiteral());
            }
            buf.append(", message = ");
            if (success)
            {
               buf.append("NULL");
            }
            else
            {
               buf.append(StringUtil.quoteString(failureMessage));
            }
            // This update selects rows by cache key and node only; the keys come from the
            // per-table query, so they already belong to the policy's resources.
            buf.append(" WHERE cachekey IN (").append(cacheKeysTemp).append(")");
            buf.append(" AND clusterid ").append(equalString(clusterId));
            buf.append(" AND serverid = ").append(StringUtil.quoteString(serverId));
            final String updateCacheKeyTemp = buf.toString();

            // Set the other 'A' rows of these resources to 'C'.
            buf.setLength(0);
            buf.append("UPDATE ").append(statusTemp).append(" SET status = ")
               .append(Status.CLEARED.toSqlLiteral());
            buf.append(" WHERE (status = ").append(Status.ACTIVE.toSqlLiteral()).append(")");
            buf.append(" AND ").append(filterClusterOrServer(clusterId, serverId));
            buf.append("  AND (resourceId IN (").append(resourceIdsTemp).append(")");
            buf.append(") AND (cachekey NOT IN (").append(cacheKeysTemp).append(")");
            buf.append(")");
            final String clearCacheKeysTemp = buf.toString();

            // This transaction carries the key queries of all tables and is committed in finally,
            // after every table was processed or an exception left the loop.
            final TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            RepositoryConnection repoConn = cachePolicy.getConnection();
            try
            {
               for (Map.Entry<String, List<Integer>> entry :
                  resourceInCachePolicyByStatusTable.entrySet())
               {
                  final String statusTable = entry.getKey();
                  final List<Integer> resourceIdList = entry.getValue();

                  final List<Integer> cacheKeysInI = new ArrayList<Integer>();

                  // Find the cache keys in 'I' state corresponding to all the resources
                  String getCacheKeysSql = getCacheKeysTemp;
                  getCacheKeysSql = StringUtil.replaceAll(getCacheKeysSql, statusTemp,
                     toTableString(statusTable), true, true);

                  StringBuilder sb = new StringBuilder();
                  for (Integer resId : resourceIdList)
                  {
                     if (sb.length() != 0)
                     {
                        sb.append(",");
                     }
                     Resource r = repoConn.getResource(resId.intValue());
                     sb.append(StringUtil.quoteString(r.getPath().toString()));

                  }
                  final String resourceIdsString = sb.toString();
                  getCacheKeysSql = StringUtil.replaceAll(getCacheKeysSql,
                     resourceIdsTemp, resourceIdsString, true, true);

                  SqlRequest req = null;
                  if (logger.isDebug()) logger.log("Sql to execute: " + getCacheKeysSql);
                  TableCursor tc = null;
                  try
                  {
                     RequestManager reqManager = RequestManager.Provider.getInstance();
                     req = reqManager.createSqlRequest(tcontext, getCacheKeysSql);
                     req.execute();
                     tc = req.getResultCursor();
                     Value[] values = tc.createValueArray();
                     while (tc.next(values))
                     {
                        final int cacheKey = values[0].isNull() ?
                           -1 : values[0].getInteger();
                        cacheKeysInI.add(cacheKey);
                     }

                     // Each resource is expected to have exactly one IN_PROGRESS key. A mismatch
                     // in the count is only logged, and the keys that were found are still
                     // finished.
                     if (cacheKeysInI.size() != resourceIdList.size())
                     {
                        final StringBuilder sbErr = new StringBuilder();
                        sbErr.append("All Cache keys in 'I' for all resources could not be found. ");
                        sbErr.append("Resources : ").append(Arrays.toString(resourceIdList.toArray()))
                           .append(" (Count: ").append(resourceIdList.size()).append("), ");
                        sbErr.append("Cache Keys: ").append(Arrays.toString(cacheKeysInI.toArray()))
                           .append(" (Count: ").append(cacheKeysInI.size()).append(")");
                        final String errorMsg = sbErr.toString();
                        taskLogger.log(new IllegalStateException(errorMsg));
                     }
                  }
                  catch (Exception e)
                  {
                     taskLogger.log(e);
                     throw new CacheException(e);
                  }
                  finally
                  {
                     // On the normal path the cursor and request are closed here as successful.
                     // The second check closes the request as failed when execution stopped before
                     // a cursor existed.
                     if (tc != null)
                     {
                        tc.close();
                        req.close(Request.REQUEST_STATUS_SUCCESS);
                     }
                     if (req != null && !req.isClosed())
                     {
                        try
                        {
                           req.close(Request.REQUEST_STATUS_FAILED);
                        }
                        catch (Exception closeEx)
                        {
                           logger.debug(closeEx);
                        }
                     }
                  }

                  // A table without IN_PROGRESS keys for these resources gets no update at all.
                  if (!cacheKeysInI.isEmpty())
                  {
                     sb.setLength(0);
                     for (Integer cacheKey : cacheKeysInI)
                     {
                        if (sb.length() != 0)
                        {
                           sb.append(",");
                        }
                        sb.append(cacheKey.intValue());
                     }
                     final String cacheKeysString = sb.toString();
                     String updateCacheKeySql = null;

                     // Update the cache keys in 'I' state to 'A' or 'F'
                     updateCacheKeySql = updateCacheKeyTemp;
                     updateCacheKeySql = StringUtil.replaceAll(updateCacheKeySql, statusTemp,
                        toTableString(statusTable), true, true);
                     updateCacheKeySql = StringUtil.replaceAll(updateCacheKeySql, cacheKeysTemp,
                        cacheKeysString, true, true);

                     String clearCacheKeysSql = null;
                     if (success)
                     {
                        // Set the other 'A' rows of these resources to 'C'.
                        clearCacheKeysSql = clearCacheKeysTemp;

                        clearCacheKeysSql = StringUtil.replaceAll(clearCacheKeysSql, statusTemp,
                           toTableString(statusTable), true, true);

                        clearCacheKeysSql = StringUtil.replaceAll(clearCacheKeysSql,
                           resourceIdsTemp, resourceIdsString, true, true);

                        clearCacheKeysSql = StringUtil.replaceAll(clearCacheKeysSql,
                           cacheKeysTemp, cacheKeysString, true, true);
                     }

                     try
                     {
                        CacheSql.lockWrite(statusTable);
                        if (logger.isDebug())
                        {
                           logger.debug("Finish(1) set keys=" + cacheKeysString
                              + " to " + (success ? Status.ACTIVE.toSqlLiteral() :
                              Status.FAILED.toSqlLiteral())
                              + " with: " + updateCacheKeySql);
                        }

                        // Unlike the single-key path, each key's failure flag is checked and set
                        // under its monitor before the shared update runs, rather than around the
                        // update.
                        for (Integer cacheKey : cacheKeysInI)
                        {
                           final RefreshState rs = failedCacheKeys.get(cacheKey);
                           synchronized (rs)
                           {
                              if (rs.hasFailed)
                              {
                                 taskLogger.warn("Update to cache_status for ("
                                    + cacheKey + "," + failureMessage
                                    + ") since it is already in " + Status.FAILED + " state.");
                              }
                              if (!success)
                              {
                                 rs.hasFailed = true;
                              }
                           }
                        }

                        executeSqlTransaction(session, updateCacheKeySql);

                        if (success)
                        {
                           if (logger.isDebug())
                           {
                              logger.debug("Finish(2) set key!=" + cacheKeysString
                                 + " to C with: " + clearCacheKeysSql);
                           }
                           executeSqlTransaction(session, clearCacheKeysSql);
                        }
                     }
                     catch (final Throwable ex)
                     {
                        // Update failures are logged and swallowed so the remaining status tables
                        // are still processed; the lock is released in finally either way.
                        logger.log("Failed to update cache status table " + statusTable, ex);
                     }
                     finally
                     {
                        CacheSql.unlockWrite(statusTable);
                     }
                  }
               }
            }
            finally
            {
               tcontext.commit();
            }
         }

         static int updateIncrementalStatusOnDeltaLoaderStart(
            Session session, CacheMetaInfo info, String paramKey, int cacheKey)
         {
            // Marks the key's ACTIVE row as having an incremental refresh in progress, but only
            // when none is marked yet, and returns the number of rows updated. 1 means this caller
            // claimed the refresh; 0 means the row is missing, not ACTIVE or already marked. SQL
            // errors are thrown rather than returned.
            int updateCount = -1;
            StringBuilder buf = null;
            try {
               CacheSql.lockWrite(info.dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();
               buf = new StringBuilder();
               buf.append("UPDATE").append(toTableString(info.dsStatusTable));
               buf.append(" SET ").append("incrementalstatus").append(" = 'I'");
               buf.append(" WHERE ").append("incrementalstatus").append(" IS NULL AND status = 'A' AND ");
               buf.append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(info.resourcePath));
               buf.append(") AND (parameters ").append(equalString(paramKey));
               buf.append(") AND (cachekey = ").append(cacheKey);
               buf.append(")");

               String sql = buf.toString();
               if (logger.isDebug())
               {
                  logger.debug("Updating incremental status on delta "
                     + "loader START in status table " + info.dsStatusTable
                     + " row with key=" + cacheKey + " using sql statement: " + sql);
               }

               updateCount = executeSqlTransaction(session, sql);
            }
            finally {
               CacheSql.unlockWrite(info.dsStatusTable);
            }
            return updateCount;
         }

         /**
          * Ends a successful incremental refresh: clears the in-progress marker and records the
          * maintenance level. The finish time is moved to now only for delta loads; a snapshot
          * loader keeps the row's existing finish time.
          */
         static void updateStatusTableOnIncrementalLoaderSuccess(
            Session session, CacheMetaInfo info, String paramKey, int cacheKey,
            String incrementalMaintenanceLevel, boolean isSnapshotLoader)
         {
            try {
               CacheSql.lockWrite(info.dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();
               final StringBuilder buf = new StringBuilder();
               buf.append("UPDATE").append(toTableString(info.dsStatusTable));
               buf.append(" SET ").append("incrementalstatus").append(" = NULL, ")
                  .append("incrementalmaintenancelevel").append(" = ")
                  .append(StringUtil.quoteString(incrementalMaintenanceLevel));

               // Snapshot loaders skip this so only delta loaders count as a new finish in
               // readCacheStatus's lastUpdateTimestamp.
               if (!isSnapshotLoader) {
                  buf.append(", finishtime = ").append(info.isFinishTimeVarchar
                     ? "cast(current_timestamp as varchar)"
                     : "current_timestamp");
               }

               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(info.resourcePath));
               buf.append(") AND (parameters ").append(equalString(paramKey));
               buf.append(") AND (cachekey = ").append(cacheKey);
               buf.append(")");

               String sql = buf.toString();
               if (logger.isDebug())
               {
                  logger.debug("Updating incremental status on delta "
                     + "loader SUCCESS in status table " + info.dsStatusTable
                     + " row with key=" + cacheKey + " using sql statement: " + sql);
               }

               executeSqlTransaction(session, sql);
            }
            finally {
               CacheSql.unlockWrite(info.dsStatusTable);
            }
         }

         /**
          * Handles a failed delta load with two updates in separate transactions. First the
          * preserved key's row has its in-progress marker cleared and keeps its status. Then the
          * failed key's row becomes FAILED with the message and finish time set. The message is
          * truncated to 255 characters, as in updateStatusTableEnd.
          */
         static void updateStatusTableOnDeltaLoaderFailure(
            Session session, CacheMetaInfo info, String paramKey, int preservedCacheKey, int failedCacheKey,
            String failureMessage)
         {
            try {
               CacheSql.lockWrite(info.dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();
               final StringBuilder buf = new StringBuilder();
               buf.append("UPDATE ").append(toTableString(info.dsStatusTable));
               // Reset the incremental status of the preserved row.
               buf.append(" SET ").append("incrementalstatus").append(" = NULL");
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(info.resourcePath));
               buf.append(") AND (parameters ").append(equalString(paramKey));
               buf.append(") AND (cachekey = ").append(preservedCacheKey);
               buf.append(")");

               String sql = buf.toString();
               if (logger.isDebug())
               {
                  logger.debug("Updating incremental status on delta "
                     + "loader FAILURE in status table " + info.dsStatusTable
                     + " row with key=" + preservedCacheKey + " using sql statement: " + sql);
               }

               executeSqlTransaction(session, sql);

               // Truncate long failure messages to 255 characters.
               if (failureMessage.length() > 255) {
                  // Example: a 400-character message becomes its first 252 characters plus "...",
                  // 255 in all.
                  int len = 255 - "...".length();
                  failureMessage = failureMessage.substring(0,len);
                  failureMessage = failureMessage.concat("...");
               }

               buf.setLength(0);
               buf.append("UPDATE ").append(toTableString(info.dsStatusTable));
               buf.append(" SET status = ").append(Status.FAILED.toSqlLiteral());
               buf.append(", finishtime = ").append(info.isFinishTimeVarchar ?
                  "cast(current_timestamp as varchar)" : "current_timestamp");
               buf.append(", message = ").append(StringUtil.quoteString(failureMessage));

               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(info.resourcePath));
               buf.append(") AND (parameters ").append(equalString(paramKey));
               buf.append(") AND (cachekey = ").append(failedCacheKey);
               buf.append(")");

               sql = buf.toString();
               if (logger.isDebug())
               {
                  logger.debug("Updating failed status on delta "
                     + "loader FAILURE in status table " + info.dsStatusTable
                     + " row with key=" + failedCacheKey + " using sql statement: " + sql);
               }

               executeSqlTransaction(session, sql);
            }
            finally {
               CacheSql.unlockWrite(info.dsStatusTable);
            }
         }

         /* Update all status rows from "A" to "C". */
         static void clearStatusTable(Session session, String dsStatusTable, String resourcePath, boolean isClearTimeVarchar) {
            // Clears every variant of the resource for this node, and cleartime records when that
            // happened.
            validateEventServer(resourcePath, null, "clearStatusTable()", session);
            try {
               CacheSql.lockWrite(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();
               StringBuilder buf = new StringBuilder();
               buf.append("UPDATE ").append(toTableString(dsStatusTable))
                  .append(" SET status = ").append(Status.CLEARED.toSqlLiteral());
               buf.append(", cleartime=")
                  .append(isClearTimeVarchar? "cast(current_timestamp as varchar)" : "current_timestamp");
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(resourcePath));
               buf.append(") AND (status = ").append(Status.ACTIVE.toSqlLiteral()).append(")");

               String sql = buf.toString();
               if (logger.isDebug()) {
                  logger.debug("Updaing status table clear with: " + sql);
               }
               executeSqlTransaction(session, sql);
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /**
          * Sets the given cache keys from ACTIVE to CLEARED in the status table.
          * Does nothing for a null or empty key list.
          */
         static void updateCacheKeyActiveToClearInStatusTable(Session session, String cachePolicyPath, String dsStatusTable,
            List<Integer> cacheKeyList, boolean isClearTimeVarchar) {

            // validateEventServer runs before the empty-list check, so even a call with no keys
            // opens and commits a lookup transaction.
            validateEventServer(cachePolicyPath, null, "updateCacheKeyActiveToClearInStatusTable()", session);

            StringBuilder cacheKeys = new StringBuilder();
            if (cacheKeyList == null || cacheKeyList.size() == 0) {
               return;
            }
            for (Integer cacheKey : cacheKeyList) {
               cacheKeys.append(cacheKey).append(",");
            }
            // Drops the trailing comma, so keys 5 and 9 give "5,9". The list is non-empty here, so
            // a comma is always present.
            cacheKeys.deleteCharAt(cacheKeys.length() - 1);

            try {
               CacheSql.lockWrite(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();

               StringBuilder buf = new StringBuilder();
               buf.append("UPDATE").append(toTableString(dsStatusTable));
               buf.append(" SET status = ").append(Status.CLEARED.toSqlLiteral());
               buf.append(", cleartime=")
                  .append((isClearTimeVarchar?"cast(current_timestamp as varchar)" : "current_timestamp"));
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               // Rows are selected by cache key and node only, with no resource filter. All keys
               // go in one IN list, with no splitting into batches.
               buf.append(" AND (cachekey IN (").append(cacheKeys).append(")");
               buf.append(") AND (status = ").append(Status.ACTIVE.toSqlLiteral());
               buf.append(")");

               String sql = buf.toString();

               if (logger.isDebug())
                  logger.debug("Deleting from status table key=" + cacheKeys + " with: " + sql);

               executeSqlTransaction(session, sql);
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /**
          * Sets the ACTIVE row of the given cache key of a variant to CLEARED.
          */
         static void updateCacheKeyActiveToClearInStatusTable(
            Session session, CacheMetaInfo info, String paramKey, int cacheKey)
         {
            // Clears the ACTIVE row of one key for one variant of the resource on this node; rows
            // in any other state are left alone.
            final String dsStatusTable = info.dsStatusTable;

            validateEventServer(info.resourcePath, null, "updateCacheKeyActiveToClearInStatusTable()", session);

            try {
               CacheSql.lockWrite(dsStatusTable);
               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();

               StringBuilder buf = new StringBuilder();
               buf.append("UPDATE").append(toTableString(dsStatusTable));
               buf.append(" SET status = ").append(Status.CLEARED.toSqlLiteral());
               buf.append(", cleartime=")
                  .append((info.isClearTimeVarchar?"cast(current_timestamp as varchar)" : "current_timestamp"));
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(info.resourcePath));
               buf.append(") AND (parameters ").append(equalString(paramKey));
               buf.append(") AND (cachekey = ").append(cacheKey);
               buf.append(") AND (status = ").append(Status.ACTIVE.toSqlLiteral());
               buf.append(")");

               String sql = buf.toString();

               if (logger.isDebug()) {
                  logger.debug("Deleting from status table key=" + cacheKey + " with: " + sql);
               }

               executeSqlTransaction(session, sql);
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /* Mark all status rows of the resource that are not FAILED as FAILED with the given reason. */
         static void obsoleteStatusRows(
            Session session, String dsStatusTable, String resourcePath, String reason, boolean isTimestampVarchar)
         {
            // Marks every row of the resource on this node as FAILED with the given reason and a
            // new finish time. Rows already FAILED keep their own message and finish time.
            validateEventServer(resourcePath, null, "obsoleteStatusRows()", session);
            try {
               CacheSql.lockWrite(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();
               StringBuilder buf = new StringBuilder();
               buf.append("UPDATE ").append(toTableString(dsStatusTable));
               buf.append(" SET status = ").append(Status.FAILED.toSqlLiteral()).append(", ");
               buf.append("message = ").append(StringUtil.quoteString(reason)).append(", ");
               buf.append("finishtime = ").append(isTimestampVarchar?"cast(current_timestamp as varchar)" : "current_timestamp");
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND (resourceid = ").append(StringUtil.quoteString(resourcePath)).append(")");
               buf.append(" AND status <> ").append(Status.FAILED.toSqlLiteral());

               String sql = buf.toString();

               if (logger.isDebug()) logger.debug("Deleting from status table clear with: " + sql);

               executeSqlTransaction(session, sql);
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /**
          * Sets the IN_PROGRESS rows of the given server in the given cluster to FAILED
          * with the message "Refreshing node removed from cluster".
          *
          * @param statusTable
          * @param serverId
          * @param clusterId
          */
         static void clearClusterRefresh(
            Session session, String statusTable, String serverId,
            String clusterId, boolean isTimestampVarchar) {

            // Takes the server id as an argument and is not limited by filterClusterOrServer, so
            // it can fail the refreshes of another node in the cluster, not only this server's.
            final String failureMsg = "Refreshing node removed from cluster";

            StringBuilder buf = new StringBuilder();
            buf.append("UPDATE ").append(toTableString(statusTable));
            buf.append(" SET status = ").append(Status.FAILED.toSqlLiteral()).append(", ");
            buf.append("message = ").append(StringUtil.quoteString(failureMsg)).append(", ");
            buf.append("finishtime = ").append(isTimestampVarchar?"cast(current_timestamp as varchar)" : "current_timestamp");
            buf.append(" WHERE serverid = ").append(StringUtil.quoteString(serverId));
            buf.append(" AND clusterid ").append(equalString(clusterId));
            buf.append(" AND status = ").append(Status.IN_PROGRESS.toSqlLiteral());

            String sql = buf.toString();
            try {
               CacheSql.lockWrite(statusTable);
               executeSqlTransaction(session, sql);
            } finally { CacheSql.unlockWrite(statusTable);}
         }

         /**
          * Mutable record used while rolling back failed cache group refreshes: the key found, its
          * resource, the key to restore, the status table holding both, and the start time of the
          * key's row. The HashSets below hold entries by identity, since equals and hashCode are
          * not overridden.
          */
         private static final class CacheKeyEntry {
            int cacheKey = -1;
            Resource resource = null;
            int prevCacheKey = -1;
            String statusTable = null;
            long startTime = 0;
         }

         /**
          * Marks the refreshes this server left in IN_PROGRESS or PROBE state as FAILED, then
          * rolls the resources of failed cache group refreshes back to their previous cache keys.
          *
          * @param statusTables status tables mapped to whether their timestamps are varchar
          * @param repositoryConnection
          */
         static void clearOutstandingRefreshesOnCacheManagerLoad(Session session,
            Map<String, Boolean> statusTables,
            RepositoryConnection repositoryConnection) {

            // Runs in four phases. Phase one fails this server's leftover IN_PROGRESS and PROBE
            // rows in every status table. Phase two reads this node's FAILED rows and splits them
            // into cache policies and other resources. Phase three finds, for each failed policy
            // and its members, the keys to roll back and the key before each. Phase four clears
            // the rolled-back keys and reactivates their previous keys.
            final String serverId = getServerId();
            String failureMsg = "Server was shutdown during the refresh";
            final String statusTemp = "<status_table>";
            final String resourceTemp = "<resource_path>";

            StringBuilder buf = new StringBuilder();
            buf.append("UPDATE ").append(statusTemp);
            buf.append(" SET status = ").append(Status.FAILED.toSqlLiteral()).append(", ");
            buf.append("message = ").append(StringUtil.quoteString(failureMsg)).append(", ");
            buf.append("finishtime = current_timestamp");
            // Phase one matches by server id only, regardless of cluster, since these rows were
            // left by this server in whatever cluster it belonged to.
            buf.append(" WHERE serverid = ").append(StringUtil.quoteString(serverId));
            buf.append(" AND status IN(").append(Status.IN_PROGRESS.toSqlLiteral())
               .append(", ").append(Status.PROBE.toSqlLiteral()).append(") ");
            String sqlTemp = buf.toString();

            for (Map.Entry<String, Boolean> entry : statusTables.entrySet()) {
               String currentSqlTemp = sqlTemp;
               final String statusTable = entry.getKey();
               final Boolean supportsPullBasedIncrementalCaching =
                  supportsPullBasedIncrementalCaching(statusTable, repositoryConnection);
               if (supportsPullBasedIncrementalCaching == null) {
                  logger.warn("Status table " + statusTable + " cannot be resolved. Ignoring it.");
                  continue;
               }
               // Tables that support pull-based incremental caching also fail rows with an
               // incremental refresh marked in progress.
               if (supportsPullBasedIncrementalCaching) {
                  currentSqlTemp += " OR incrementalstatus = 'I' ";
               }
               final Boolean isTimestampVarchar = entry.getValue();

               String sql = StringUtil.replaceAll(currentSqlTemp, statusTemp, toTableString(statusTable), true, true);
               // Every current_timestamp in the statement, including the one in the SET list, is
               // rewritten to a varchar cast when the map value says the table stores timestamps
               // as varchar.
               if (isTimestampVarchar) {
                  sql = StringUtil.replaceAll(sql, "current_timestamp",
                     "cast(current_timestamp as varchar)", true, true);
               }
               // A failure on one table is logged and the loop goes on with the next table, so one
               // unreachable table does not stop the cleanup of the others.
               try {
                  CacheSql.lockWrite(statusTable);
                  executeSqlTransaction(session, sql);
               } catch (final Throwable ex) {
                  logger.log("Failed to clean up cache status table " + statusTable, ex);
               } finally {
                  CacheSql.unlockWrite(statusTable);
               }
            }

            // The placeholder template is reused for each table; it reads this node's FAILED rows,
            // including those written just above.
            buf.setLength(0);
            buf.append("SELECT cachekey, resourceid, CAST(starttime AS TIMESTAMP) FROM ")
               .append(statusTemp)
               .append(" WHERE status=").append(Status.FAILED.toSqlLiteral());
            buf.append(" AND clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()))
               .append(" AND serverid ").append(equalString(CacheMetadata.getServerId()));
            sqlTemp = buf.toString();

            // This transaction carries the reads of phases two and three and is committed in
            // finally, whether or not the rollbacks succeeded.
            final TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            final RepositoryConnection repoConn = tcontext.getRepositoryConnection();

            // Failed cache keys of cache policies.
            Map<Resource, CacheKeyEntry> toClearCacheGroup = new HashMap<Resource, CacheKeyEntry>();

            // Failed cache keys of all other resources, keyed by resource path.
            Map<String, CacheKeyEntry> allFailedResource = new HashMap<String, CacheKeyEntry>();

            try {
               for (Map.Entry<String, Boolean> entry : statusTables.entrySet()) {
                  final String currentSqlTemp = sqlTemp;
                  final String statusTable = entry.getKey();

                  String sql = StringUtil.replaceAll(currentSqlTemp, statusTemp, toTableString(statusTable), true, true);

                  SqlRequest req = null;
                  if (logger.isDebug()) logger.log("Sql to execute: " + sql);
                  try {
                     RequestManager reqManager = RequestManager.Provider.getInstance();
                     req = reqManager.createSqlRequest(tcontext, sql);
                     req.execute();
                     TableCursor tc = req.getResultCursor();
                     Value[] values = tc.createValueArray();

                     while (tc.next(values)) {
                        final int cacheKey = values[0].isNull() ? -1 : values[0].getInteger();
                        final String resource = values[1].isNull() ? null : values[1].toString();
                        final long startTime = values[2].isNull() ? 0 : values[2].getDate().getTime();

                        // The path is first looked up as one resource kind. Rows that are not
                        // cache policies fall back to two further lookups of other kinds, and the
                        // last result, possibly null, is stored with the entry.
                        final Path p = new Path(resource);
                        Resource res = repoConn.getResource(p, (short) 20, 1);
                        CacheKeyEntry ckEntry = new CacheKeyEntry();
                        ckEntry.resource = res;
                        ckEntry.cacheKey = cacheKey;
                        ckEntry.resource = res;
                        ckEntry.startTime = startTime;
                        ckEntry.statusTable = statusTable;

                        // A later FAILED row of the same policy or resource path replaces the
                        // earlier one in its map, so the order of the rows decides which key is
                        // kept.
                        if (res != null && CacheGroupApi.isCachePolicy(res)) {
                           toClearCacheGroup.put(res, ckEntry);
                        } else {
                           if (res == null) {
                              res = repoConn.getResource(p, (short) 2, 1);
                           }
                           if (res == null) {
                              res = repoConn.getResource(p, (short) 3, 1);
                           }
                           ckEntry.resource = res;
                           allFailedResource.put(p.toString(), ckEntry);
                        }
                     }
                     tc.close();
                     req.close(Request.REQUEST_STATUS_SUCCESS);
                  } catch (Exception e) {
                     taskLogger.log(e);
                     throw new CacheException(e);
                  } finally {
                     if (req != null && !req.isClosed()) {
                        try {
                           req.close(Request.REQUEST_STATUS_FAILED);
                        } catch (Exception closeEx) {
                           logger.debug(closeEx);
                        }
                     }
                  }
               }

               // Maps each status table to the entries whose keys must be rolled back there; the
               // UPDATE statements of phase four run per table.
               final Map<String, Set<CacheKeyEntry>> rollbackStatus =
                  new HashMap<String, Set<CacheKeyEntry>>();

               buf.setLength(0);
               buf.append("SELECT MAX(cachekey) FROM ").append(statusTemp)
                  .append(" WHERE resourceId='").append(resourceTemp).append("'");
               buf.append(" AND clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()));
               buf.append(" AND serverid ").append(equalString(CacheMetadata.getServerId()));

               final String getCacheKeySqlTemp = buf.toString();

               final String getPrevCacheKeySqlTemp;
               final String getStarttimeSqlTemp;

               {
                  final String currentCacheKeyTemp = "<current_cache_key>";
                  {
                     buf.setLength(0);
                     // Finds the largest key below the current one for the same resource and node,
                     // which is the key the resource had before. Example: keys 1001, 2001 and 3001
                     // with current 3001 give 2001; with no smaller key the result is NULL and the
                     // default -1 is used.
                     buf.append("SELECT MAX(cachekey) FROM ").append(statusTemp)
                        .append(" WHERE resourceid='").append(resourceTemp).append("'");
                     buf.append(" AND cachekey < ").append(currentCacheKeyTemp);
                     buf.append(" AND clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()));
                     buf.append(" AND serverid ").append(equalString(CacheMetadata.getServerId()));
                     getPrevCacheKeySqlTemp = buf.toString();
                  }
                  {
                     final String cacheKeyTemp = "<cache_key>";
                     buf.setLength(0);
                     // Reads the start time of a given key's row on this node; the caller keeps
                     // the value of the last row read.
                     buf.append("SELECT starttime FROM ").append(statusTemp)
                        .append(" WHERE cachekey=").append(cacheKeyTemp);
                     buf.append(" AND clusterid ").append(equalString(DefaultCacheManager.getInstance().getClusterId()));
                     buf.append(" AND serverid ").append(equalString(CacheMetadata.getServerId()));
                     getStarttimeSqlTemp = buf.toString();
                  }
               }

               // Each failed policy always joins the rollback set itself, and its previous key is
               // computed before its members are examined.
               for (Map.Entry<Resource, CacheKeyEntry> e : toClearCacheGroup.entrySet()) {
                  final Resource cacheGroup = e.getKey();
                  final CacheKeyEntry cacheGroupCacheEntry = e.getValue();

                  Set<CacheKeyEntry> resourceSet = rollbackStatus.get(cacheGroupCacheEntry.statusTable);
                  if (resourceSet == null) {
                     resourceSet = new HashSet<CacheKeyEntry>();
                  }

                  resourceSet.add(cacheGroupCacheEntry);
                  rollbackStatus.put(cacheGroupCacheEntry.statusTable, resourceSet);

                  {
                     String getPrevCacheKeySql = StringUtil.replaceAll(getPrevCacheKeySqlTemp,
                         statusTemp, toTableString(cacheGroupCacheEntry.statusTable), true, true);
                     getPrevCacheKeySql = StringUtil.replaceAll(getPrevCacheKeySql,
                        resourceTemp, cacheGroup.getPath().toString(), true, true);
                     getPrevCacheKeySql = StringUtil.replaceAll(getPrevCacheKeySql,
                        "<current_cache_key>", Integer.toString(cacheGroupCacheEntry.cacheKey), true, true);
                     cacheGroupCacheEntry.prevCacheKey = selectOneSqlTransaction(session, getPrevCacheKeySql.toString(), -1);
                  }

                  for (Resource r : CacheGroupApi.getAllResourcesUsingCachePolicy(cacheGroup)) {
                     CacheKeyEntry resourceCacheEntry = allFailedResource.get(r.getPath().toString());

                     if (resourceCacheEntry == null) {
                        // The resource has no failed row; use its latest cache key.
                        final CacheStatus csR = CacheManager.Provider.getInstance().getCacheStatus(repoConn, r.getId());
                        String getCacheKeySql = StringUtil.replaceAll(getCacheKeySqlTemp, statusTemp,
                           toTableString(csR.getStatusTable()), true, true);
                        getCacheKeySql = StringUtil.replaceAll(getCacheKeySql,
                           resourceTemp, r.getPath().toString(), true, true);

                        if(logger.isDebug()){logger.log("Sql to execute: "+getCacheKeySql);}
                        // -1 is used when the member has no row on this node; it then goes through
                        // the start-time query with that key.
                        int currentCacheKey = selectOneSqlTransaction(session, getCacheKeySql, -1);

                        String getStarttimeSql = StringUtil.replaceAll(getStarttimeSqlTemp, statusTemp,
                           toTableString(csR.getStatusTable()), true, true);
                        getStarttimeSql = StringUtil.replaceAll(getStarttimeSql, "<cache_key>",
                           Integer.toString(currentCacheKey), true, true);
                        if (logger.isDebug()) logger.log("Sql to execute: " + getStarttimeSql);
                        SqlRequest startReq = null;
                        try {
                           RequestManager reqManager = RequestManager.Provider.getInstance();
                           startReq = reqManager.createSqlRequest(tcontext, getStarttimeSql);
                           startReq.execute();
                           TableCursor startCursor = startReq.getResultCursor();
                           Value[] startValues = startCursor.createValueArray();
                           long startTime = 0;
                           while (startCursor.next(startValues)) {
                              // Starts at 0, so a key without a matching row, or with a NULL start
                              // time, gets 0 and cannot start after the policy's failed key.
                              startTime = startValues[0].isNull() ? 0 : startValues[0].getDate().getTime();
                           }

                           resourceCacheEntry = new CacheKeyEntry();
                           resourceCacheEntry.resource = r;
                           resourceCacheEntry.statusTable = csR.getStatusTable();
                           resourceCacheEntry.cacheKey = currentCacheKey;
                           resourceCacheEntry.startTime = startTime;

                           startCursor.close();
                           startReq.close(Request.REQUEST_STATUS_SUCCESS);
                        } catch (Exception startTimeEx) {
                           if (startReq != null && !startReq.isClosed()) {
                              try {
                                 startReq.close(Request.REQUEST_STATUS_FAILED);
                              } catch (Exception closeEx) {
                                 logger.debug(closeEx);
                              }
                           }
                           logger.log("Failed to read start time of cache key " + currentCacheKey
                              + " for " + r.getPath(), startTimeEx);
                           // A member whose start time cannot be read is skipped entirely, so it
                           // is neither rolled back nor given a previous key.
                           continue;
                        }
                     }
                     // Example: the policy's failed key started at 1000. A member whose key
                     // started at 1200 joins the rollback set, while one that started at 900 or
                     // exactly at 1000 does not; its previous key is still looked up.
                     if (cacheGroupCacheEntry.startTime < resourceCacheEntry.startTime) {
                        // The resource was loaded after the cache group refresh started; roll it back too.
                        resourceSet = rollbackStatus.get(resourceCacheEntry.statusTable);
                        if (resourceSet == null) {
                           resourceSet = new HashSet<CacheKeyEntry>();
                        }
                        resourceSet.add(resourceCacheEntry);
                        rollbackStatus.put(resourceCacheEntry.statusTable, resourceSet);
                     }
                     {
                        String getPrevCacheKeySql = StringUtil.replaceAll(getPrevCacheKeySqlTemp, statusTemp,
                           toTableString(resourceCacheEntry.statusTable), true, true);
                        getPrevCacheKeySql = StringUtil.replaceAll(getPrevCacheKeySql,
                           resourceTemp, r.getPath().toString(), true, true);
                        getPrevCacheKeySql = StringUtil.replaceAll(getPrevCacheKeySql,
                           "<current_cache_key>", Integer.toString(resourceCacheEntry.cacheKey), true, true);
                        // The previous key of every member is computed, but only members in the
                        // rollback set have it used in phase four.
                        resourceCacheEntry.prevCacheKey = selectOneSqlTransaction(session, getPrevCacheKeySql, -1);
                     }
                  }
               }

               if (logger.isDebug()) {
                  StringBuilder sbPrint = new StringBuilder();
                  for (Map.Entry<String, Set<CacheKeyEntry>> entry : rollbackStatus.entrySet()) {
                      sbPrint.append(entry.getKey()).append(":").append(StackTraceUtil.LS);
                      for (CacheKeyEntry ckEntry : entry.getValue()) {
                         sbPrint.append("    ").append(ckEntry.resource.getPath()).append(" (cachekey=")
                            .append(ckEntry.cacheKey).append(")").append(StackTraceUtil.LS);
                     }
                  }
                  logger.log("Need to rollback all of these resources to a previous snapshot : " + sbPrint.toString());
               }

               final String cacheKeysTemp = "<cache_keys>";
               final String prevCacheKeysTemp = "<prev_cache_keys>";

               failureMsg = "Server was shutdown during the cache group refresh";

               buf.setLength(0);
               // Rolled-back keys become CLEARED with a shutdown message and a new finish time.
               // Neither this statement nor the next filters by resource or node; the cache keys
               // alone select the rows.
               buf.append("UPDATE ").append(statusTemp);
               buf.append(" SET status = ").append(Status.CLEARED.toSqlLiteral()).append(", ");
               buf.append("message = ").append(StringUtil.quoteString(failureMsg)).append(", ");
               buf.append("finishtime = current_timestamp");
               buf.append(" WHERE cachekey IN (").append(cacheKeysTemp).append(")");
               final String updateStatusToClearSqlTemp = buf.toString();

               buf.setLength(0);
               // Runs after the clear, so a previous key becomes ACTIVE only if it is CLEARED at
               // that point.
               buf.append("UPDATE ").append(statusTemp);
               buf.append(" SET status = ").append(Status.ACTIVE.toSqlLiteral());
               buf.append(" WHERE cachekey IN (").append(prevCacheKeysTemp).append(") ");
               buf.append(" AND status = ").append(Status.CLEARED.toSqlLiteral());
               final String updateStatusToActiveSqlTemp = buf.toString();

               for (Map.Entry<String, Set<CacheKeyEntry>> entry : rollbackStatus.entrySet()) {
                  final String currentSqlTemp = sqlTemp;
                  final String statusTable = entry.getKey();

                  final Set<CacheKeyEntry> cacheKeyEntries = entry.getValue();
                  final StringBuilder cacheKeys = new StringBuilder();
                  final StringBuilder prevCacheKeys = new StringBuilder();
                  for (CacheKeyEntry ckEntry : cacheKeyEntries) {
                     cacheKeys.append(ckEntry.cacheKey).append(",");
                     prevCacheKeys.append(ckEntry.prevCacheKey).append(",");
                  }
                  // Each entry adds at least one digit and a comma, so any non-empty set passes
                  // this test. The trailing comma is then dropped from both lists, which keep the
                  // same order of entries.
                  if (cacheKeys.length() > 1) {
                     cacheKeys.deleteCharAt(cacheKeys.length() - 1);
                     prevCacheKeys.deleteCharAt(prevCacheKeys.length() - 1);
                  }

                  String updateStatusToClearSql = StringUtil.replaceAll(updateStatusToClearSqlTemp,
                      statusTemp, toTableString(statusTable), true, true);
                  updateStatusToClearSql = StringUtil.replaceAll(updateStatusToClearSql,
                     cacheKeysTemp, cacheKeys.toString(), true, true);
                  {
                     final Boolean isTimestampVarchar = statusTables.get(statusTable);
                     if (isTimestampVarchar) {
                        updateStatusToClearSql = StringUtil.replaceAll(updateStatusToClearSql,
                           "current_timestamp", "cast(current_timestamp as varchar)", true, true);
                     }
                  }

                  String updateStatusToActiveSql = StringUtil.replaceAll(updateStatusToActiveSqlTemp,
                      statusTemp, toTableString(statusTable), true, true);
                  updateStatusToActiveSql = StringUtil.replaceAll(updateStatusToActiveSql,
                     prevCacheKeysTemp, prevCacheKeys.toString(), true, true);
                  // Both statements run under the table's write lock, clear first and reactivate
                  // second. A failure is logged and the next table is still processed.
                  try {
                     CacheSql.lockWrite(statusTable);
                     executeSqlTransaction(session, updateStatusToClearSql);
                     executeSqlTransaction(session, updateStatusToActiveSql);
                  } catch (final Throwable ex) {
                     logger.log("Failed to clean up cache status table " + statusTable, ex);
                  } finally {
                     CacheSql.unlockWrite(statusTable);
                  }
               }
            } finally {
               if (tcontext != null) {
                  tcontext.commit();
               }
            }
         }

         /**
          * Returns null when the status table path cannot be parsed or does not resolve, which the
          * caller treats as "skip this table"; otherwise it returns CacheApi's answer for that
          * table.
          */
         private static Boolean supportsPullBasedIncrementalCaching(
            String statusTableString, RepositoryConnection repositoryConnection)
         {
            final Path statusTablePath;
            try {
               statusTablePath = new Path(statusTableString);
            } catch (Exception e) {
               return null;
            }
            final Table statusTable =
               (Table) repositoryConnection.getResource(statusTablePath, (short) 2);
            if (statusTable == null) {
               return null;
            }
            return CacheApi.MetaData.supportsPullBasedIncrementalCaching(statusTable);
         }

         /** Delete this server's P status row of the given cache key. */
         static void deletePRow(
            Session session, String dsStatusTable, int cacheKey, String resourcePath, String paramKey)
         {
            // Matching on PROBE status means a row that updatePRow already promoted to IN_PROGRESS
            // is never removed here.
            StringBuilder buf;
            String sql;
            String clusterId = DefaultCacheManager.getInstance().getClusterId();
            String serverId = getServerId();
            buf = new StringBuilder();
            buf.append("DELETE FROM ").append(toTableString(dsStatusTable))
               .append(" WHERE status=").append(Status.PROBE.toSqlLiteral());
            buf.append(" AND ").append(filterClusterOrServer(clusterId, serverId));
            buf.append(" AND resourceid = ").append(StringUtil.quoteString(resourcePath));
            buf.append(" AND parameters ").append(equalString(paramKey));
            buf.append(" AND cachekey = ").append(cacheKey);
            sql = buf.toString();

            if(logger.isDebug()) {
               logger.debug("Removing unneeded "+Status.PROBE.toSqlLiteral()
                            +" status entry of key="+cacheKey+" with: "+sql);
            }

            executeSqlTransaction(session, sql);
         }

         static void clearOldCacheStatus(
            Session session, String dsStatusTable, String resourcePath,
            final List<Integer> keysToClear)
         {
            // Deletes this node's rows of the given keys for the resource, except ACTIVE and
            // IN_PROGRESS rows, and forgets the keys' failure flags. Duplicate keys are removed
            // through a set first. The IN list is split into statements of at most
            // MAX_PARAMS_IN_IN_CLAUSE keys. Example: 2500 keys give statements at i=1000 and
            // i=2000 with 1000 keys each, and a final one with 500.
            assert(keysToClear != null && keysToClear.size() > 0);

            validateEventServer(resourcePath, null, "clearOldCacheStatus()", session);
            try {
               CacheSql.lockWrite(dsStatusTable);

               final String clusterId = DefaultCacheManager.getInstance().getClusterId();
               final String serverId = getServerId();

               // The HashSet drops duplicates, and the list copy gives the indexed access that the
               // batching loop needs; the order of the keys is the set's iteration order.
               final Set<Integer> uniqueKeys =
                  new HashSet<Integer>(keysToClear.size());
               uniqueKeys.addAll(keysToClear);
               final List<Integer> cacheKeys =
                  new ArrayList<Integer>(uniqueKeys.size() + 10);
               cacheKeys.addAll(uniqueKeys);

               // remove these caches from the failed keys set.
               for (Integer key : uniqueKeys) {
                  // The failure flags go away with the rows, so a key that is reused later starts
                  // with a fresh RefreshState.
                  failedCacheKeys.remove(key);
               }

               final StringBuilder buf = new StringBuilder();
               buf.append("DELETE FROM ").append(toTableString(dsStatusTable));
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND resourceid = ").append(StringUtil.quoteString(resourcePath));
               buf.append(" AND status NOT IN(")
                  .append(Status.ACTIVE.toSqlLiteral()).append(',')
                  .append(Status.IN_PROGRESS.toSqlLiteral());
               buf.append(") AND cachekey IN(");
               final StringBuilder inClause = new StringBuilder();
               // A batch is flushed before the key at index i is appended, so each flushed batch
               // holds exactly the preceding MAX_PARAMS_IN_IN_CLAUSE keys.
               for (int i = 0; i < cacheKeys.size(); i++) {
                  if (i > 0 && (i % MAX_PARAMS_IN_IN_CLAUSE) == 0) {
                     inClause.deleteCharAt(inClause.length() - 1);
                     inClause.append(')');
                     // insert(0, buf) puts the DELETE prefix in front of the key list only in this
                     // batch's builder, and setLength(0) then empties it, so buf itself is reused
                     // unchanged for every batch.
                     executeSqlTransaction(session, inClause.insert(0, buf).toString());
                     if (logger.isDebug())
                        logger.debug("Deleting old status from status table with: " + inClause.toString());
                     inClause.setLength(0);
                  }
                  inClause.append(cacheKeys.get(i)).append(',');
               }
               // Sends the remainder; an empty key list would leave inClause empty and send
               // nothing.
               if (inClause.length() > 0) {
                  inClause.deleteCharAt(inClause.length() - 1);
                  inClause.append(')');
                  executeSqlTransaction(session, inClause.insert(0, buf).toString());
                  if (logger.isDebug())
                     logger.debug("Deleting old status from status table with: " + inClause.toString());
               }
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /** Delete all status rows of the resource. */
         static void deleteFromStatusTable(
            Session session, String dsStatusTable, String resourcePath, boolean cacheCanBeShared)
         {
            validateEventServer(resourcePath, null, "deleteFromStatusTable()", session);
            try {
               CacheSql.lockWrite(dsStatusTable);

               String clusterId = DefaultCacheManager.getInstance().getClusterId();
               String serverId = CacheMetadata.getServerId();
               // For a shareable cache on a clustered node that is not the primary, the cluster id
               // is dropped, so the filter falls back to clusterid IS NULL and this server's id.
               // Only the primary node deletes the rows of the whole cluster.
               if (cacheCanBeShared && clusterId != null &&
                  !DefaultCacheManager.getInstance().isPrimayNodeOfCluster())
               {
                  clusterId = null;
               }

               StringBuilder buf = new StringBuilder();
               buf.append("DELETE FROM ").append(toTableString(dsStatusTable));
               buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
               buf.append(" AND resourceid = ")
                  .append(StringUtil.quoteString(resourcePath));

               String sql = buf.toString();
               if (logger.isDebug()) logger.debug("Delete: " + sql);

               executeSqlTransaction(session, sql);
            } finally {
               CacheSql.unlockWrite(dsStatusTable);
            }
         }

         /**
          * Reads the declared maximum length of the message column from the table's metadata,
          * capped at Integer.MAX_VALUE. A missing table or column, or any error, gives 255, the
          * same limit the truncation code uses. The read-only connection is closed in finally.
          */
         private static int determineMessageColumnMaxLength(String cacheStatusTablePathname)
         {
            RepositoryManager rm = RepositoryManager.Provider.getInstance();
            RepositoryConnection connection = rm.getReadOnlyConnection();
            try {
               Resource cacheStatusTable = connection.getResource(
                  new Path(cacheStatusTablePathname), (short) 2);
               if (cacheStatusTable == null) {
                  return 255;
               }
               RecordDataType recordDataType = ((Table)cacheStatusTable).getTableDataType();
               RecordElement messageElement = recordDataType.getElement("message");
               if (messageElement == null) {
                  return 255;
               }
               final long result = ((PrimitiveDataType)messageElement.getDataType()).getMaxLength();
               return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)result;
            } catch (final Exception ex) {
               logger.warn("Failed to determine message column max length for "
                  + cacheStatusTablePathname, ex);
               return 255;
            } finally {
               connection.close(false);
            }
         }
      }

      /**
       * SQL for the tracking table, which records per node and resource the catalog, schema and
       * table of each storage target.
       */
      public static class TrackingSql {
         /**
          * Inserts one tracking row per storage target of the resource into the
          * tracking table.  Targets whose path cannot be parsed are skipped.
          */
         static void configureTracking(Session session, CacheMetaInfo info) {
            // Builds one multi-row INSERT with one tuple per target. All tuples are sent in a
            // single statement under the tracking table's write lock, and nothing is sent when
            // every target path fails to parse.
            final String dsStatusTable = info.dsStatusTable;
            final String dsTrackingTable = info.dsTrackingTable;
            final Map<String, String> targets = info.storageTargets;
            final String dsPath = info.dsPath;
            final String resourcePath = info.resourcePath;

            validateEventServer(resourcePath, null, "configureTracking()", session);

            final String clusterId = DefaultCacheManager.getInstance().getClusterId();
            final String serverId = getServerId();

            StringBuilder buf = new StringBuilder();
            buf.append("INSERT INTO").append(toTableString(dsTrackingTable))
               .append(" (clusterid,serverid,resourceid,\"catalog\",\"schema\",\"table\",\"createtime\") VALUES ");
            // count is the number of tuples appended. It puts separators only between tuples and
            // decides below whether any statement is sent.
            int count = 0;
            for (String path : targets.values()) {
               Path p = null;
               try {
                  // The data source prefix is cut off before parsing. Example: target
                  // "/ds/cat/sch/tbl" with dsPath "/ds" leaves "/cat/sch/tbl", a path of three
                  // parts. A target shorter than the prefix throws and is skipped as bad.
                  final String subpath = path.substring(dsPath.length());
                  p = new Path(subpath);
               } catch (final Exception ex) {
                  // logged below
               }
               if (p != null) {
                  if (count != 0) {
                     buf.append(", ");
                  }
                  buf.append("(");
                  // Without a cluster, the clusterid column is NULL. serverid is written in both
                  // cases.
                  if (clusterId != null) {
                     buf.append(StringUtil.quoteString(clusterId));
                     buf.append(",");
                     buf.append(StringUtil.quoteString(serverId));
                  } else {
                     buf.append("NULL,");
                     buf.append(StringUtil.quoteString(serverId));
                  }
                  buf.append(",").append(StringUtil.quoteString(resourcePath)).append(",");
                  // Parts fill the catalog, schema and table columns from the right: one part is
                  // the table, two parts are schema and table, and three or more use the first
                  // three parts.
                  if (p.getNumParts() == 0) {
                     buf.append("NULL,NULL,NULL");
                  } else if (p.getNumParts() == 1) {
                     buf.append("NULL,NULL,").append(StringUtil.quoteString(p.getPart(0)));
                  } else if (p.getNumParts() == 2) {
                     buf.append("NULL,").append(StringUtil.quoteString(p.getPart(0)))
                        .append(",").append(StringUtil.quoteString(p.getPart(1)));
                  } else if (p.getNumParts() >= 3) {
                     buf.append(StringUtil.quoteString(p.getPart(0))).append(",")
                        .append(StringUtil.quoteString(p.getPart(1))).append(",")
                        .append(StringUtil.quoteString(p.getPart(2)));
                  }
                  buf.append(", ").append(info.isCreateTimeVarchar
                     ? "cast(current_timestamp as varchar)" : "current_timestamp").append(")");

                  count += 1;
               } else {
                  if (logger.isDebug()) {
                     logger.debug("Ignoring tracking entry for bad target path " + path
                        + " in data source " + dsPath + " for resource " + resourcePath);
                  }
               }
            }
            String sql = buf.toString();

            // With no good target, the statement text ends after VALUES and would not be valid
            // SQL, so it is only sent when at least one tuple was added.
            if (count > 0) {
               if(logger.isDebug()) {
                  logger.debug("Updating tracking table with: "+sql);
               }
               try {
                  CacheSql.lockWrite(dsTrackingTable);
                  executeSqlTransaction(session, sql);
               } finally {
                  CacheSql.unlockWrite(dsTrackingTable);
               }
            } else {
               if(logger.isDebug()) {
                  logger.debug("Ignoring tracking update since all targets bad for "+resourcePath);
               }
            }
         }

         // Remove all resource tracking rows.
         static void clearTrackingTable(Session session, String dsTrackingTable, String resourcePath) {
            // Removes every tracking row of the resource on this node; the delete runs under the
            // tracking table's write lock.
            validateEventServer(resourcePath, null, "clearTrackingTable()", session);

            final String clusterId = DefaultCacheManager.getInstance().getClusterId();
            final String serverId = getServerId();

            StringBuilder buf = new StringBuilder();
            buf.append("DELETE FROM ").append(toTableString(dsTrackingTable));
            buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
            buf.append(" AND (resourceid = ").append(StringUtil.quoteString(resourcePath));
            buf.append(")");

            String sql = buf.toString();
            if (logger.isDebug()) {
               logger.debug("Deleting from tracking table clear with: " + sql);
            }

            try {
               CacheSql.lockWrite(dsTrackingTable);
               executeSqlTransaction(session, sql);
            } finally {
               CacheSql.unlockWrite(dsTrackingTable);
            }
         }
      }

      /** @return unique identifier for this server. */
      static String getServerId() {
         // Read from configuration on each call. All node filters and inserts in this class tag
         // rows with this value.
         return NewConfig.getString("/server/config/info/serverId");
      }

      /**
       * True only on a node that is not the event server, and only when the resource exists and is
       * incrementally cached. Readers then drop the node filter so they see rows written by other
       * servers. The lookup uses the transaction's repository connection.
       */
      static boolean ignoreServerId(String resourcePath, TransactionContext tcontext) {
         if (DefaultCacheManager.getInstance().isEventServer()) {
            return false;
         }

         final RepositoryConnection roConn = tcontext.getRepositoryConnection();
         final Metadata m = roConn.getResource(new Path(resourcePath), (short) 2);
         return m != null && CacheApi.isCacheIncremental(m);
      }

       /**
        * Assigns the cluster id to this server's status and tracking rows that have none.
        */
      static void updateIdCreateCluster(Session session, String statusTable, String trackingTable, String clusterId) {
         // The write lock is taken before the id check and released in finally, including on the
         // early return when there is no cluster id.
         try {
            CacheSql.lockWrite(statusTable);
            if (clusterId == null || clusterId.length() == 0) {
               return;
            }
            String serverId = getServerId();
            StringBuilder buf = new StringBuilder();
            buf.append("UPDATE ").append(toTableString(statusTable));
            buf.append(" SET clusterId = ").append(valueString(clusterId));
            buf.append(" WHERE serverid = ").append(StringUtil.quoteString(serverId));
            buf.append(" AND clusterid IS NULL");

            String sql = buf.toString();
            executeSqlTransaction(session, sql);

            // The same UPDATE is reused for the tracking table by replacing the first occurrence
            // of the status table name. The tracking table is therefore updated while holding the
            // status table's lock, not its own.
            sql = StringUtil.replaceFirst(sql, toTableString(statusTable), toTableString(trackingTable), true, true);
            executeSqlTransaction(session, sql);
         } finally {
            CacheSql.unlockWrite(statusTable);
         }
      }

      static void renameResource(
         Session session, String dsStatusTable, String dsTrackingTable, String oldName, String newName)
      {
         // Renames the resource in the status and tracking rows of this node. Each table is
         // updated in its own transaction under its own lock, so a failure in the second leaves
         // the status table already renamed.
         validateEventServer(oldName, null, "renameResource()", session);

         StringBuilder buf = new StringBuilder();
         final String clusterId = DefaultCacheManager.getInstance().getClusterId();
         final String serverId = getServerId();
         buf.append("UPDATE ").append(toTableString(dsStatusTable));
         buf.append(" SET resourceid = ").append(StringUtil.quoteString(newName));
         buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
         buf.append(" AND (resourceid = ").append(StringUtil.quoteString(oldName));
         buf.append(")");

         String sql = buf.toString();
         if (logger.isDebug())
            logger.debug("Updating status table rename with: " + sql);
         try {
            CacheSql.lockWrite(dsStatusTable);
            executeSqlTransaction(session, sql);
         } finally {
            CacheSql.unlockWrite(dsStatusTable);
         }

         buf.setLength(0);
         buf.append("UPDATE ").append(toTableString(dsTrackingTable));
         buf.append(" SET resourceid = ").append(StringUtil.quoteString(newName));
         buf.append(" WHERE ").append(filterClusterOrServer(clusterId, serverId));
         buf.append(" AND (resourceid = ").append(StringUtil.quoteString(oldName));
         buf.append(")");

         sql = buf.toString();
         if (logger.isDebug()) {
            logger.debug("Updating tracking table rename with: " + sql);
         }
         try {
            CacheSql.lockWrite(dsTrackingTable);
            executeSqlTransaction(session, sql);
         } finally {
            CacheSql.unlockWrite(dsTrackingTable);
         }
      }

      static void clearIdJoinCluster(Session session, String statusTable, String trackingTable) {
         // On joining a cluster, this server's rows stored without a cluster id are deleted from
         // both tables. A missing or empty cluster id is only logged, after the lock was taken,
         // and finally releases it.
         try {
            CacheSql.lockWrite(statusTable);
            final String clusterId = DefaultCacheManager.getInstance().getClusterId();
            final String serverId = getServerId();
            if (clusterId == null || clusterId.length() == 0) {
               logger.info("Cluster Id is invalid when handling join cluster event.");
               return;
            }
            StringBuilder buf = new StringBuilder();
            buf.append("DELETE FROM ").append(toTableString(statusTable));
            buf.append(" WHERE serverid = ").append(StringUtil.quoteString(serverId));
            buf.append(" AND clusterid IS NULL");

            String sql = buf.toString();
            executeSqlTransaction(session, sql);

            // Same delete on the tracking table.
            sql = StringUtil.replaceFirst(sql, toTableString(statusTable), toTableString(trackingTable), true, true);
            // The delete text is reused for the tracking table by swapping the first occurrence of
            // the status table name; it runs under the status table's lock.
            executeSqlTransaction(session, sql);
         } finally {
            CacheSql.unlockWrite(statusTable);
         }
      }

      /**
       * Deletes all rows of the given cluster from a cache metadata table.
       */
      static void deleteClusterEntries(
         Session session, String cacheMetadataTable, String clusterId)
      {
         // Matches on cluster id only, so the rows of every server in that cluster are deleted.
         StringBuilder buf = new StringBuilder();
         buf.append("DELETE FROM ").append(toTableString(cacheMetadataTable))
            .append(" WHERE clusterid = ").append(StringUtil.quoteString(clusterId));
         String sql = buf.toString();
         try {
            CacheSql.lockWrite(cacheMetadataTable);
            executeSqlTransaction(session, sql);
         } finally {
            CacheSql.unlockWrite(cacheMetadataTable);
         }
      }

       /**
        * Creates the status or tracking table of a data source.
        *
        * @return an informational message, an error message, or null for other table types
        */
       private static WMessage createStatusOrTrackingTable(TransactionContext tcontext, Resource datasource, Path tablePath, CacheApi.CacheTableType cacheTableType, ExceptionContainer exceptionContainer)
       {
           // Both table types are created through CacheApi.createDSTable, each with its fixed type
           // name. Success returns an informational message. Failure records the exception in the
           // container and returns the message from
           // generateWMessageForExceptionDuringCreateCacheTable, so the caller can go on with
           // other tables.
           StringBuilder message = new StringBuilder(100);
           try
           {
               String cacheTableTypeName;
               switch (cacheTableType)
               {
                   case STATUS:
                       cacheTableTypeName = "status";
                       CacheApi.createDSTable(tcontext
                              , datasource.getPath().toString()
                              , tablePath.toString(), "status", false, false);
                       break;
                   case TRACKING:
                       cacheTableTypeName = "tracking";
                       CacheApi.createDSTable(tcontext
                              , datasource.getPath().toString()
                              , tablePath.toString(), "tracking", false, false);
                       break;
                   default:
                       return null;
               }
               message.setLength(0);
               message.append("Created ").append(cacheTableTypeName)
                      .append(" table : '")
                      .append(tablePath.toString())
                      .append("' for data source : '").append(datasource.getPath())
                      .append("'");
               return new WMessage(3, 300, -1, message.toString());
           }
           catch (Exception e)
           {
               exceptionContainer.add(e);
               return generateWMessageForExceptionDuringCreateCacheTable(e, datasource, cacheTableType);
           }
       }
   }

   /**
    * SQL against cached data: reading a resource's rows from its source (SourceSql), and creating,
    * clearing and dropping target tables (TargetSql).
    */
   public static class CacheDataSql {
      public static class SourceSql {
         public static class PartitionBuilder {
            /**
             * Splits a query into numberOfPartitions range queries on keyColumn, using the split
             * points in order. Each range includes its lower point and excludes its upper one, so
             * adjacent ranges neither overlap nor leave a gap. Example: points 10 and 20 with
             * three partitions give key < 10, key >= 10 AND key < 20, and key >= 20.
             */
            public static String[] buildPartitions(String sql, Column keyColumn, Object[] partitionPoints, int numberOfPartitions) {
               String[] result = new String[numberOfPartitions];

               // The type of the first point decides quoting for every point: String points are
               // wrapped in single quotes, other values are written with toString. partitionPoints
               // must therefore have at least one element.
               String qm = "";
               if(partitionPoints[0] instanceof String)
                  qm = "\'";

               String coreSql = "SELECT * FROM (" +  sql + ") AS CachedResource";
               String keyColumnName = ParserUtil.convert(keyColumn.getName());
               String lowerBoundPredicatePrefix = keyColumnName + " >= ";
               String upperBoundPredicatePrefix = keyColumnName + " < ";

               // Partition i uses point i-1 as its lower bound and point i as its upper bound. The
               // first partition has no lower bound and the last has no upper bound.
               for(int i = 0; i < numberOfPartitions; i++) {
                  String lowerBoundPredicate = i == 0 ? null : lowerBoundPredicatePrefix + qm +  partitionPoints[i - 1] + qm;
                  String upperBoundPredicate = i == numberOfPartitions - 1 ? null : upperBoundPredicatePrefix + qm + partitionPoints[i] + qm;

                  String predicate = null;
                  if(lowerBoundPredicate == null)
                     predicate = upperBoundPredicate;
                  else if(upperBoundPredicate == null)
                     predicate = lowerBoundPredicate;
                  else predicate = lowerBoundPredicate + " AND " + upperBoundPredicate;

                  result[i] = coreSql + " WHERE " + predicate;
               }
               return result;
            }
         }
         /* Queries all columns of the resource from its source. */
         public static SqlRequest queryTableData(TransactionContext tcontext,
                                                 Table resource,
                                                 Set<String> options,
                                                 boolean deferInitialization,
                                                 boolean execute) {

            // Builds SELECT {option ...} listing every column of the resource, from the SQL of a
            // SQL-defined table or from the table path. For every resource subtype but one,
            // DISABLE_DATA_CACHE is added to the options; the set passed in is modified in place,
            // or created when null.
            validateEventServer(resource.getPath().toString(), tcontext, "configureTracking()", null);

            RecordDataType sourceDt = resource.getTableDataType();

            StringBuilder buf = new StringBuilder();
            buf.append("SELECT ");

            // Creating a new set when options is null means the option block below is always
            // written for those subtypes.
            if(resource.getSubType() != -121) {
               if(options == null)
                  options = new HashSet<String>();
               options.add("DISABLE_DATA_CACHE");
            }

            if(options != null) {
               buf.append("{option ").append(printOptions(options)).append("} ");
            }

            for(int i = 0; i < sourceDt.getNumElements(); i++) {
               String name = sourceDt.getElementName(i);
               if(i != 0)
                  buf.append(",");
               buf.append(ParserUtil.convert(name));
            }
            // The SQL of a SQL-defined table is pretty-printed and wrapped as the derived table T;
            // a parse error becomes a CacheException. A null SQL text is treated as empty.
            if (resource instanceof SQLTable) {
               buf.append(" FROM (");
               String s = ((SQLTable)resource).getSQL();
               if (s == null) s = "";
               try {
                  s = ParserImpl.prettyPrintQuery(s);
               } catch (final ParserException e) {
                  throw new CacheException(e);
               }
               buf.append(s);
               buf.append("\n) T");
            } else {
               buf.append(" FROM ");
               buf.append(resource.getPath().toSqlString());
               buf.append(" T");
            }
            String sql = buf.toString();

            if(logger.isDebug())
               logger.debug("Querying table data with: "+sql);

            // With execute false, the caller receives the request unexecuted and must call execute
            // itself.
            SqlRequest req = RequestManager.Provider.getInstance().createSqlRequest(null, tcontext, sql, deferInitialization);

            if(execute)
               req.execute();

            return req;
         }

         /* Executes the snapshot's prepared statement with its stored values. */
         static SqlRequest queryTableDataIncremental(
            TransactionContext tcontext, Table resource, Pair<QEPreparedStatement, Map<Integer, Long>> snapshot)
         {
            // Binds each stored value, in the map's iteration order, as an integer value with
            // setLong to the parameters of the snapshot's prepared statement, then executes the
            // statement and returns the request.
            validateEventServer(resource.getPath().toString(), tcontext, "configureTracking()", null);

            assert snapshot.getLeft() != null: "snapshot prepared statement is null";
            assert snapshot.getRight() != null: "snapshot values is null";

            // The array has one slot per stored value, so the prepared statement is expected to
            // have exactly that many parameters in the same order.
            final Value[] values = new Value[snapshot.getRight().size()];
            int i = 0;
            for (long scn : snapshot.getRight().values()) {
               values[i] = ValueFactory.createDefaultValue(DataTypeFactory.DATA_TYPE_INTEGER);
               values[i++].setLong(scn);
            }

            SqlRequest req = RequestManager.Provider.getInstance()
               .createPreparedSqlRequest(tcontext, snapshot.getLeft(), values);

            req.execute();

            return req;
         }

         /**
          * Joins the options with ", ". next is called before hasNext, so the set must hold at
          * least one element.
          */
         private static String printOptions(Set<String> options) {
            StringBuilder result = new StringBuilder();
            Iterator<String> it = options.iterator();
            while(true) {
               result.append(it.next());
               if(!it.hasNext())
                  break;
               result.append(", ");
            }
            return result.toString();
         }

      }
      /**
       * SQL on the target tables that hold cached rows, plus their creation, drop and bucket
       * truncation.
       */
      public static class TargetSql {

         // Check for and remove old cache data.
         static int clearCacheDataByKey(Session session, String dataTable, int cacheKey) {
            // Deletes every row of one cache key in a single statement and returns the number of
            // rows deleted. No table lock is taken here.
            StringBuilder buf = new StringBuilder();
            buf.append("DELETE FROM ").append(toTableString(dataTable))
               .append(" WHERE (cachekey = ").append(cacheKey).append(")");
            String sql = buf.toString();

            if (logger.isDebug())
               logger.debug("Removing any previous data under cache key " + cacheKey + " with: " + sql);

            return executeSqlTransaction(session, sql);
         }

         static void clearOldCacheData(Session session, Map<String, String> targetMap, List<Integer> cacheKeys) {
            assert(cacheKeys != null && cacheKeys.size() > 0);

            // Deletes the rows of the given keys from every target table in batches. The
            // transaction is only used to check that each table still exists, and is rolled back
            // at the end. A target whose path cannot be parsed is skipped. Example: 250 keys give
            // batches of 101, 100 and 49, because a batch is sent after the key at index 100, then
            // after 200, and the rest goes last.
            TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            final RepositoryConnection repoConn = tcontext.getRepositoryConnection();

            try {
               for (String targetTable : targetMap.values()) {

                  StringBuilder sql = new StringBuilder("DELETE FROM ")
                     .append(toTableString(targetTable))
                     .append(" WHERE cachekey IN(");
                  final StringBuilder inClause = new StringBuilder();

                  Path p = null;
                  try {
                     p = new Path(targetTable);
                  } catch (final Exception ex) {
                     // table is skipped below
                  }

                  // The key is appended before the test, so the flush at index 100 includes that
                  // key; this is why the first batch has 101 keys and later ones 100.
                  for (int i = 0; i < cacheKeys.size(); i++) {
                     inClause.append(cacheKeys.get(i)).append(',');
                     if (i > 0 && (i % 100) == 0) {
                        inClause.deleteCharAt(inClause.length() - 1);
                        inClause.append(')');
                        // Only delete if the target table still exists.
                        if (p != null && repoConn.getResource(p, (short) 2, 64) != null) {
                           try {
                              CacheSql.lockWrite(targetTable);
                              executeSqlTransaction(session, inClause.insert(0, sql).toString());
                           } finally {
                              CacheSql.unlockWrite(targetTable);
                           }

                           if (logger.isDebug()) {
                              logger.debug("Deleting old data from data table with: " + inClause.toString());
                           }
                        }
                        inClause.setLength(0);
                     }
                  }
                  if (inClause.length() > 0) {
                     inClause.deleteCharAt(inClause.length() - 1);
                     inClause.append(')');
                     // Only delete if the target table still exists.
                     if (p != null && repoConn.getResource(p, (short) 2, 64) != null) {
                        try {
                           CacheSql.lockWrite(targetTable);
                           executeSqlTransaction(session, inClause.insert(0, sql).toString());
                        } finally {
                           CacheSql.unlockWrite(targetTable);
                        }

                        if (logger.isDebug()) {
                           logger.debug("Deleting old data from data table with: " + inClause.toString());
                        }
                     }
                  }
               }
            } finally {
               if (tcontext != null) {
                  tcontext.rollback();
               }
            }
         }

         // Check for and remove orphaned cache data.
         static void clearOrphanCacheData(
            Session session, RepositoryConnection repoConn,
            Map<String, String> targetMap, String statusTable, String resourcePath)
         {
            // For each target table, finds cache keys present there but absent from every status
            // row of this resource, and deletes their data in batches. The subquery does not
            // filter by node, so a key referenced by any server's row is kept.
            validateEventServer(resourcePath, null, "clearOrphanCacheData()", session);

            for (String targetTable : targetMap.values()) {
               StringBuilder buf = new StringBuilder();

               buf.append("SELECT DISTINCT ").append("cachekey").append(" FROM ")
                  .append(toTableString(targetTable))
                  .append(" WHERE cachekey NOT IN ")
                  .append("(SELECT cachekey FROM ")
                  .append(toTableString(statusTable))
                  .append(" WHERE resourceid = ").append(StringUtil.quoteString(resourcePath))
                  .append(")");

               String sql = buf.toString();
               if (logger.isDebug())
                  logger.debug("Deleting from data table with: " + sql);

               Path p = null;
               try {
                  p = new Path(targetTable);
               } catch (final Exception ex) {
                  return;
               }
               // Only clean up if the target table still exists.
               if (p != null && repoConn.getResource(p, (short) 2, 64) != null) {
                  TransactionContext tcontext = null;
                  SqlRequest req = null;
                  TableCursor tc = null;
                  List<Integer> orphanedKeysInTargetTable = new ArrayList<Integer>();
                  try {
                     // The read lock on the status table is held only while reading the orphan
                     // keys and is released before the deletes start.
                     CacheSql.lockRead(statusTable);
                     tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
                     final RequestManager reqManager = RequestManager.Provider.getInstance();
                     req = reqManager.createSqlRequest(tcontext, buf.toString());
                     req.execute();

                     tc = req.getResultCursor();
                     Value[] values = tc.createValueArray();

                     while (tc.next(values))
                     {
                        orphanedKeysInTargetTable.add(values[0].getInteger());
                     }
                     tc.close();
                     req.close(Request.REQUEST_STATUS_SUCCESS);
                     tcontext.commit();
                  } finally {
                     closeResourcesOnError(req, tcontext, tc);
                     CacheSql.unlockRead(statusTable);
                  }

                  if (orphanedKeysInTargetTable.isEmpty()) {
                     continue;
                  }

                  // Progress is logged only for lists longer than one batch.
                  if (orphanedKeysInTargetTable.size() > MAX_PARAMS_IN_IN_CLAUSE && logger.isInfo()) {
                     logger.info("Deleting data for " + orphanedKeysInTargetTable.size()
                        + " orphaned cache keys from " + targetTable);
                  }

                  int numKeys = 0;
                  // numKeys advances across iterations of this loop, so each pass sends the next
                  // slice. Example: 2300 keys give batches of 1000, 1000 and 300, each under the
                  // target table's write lock.
                  while (numKeys < orphanedKeysInTargetTable.size()) {
                     try {
                        CacheSql.lockWrite(targetTable);
                        final StringBuilder sb = new StringBuilder("DELETE FROM ")
                           .append(toTableString(targetTable))
                           .append(" WHERE ")
                           .append("cachekey")
                           .append(" IN (");
                        for (int currentBatchSize = 0;
                             currentBatchSize < MAX_PARAMS_IN_IN_CLAUSE
                             && numKeys < orphanedKeysInTargetTable.size(); numKeys++, currentBatchSize++) {
                           sb.append(orphanedKeysInTargetTable.get(numKeys)).append(',');
                        }
                        // Replaces the trailing comma with the closing parenthesis. Each pass
                        // appends at least one key, so that comma is always there.
                        sb.setCharAt(sb.length() - 1, ')');
                        executeSqlTransaction(session, sb.toString());

                        if (orphanedKeysInTargetTable.size() > MAX_PARAMS_IN_IN_CLAUSE && logger.isInfo()) {
                           logger.info("Deleted data for " + numKeys + " orphaned cache keys from " + targetTable);
                        }
                     } finally {
                        CacheSql.unlockWrite(targetTable);
                     }
                  }
               } else {
                  continue;
               }
            }
         }

         static void dropTable(TransactionContext tcontext, String storageSource, String targetTable) {
            // Runs native DDL on the storage source: a USE SOURCE line, then DROP TABLE with the
            // table name wrapped in double quotes.
            StringBuilder ddl = new StringBuilder();
            ddl.append("USE SOURCE ").append(storageSource).append(";\n");
            ddl.append("DROP TABLE ").append('"').append(toTableString(targetTable)).append('"').append(";\n");

            if (logger.isDebug())
               logger.debug("Dropping table with: " + ddl.toString());

            DDLBlock ddlBlock = DDLEngine.generateNativeDDL(tcontext, ddl.toString());
            DDLEngine.executeNativeDDL(tcontext, ddlBlock);
         }

         private static void truncateOTPSBucket(Session session, String fullBucketPath) {
            // A delete with the try_truncate option empties the whole bucket table; it runs in its
            // own transaction and takes no table lock.
            executeSqlTransaction(session,
                "DELETE {option try_truncate} FROM " + toTableString(fullBucketPath));
         }

         public static void truncateOTPSBuckets(Session session, List<Integer> cacheKeys, CacheMetaInfo info) {
            assert (info.isInOTPSMode()): "This method is only to support OTPS resources";

            // Failures are isolated per bucket: one that cannot be truncated is logged, and the
            // remaining buckets are still processed.
            final List<String> bucketList = CacheMetadata.StatusSql.findBucketsByKey(session, cacheKeys, info);
            for (String bucket : bucketList) {
               try {
                  TargetSql.truncateOTPSBucket(session, bucket);
               } catch (final Exception ex) {
                  logger.log("Could not truncate " + bucket);
               }
            }
         }

          private static WMessage createTargetTables(TransactionContext tcontext, Resource item, Map<String, String> storageTargets, ExceptionContainer exceptionContainer)
          {
              // OTPS resources get multi-tables, either generated from the bucket info in
              // auto-generate mode or created with one call per storage target. Other resources
              // create all targets in one call. Items with type code 2 take their columns from the
              // table data type, all others from the procedure data type. Errors are recorded in
              // the container and returned as a message.
              StringBuilder message = new StringBuilder(100);
              if(CacheApi.isInOTPSMode(item))
              {
                  ResourceCacheConfigInfo cacheConfigInfo = CacheApi.getResourceCacheConfigInfo(tcontext.getRepositoryConnection(), item.getPath(), item.getType());
                  ResourceCacheConfigInfo.BucketInfo bucketInfo = cacheConfigInfo.getBucketInfo();

                  String storageDataSourcePath = CacheApi.getStorageSource(item);

                  try
                  {
                      RecordDataType dt;
                      if(item.getType() == 2)
                          dt = ((Table) item).getTableDataType();
                      else
                          dt = ((Procedure)item).getProcDataType();

                      List<String> tables = new ArrayList<String>(storageTargets.size());
                      // In auto-generate mode the storage targets map is not used; the tables come
                      // from the bucket info.
                      if (CacheConstants.BucketMode.AUTO_GEN == CacheApi.getBucketMode(item))
                      {
                          tables.addAll(CacheApi.createTargetTablesOTPSAutoGen(tcontext, storageDataSourcePath,
                                  bucketInfo, dt, item.getPath(), false, false));
                      }
                      else
                      {
                          for (String storageTarget : storageTargets.values())
                          {
                              // Each target is passed alone as a one-entry map under the key
                              // "result".
                              Map<String, String> storageTargetsTemp = new HashMap<String, String>(1);
                              storageTargetsTemp.put("result", storageTarget);

                              tables.addAll(CacheApi.createTargetTables(tcontext, storageDataSourcePath, storageTargetsTemp, dt, null, "DATA_SOURCE_OTPS", item.getPath(), bucketInfo, false, false));
                          }
                      }
                      message.setLength(0);
                      message.append("Created cache")
                              .append(" target multi-table(s) : {");
                      for (int i = 0; i < tables.size(); i++)
                      {
                          message.append(tables.get(i));
                          if (i != tables.size() - 1)
                              message.append(", ");
                      }
                      message.append("} for resource : '").append(item.getPath()).append("'.");
                      return new WMessage(3, 300, -1, message.toString());
                  }
                  catch (Exception e)
                  {
                      exceptionContainer.add(e);
                      return generateWMessageForExceptionDuringCreateCacheTable(e, item, CacheApi.CacheTableType.TARGET);
                  }
              }
              else
              {
                  String storageDataSourcePath = CacheApi.getStorageSource(item);
                  try
                  {
                      RecordDataType dt;
                      if(item.getType() == 2)
                          dt = ((Table) item).getTableDataType();
                      else
                          dt = ((Procedure)item).getProcDataType();

                      // Unlike the OTPS path, all storage targets are passed in one map and no
                      // bucket info is given.
                      List<String> tables = CacheApi.createTargetTables(tcontext, storageDataSourcePath, storageTargets, dt, null, "DATA_SOURCE", item.getPath(), null, false, false);
                      message.setLength(0);
                      message.append("Created cache").append(" target table(s) : {");
                      for (int i = 0; i < tables.size(); i++)
                      {
                          message.append(tables.get(i));
                          if (i != tables.size() - 1)
                              message.append(", ");
                      }
                      message.append("} for resource : '").append(item.getPath()).append("'.");
                      return new WMessage(3, 300, -1, message.toString());
                  }
                  catch (Exception e)
                  {
                      exceptionContainer.add(e);
                      return generateWMessageForExceptionDuringCreateCacheTable(e, item, CacheApi.CacheTableType.TARGET);
                  }
              }
          }
      }
   }

   // Serialize the SQL statements on the same table by acquiring a lock
   private static final Map<String, ReadWriteLock> changeLockMap = new HashMap<String, ReadWriteLock>();
   /**
    * Returns the read-write lock for a table and creates it on first use, keyed by the table's SQL
    * form. Creation happens inside the synchronized block, so two threads never get different
    * locks for one name.
    */
   protected static ReadWriteLock getLock(String table) {
      final String name = toTableString(table);
      ReadWriteLock lock = null;
      synchronized (changeLockMap) {
         lock = changeLockMap.get(name);
         if (lock == null) {
            lock = new ReentrantReadWriteLock();
            changeLockMap.put(name, lock);
         }
      }
      return lock;
   }

   /**
    * Caches the per-table decision so the repository is consulted only on the first lookup. A
    * table that does not exist returns false without being cached, so it is checked again next
    * time.
    */
   private static Map<String, Boolean> isLockNeededMap = new ConcurrentHashMap<String, Boolean>();
   // Locking is only needed for tables of file cache, Teradata and Netezza data sources.
   private static boolean isLockNeeded(String table) {
      if (table == null) {
         return false;
      }

      // Two threads can both miss here and both compute the answer; both store the same decision
      // for the table.
      Boolean ret = isLockNeededMap.get(table);
      if (ret == null) {

         RepositoryConnection repoConn = null;
         try {
            final RepositoryManager mgr = RepositoryManager.Provider.getInstance();
            repoConn = mgr.getReadOnlyConnection();

            final Table target = (Table)repoConn.getResource(new Path(table), (short) 2);
            if (target == null) {
               logger.warn("table "+table+" does not exist!");
               return false;
            }

            final DataSourceManager dsm = DataSourceManager.Provider.getInstance();
            final DataSource ds = dsm.getDataSource(target.getDatasourceId(), repoConn);
            // The decision rests on the data source's class name and adapter name. Once cached, it
            // stays the same for the life of the process.
            ret = ds.getClass().getName().indexOf("FileCache") > 0 || // if FileCache or Teradata or Netezza
                  ds.getAdapterName().contains("Teradata") || ds.getAdapterName().contains("Netezza");
         } catch (final DataSourceException e) {
            throw new CacheException(e);
         } finally {
            if (repoConn != null) {
               repoConn.close(false);
            }
         }
         isLockNeededMap.put(table, ret);
      }

      return ret;
   }

   /**
    * Takes the lock only for tables that need it; for others this returns at once, so readers and
    * writers of those tables are not serialized in this process.
    */
   protected static void lockRead(String table) {
      if (isLockNeeded(table))
         getLock(table).readLock().lock();
   }

   protected static void lockWrite(String table) {
      if (isLockNeeded(table))
         getLock(table).writeLock().lock();
   }

   /**
    * isLockNeeded is evaluated again at unlock time. Because the answer is cached after the first
    * lookup of an existing table, the lock and unlock calls for that table take the same branch.
    */
   protected static void unlockRead(String table) {
      if (isLockNeeded(table))
         getLock(table).readLock().unlock();
   }

   protected static void unlockWrite(String table) {
      if (isLockNeeded(table))
         getLock(table).writeLock().unlock();
   }

   /**
    * Process-wide commit statistics for executeSqlTransaction, updated without locks.
    */
   private static final AtomicLong maxCommitTime = new AtomicLong(0L);
   private static final AtomicLong totalCommitTime= new AtomicLong(0L);
   private static final AtomicInteger txCount = new AtomicInteger(0);

   /**
    * Executes the SQL statement in its own transaction.
    *
    * @return the number of rows affected.
    */
   static int executeSqlTransaction(Session session, String sql) {
      // Runs one statement in a new explicit-commit transaction and returns the number of rows
      // affected. Any failure is logged to the task logger, the request is closed as failed, the
      // transaction is rolled back, and the error is rethrown as a CacheException. Callers
      // therefore never receive -1 from a failed statement.
      TransactionContext tcontext = null;
      QESqlRequest req = null;
      int numRowsAffected = -1;
      try {
         tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
         req = (QESqlRequest)(RequestManager.Provider.getInstance())
            .createSqlRequest(tcontext, sql);
         // Counted before execution, so failed statements also count toward the average commit
         // time logged below.
         txCount.getAndIncrement();
         req.execute();
         final long afterExecute = System.currentTimeMillis();
         numRowsAffected = req.getNumRowsAffected();
         req.close(Request.REQUEST_STATUS_SUCCESS);
         tcontext.commit();
         final long commitDuraction = System.currentTimeMillis() - afterExecute;
         totalCommitTime.addAndGet(commitDuraction);
         long oldMax;
         // Lock-free update of the maximum commit time. When this commit is not slower than the
         // recorded maximum, the method returns at once; otherwise compareAndSet retries until the
         // new maximum is stored. Example: maximum 400 and this commit 1200 make the maximum 1200.
         do {
            oldMax = maxCommitTime.get();
            if (commitDuraction <= oldMax) return numRowsAffected;
         } while (!maxCommitTime.compareAndSet(oldMax, commitDuraction));

         // Logs only when a new maximum was just stored and the maximum is above one second,
         // together with the average of all commits so far.
         if (maxCommitTime.get() > 1000L) {
            logger.info("Commit time(ms)=" + commitDuraction
               + " for " + sql + "\n" + "avg commit time(ms): "
               + (totalCommitTime.get() / txCount.get()));
         }
      } catch (Exception e ) {
         taskLogger.log(e);
         throw new CacheException(e);
      } finally {
         if (req != null && !req.isClosed()) {
            try {
               req.close(Request.REQUEST_STATUS_FAILED);
            } catch (Exception closeEx) {
               logger.debug(closeEx);
            }
         }
         if (tcontext != null && !tcontext.isFinished()) {
            try {
               tcontext.rollback();
            } catch (final Throwable t) {
               logger.log("Error rolling back cache transaction", t);
            }
         }
      }
      return numRowsAffected;
   }

   static Integer selectOneSqlTransaction(Session session, String sql, int defaultValue) {
      // Returns the first column of the first row as an integer, or defaultValue when there is no
      // row or the value is NULL. Extra rows are ignored. Errors are logged to the task logger and
      // rethrown as a CacheException after the request is closed and the transaction rolled back.
      Integer ret = null;
      TransactionContext tcontext = null;
      SqlRequest req = null;
      try {
         tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
         final RequestManager reqManager = RequestManager.Provider.getInstance();
         req = reqManager.createSqlRequest(tcontext, sql);

         req.execute();

         TableCursor tc = req.getResultCursor();
         Value[] values = tc.createValueArray();
         // Only one row is read; the cursor is closed right after, regardless of any remaining
         // rows.
         if (tc.next(values)) {
            if (!values[0].isNull()) {
               ret = values[0].getInteger();
            }
         }
         tc.close();
         req.close(Request.REQUEST_STATUS_SUCCESS);

         tcontext.commit();
      } catch (Exception e) {
         taskLogger.log(e);
         throw new CacheException(e);
      } finally {
         if (req != null && !req.isClosed()) {
            try {
               req.close(Request.REQUEST_STATUS_FAILED);
            } catch (Exception closeEx) {
               logger.debug(closeEx);
            }
         }
         if (tcontext != null && !tcontext.isFinished()) {
            try {
               tcontext.rollback();
            } catch (final Throwable t) {
               logger.log("Error rolling back cache transaction", t);
            }
         }
      }
      return ret == null ? defaultValue : ret;
   }

   /** Logs when an incrementally cached resource is handled on a server that is not the event server. */
   private static void validateEventServer(String resourcePath, TransactionContext tcontext, String prefix, Session session) {
      // Only logs and never throws for the check itself. It warns when an incrementally cached
      // resource is handled on a node other than the event server.
      if (tcontext != null) {
         if (CacheMetadata.ignoreServerId(resourcePath, tcontext)) {
            logger.log(prefix + " for incrementally cached " + resourcePath
               + " invoked on RequestServer: " + CacheMetadata.getServerId());
         }
      } else {
         // Without a transaction from the caller, one is opened on the session just for the
         // repository lookup in ignoreServerId, and committed in finally.
         try {
            tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
            if (CacheMetadata.ignoreServerId(resourcePath, tcontext)) {
               logger.log(prefix + " for incrementally cached " + resourcePath
                  + " invoked on RequestServer: " + CacheMetadata.getServerId());
            }
         } finally {
            if (tcontext != null && !tcontext.isFinished()) {
               tcontext.commit();
            }
         }
      }
   }

   /*
    * Utility methods.
    */

   private static String toTableString(String table) {
      // Parses a repository path and renders it in SQL form. It is used for every table name in
      // the SQL built here and as the key of the per-table locks.
      return new Path(table).toSqlString();
   }

   /**
    * Returns the NULL literal for null and a quoted string otherwise, for VALUES and SET lists.
    */
   private static String valueString(String v) {
      if (v == null) {
         return "NULL";
      }
      return StringUtil.quoteString(v);
   }

   /**
    * For WHERE clauses, where "= NULL" never matches in SQL: null gives "IS NULL", so the variant
    * without parameters is matched by "parameters IS NULL".
    */
   private static String equalString(String v) {
      if (v != null) {
         return "= "+StringUtil.quoteString(v);
      } else {
         return "IS NULL";
      }
   }

   /**
    * Adds filter to search for rows with given clusterId and if clusterId is null, serverId is used.
    *
    * @param clusterId - optional cluster id, otherwise only rows of one server.
    * @param serverId - unique instance of a server.
    * @return SQL to specify cluster or server.
    */
   private static String filterClusterOrServer(String clusterId, String serverId) {
      // Example: clusterId "c1" gives "(clusterid = 'c1')". A null cluster with serverId "s1"
      // gives "(clusterid IS NULL) AND (serverid = 's1')", where the opening parenthesis is closed
      // inside the else branch and the final append closes the second group.
      StringBuilder buf = new StringBuilder();
      buf.append("(clusterid ");
      if (clusterId != null) {
         buf.append("= ").append(StringUtil.quoteString(clusterId));
      } else {
         buf.append("IS NULL) AND (serverid ")
            .append(CacheSql.equalString(serverId));
      }
      buf.append(")");
      return buf.toString();
   }

   /**
    * Formats the time one minute (60000 ms) before now as "yyyy-MM-dd HH:mm:ss.SSS" in the default
    * time zone.
    */
   private static String getDeleteTime() {
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      long currentTimeMillis = System.currentTimeMillis();
      DefaultCacheManager.getInstance();
      return df.format(currentTimeMillis - 60000L);
   }

    /**
     * Closes the cursor if it is still open, then delegates to the two-argument form for the
     * request and the transaction.
     */
    public static void closeResourcesOnError(
      @Nullable Request req, @Nullable TransactionContext tcontext, @Nullable TableCursor tc)
    {
      if (tc != null && !tc.isClosed()) {
         tc.close();
      }
      closeResourcesOnError(req, tcontext);
    }

   public static void closeResourcesOnError(
      @Nullable Request req, @Nullable TransactionContext tcontext)
   {
      // Does nothing for a request already closed or a transaction already finished, so it can run
      // in finally after normal completion. Close and rollback errors are swallowed so they cannot
      // hide the first exception.
      if (req != null && !req.isClosed()) {
         try {
            req.close(Request.REQUEST_STATUS_FAILED);
         } catch (final Exception closeEx) {
            // ignore
         }
      }

      if (tcontext != null && !tcontext.isFinished()) {
         try {
            tcontext.rollback();
         } catch (final Throwable ex) {
            // ignore
         }
      }
   }

    /**
     * Creates the caching tables (status, tracking and target tables) of the given
     * resources during Archive Import.
     *
     * @return messages describing the created tables and the problems found
     */
    public static List<WMessage> createCachingTables(RepositoryConnection repoConn, List<Integer> cachedResourceIds) throws Exception
    {
        // Runs in one auto-rollback transaction, committed at the end and rolled back in finally
        // when commit was not reached. Items of type code 8, which the messages call data sources,
        // get their status and tracking tables. All other items get target tables after their
        // storage data source is found and connected. Each problem is reported as a message and
        // processing moves on to the next item.
        List<WMessage> messages = new ArrayList<WMessage>();
        if (cachedResourceIds == null)
            return messages;


        final DataSourceManager dataSourceManager = DataSourceManager.Provider.getInstance();
        // Connectivity results are cached in these two sets for the duration of the call, so each
        // data source is tested at most once, even when many resources share it.
        Set<Integer> safeConnectivityDsSet = new HashSet<Integer>(10);
        Set<Integer> failedConnectivityDsSet = new HashSet<Integer>(10);
        TransactionContext tcontext = TransactionManager.createTransaction(
                repoConn.getSession(), TransactionContext.TXN_MODE_AUTO_ROLLBACK, 0, repoConn, false);

        ExceptionContainer exceptionContainer = new ExceptionContainer("Exceptions encountered during creating cache tables during Archive Import");
        StringBuilder message = new StringBuilder(100);

        try {
            for (Integer itemId : cachedResourceIds) {
                boolean skipCreateTarget;
                Resource item = repoConn.getResource(itemId.intValue());

                if (!CacheApi.MetaData.ownsCacheTable(item)) {
                    StringBuilder sb = new StringBuilder(100);
                    sb.append("Encountered an incorrect resource=").append(item.getPath())
                            .append(", type=").append(item.getType())
                            .append(", which doesn't own a cache table.");
                    messages.add(new WMessage(2, 216, -1, sb.toString()));
                    continue;
                }
                // The item's own connection is tested for these items, and a failed connection
                // skips both tables with one message.
                if (item.getType() == 8) {
                    boolean failedDsConnection = false;
                    if (failedConnectivityDsSet.contains(item.getId()))
                        failedDsConnection = true;
                    else if (!safeConnectivityDsSet.contains(item.getId())) {
                        failedDsConnection =!dataSourceManager.isDatasourceConnected(item.getId(), repoConn);
                        if (failedDsConnection)
                            failedConnectivityDsSet.add(item.getId());
                        else
                            safeConnectivityDsSet.add(item.getId());
                    }
                    if (failedDsConnection) {
                        message.setLength(0);
                        message.append("Cannot create status/tracking table for data source : '")
                                .append(item.getPath())
                                .append("' as connection to datasource failed.");
                        messages.add(new WMessage(2, 216, -1, message.toString()));
                        continue;
                    } else
                        safeConnectivityDsSet.add(item.getId());
                    String statusTable = CacheApi.getDataSourceStatusTable(item);
                    Path statusTablePath = new Path(statusTable);
                    Resource statusTableResource = repoConn.getResource(statusTablePath, (short) 2);
                    String trackingTable = CacheApi.getDataSourceTrackingTable(item);
                    Path trackingTablePath = new Path(trackingTable);
                    Resource trackingTableResource = repoConn.getResource(trackingTablePath, (short) 2);
                    // A physical table is created only when the repository already holds its
                    // definition; a missing definition is skipped with no message.
                    if (statusTableResource != null)
                        messages.add(CacheMetadata.createStatusOrTrackingTable(tcontext, item, statusTablePath, CacheApi.CacheTableType.STATUS, exceptionContainer));
                    if (trackingTableResource != null)
                        messages.add(CacheMetadata.createStatusOrTrackingTable(tcontext, item, trackingTablePath, CacheApi.CacheTableType.TRACKING, exceptionContainer));
                }
                else
                {
                    skipCreateTarget=false;
                    // The targets are copied into a new map so the removals below do not touch the
                    // map returned by CacheApi.
                    Map<String, String> storageTargets = new HashMap<String, String>(CacheApi.getStorageTargets(item));
                    Set<Map.Entry<String, String>> entries = storageTargets.entrySet();
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {

                        Map.Entry<String, String> entry = iterator.next();
                        String targetTable = entry.getValue();
                        Path targetTablePath = new Path(targetTable);
                        String storageSource = CacheApi.getStorageSource(item);
                        if (storageSource == null)
                            continue;

                        Metadata storageDatasource=null;
                        try
                        {
                            storageDatasource = repoConn.getResource(new Path(storageSource), (short) 8);
                            if(storageDatasource==null)
                            {
                                skipCreateTarget=true;
                            }

                        }
                        catch (Exception e)
                        {
                            skipCreateTarget=true;
                        }

                        if(skipCreateTarget)
                        {
                            message.setLength(0);
                            message.append("Cannot create target table for resource : '")
                                    .append(item.getPath())
                                    .append("' as the target data source : '")
                                    .append(storageSource)
                                    .append("' could not be found.");
                            messages.add(new WMessage(2, 216, -1, message.toString()));
                            skipCreateTarget=true;
                            break;
                        }
                        Resource targetTableResource = repoConn.getResource(targetTablePath, (short) 2);
                        // Targets without a repository definition are removed from the copy, so
                        // only defined tables are passed to createTargetTables.
                        if (targetTableResource == null)
                        {
                            iterator.remove();
                        }
                        else
                        {
                            if (failedConnectivityDsSet.contains(storageDatasource.getId()))
                                skipCreateTarget = true;
                            else if (!safeConnectivityDsSet.contains(storageDatasource.getId()))
                            {
                                skipCreateTarget = !dataSourceManager.isDatasourceConnected(storageDatasource.getId(), repoConn);
                                if (skipCreateTarget)
                                    failedConnectivityDsSet.add(storageDatasource.getId());
                                else
                                    safeConnectivityDsSet.add(storageDatasource.getId());
                            }
                        }
                        // Skip the target tables when the storage data source cannot be connected.
                        if (skipCreateTarget)
                        {
                            message.setLength(0);
                            message.append("Cannot create target table for resource : '")
                                    .append(item.getPath())
                                    .append("' as connection to datasource failed.");
                            messages.add(new WMessage(2, 216, -1, message.toString()));
                            break;
                        }
                    }
                    // Target tables are created only when no check failed and at least one defined
                    // target remains.
                    if (!skipCreateTarget && !storageTargets.isEmpty())
                    {
                        messages.add(CacheDataSql.TargetSql.createTargetTables(tcontext, item, storageTargets, exceptionContainer));
                    }
                }
            }
            // Collected exceptions are logged only at debug level; the messages list is what
            // reports them to the caller.
            if (logger.isDebug() && exceptionContainer.count() > 0)
                logger.log("Problems encountered while creating caching tables, not all tables might be created." + exceptionContainer);
            tcontext.commit();
        } finally {
            if(!tcontext.isFinished())
                tcontext.rollback();
        }
        return messages;
    }

    private static WMessage generateWMessageForExceptionDuringCreateCacheTable(Exception e, Resource item, CacheApi.CacheTableType cacheTableType)
    {
        // Builds the message for a failed table creation. When the SQL state and vendor code mean
        // the table already exists, the message says so. Otherwise it reads "Cannot create",
        // followed by the table names and the exception text. Both messages use the same level and
        // code arguments. A table type other than the three handled yields null.
        StringBuilder message = new StringBuilder(100);
        StringBuilder cacheTableName = new StringBuilder(50);
        String cacheTableTypeName;
        switch (cacheTableType)
        {
            case STATUS:
                cacheTableTypeName = "Status table";
                cacheTableName.append(" '").append(CacheApi.getDataSourceStatusTable(item)).append("'");
                break;
            case TRACKING:
                cacheTableTypeName = "Tracking table";
                cacheTableName.append(" '").append(CacheApi.getDataSourceTrackingTable(item)).append("'");
                break;
            case TARGET:
                cacheTableTypeName = "Cache target table(s)";
                Map<String, String> storageTargets = CacheApi.getStorageTargets(item);
                if (storageTargets != null)
                {
                    int i = 0;
                    final Set<Map.Entry<String, String>> storageTargetsSet = storageTargets.entrySet();
                    for (final Map.Entry<String, String> entry : storageTargetsSet) {
                        final String table = entry.getValue();
                        cacheTableName.append(" '").append(table).append("'");
                        if (i++ < storageTargets.size() - 1)
                            cacheTableName.append(",");
                    }
                }
                break;
            default:
                return null;
        }
        String sqlState = "-1";
        int errorCode = -1;
        // The SQL state is inspected only when the cause is an IafException that contains a
        // SQLException. Otherwise the state stays "-1" and the code -1, which match no entry, so
        // the "Cannot create" text is used.
        if (e.getCause() instanceof IafException)
        {
            SQLException sqlException = StackTraceUtil.findSQLException(e);
            if (sqlException != null)
            {
                sqlState = sqlException.getSQLState();
                errorCode = sqlException.getErrorCode();
            }
        }

        // Checked before the lowercase conversion below, so this message starts with the
        // capitalized type name.
        if (SQLStateAndErrorCodes.isTableExistError(sqlState, errorCode))
        {
            message.setLength(0);
            message.append(cacheTableTypeName)
                    .append(cacheTableName)
                    .append(" for resource : '")
                    .append(item.getPath())
                    .append("' already exists in the database.");

            return new WMessage(2, 216, -1, message.toString());
        }

        // For target tables the wording depends on the storage mode; for status and tracking
        // tables the capitalized name is lowercased for use inside the sentence.
        if (cacheTableType == CacheApi.CacheTableType.TARGET)
        {
            if (CacheApi.isInOTPSMode(item))
                cacheTableTypeName = "target multi-table(s)";
            else
                cacheTableTypeName = "target table(s)";
        }
        else
            cacheTableTypeName = cacheTableTypeName.toLowerCase();

        message.setLength(0);
        message.append("Cannot create ")
                .append(cacheTableTypeName)
                .append(cacheTableName)
                .append(" for resource : '")
                .append(item.getPath())
                .append("'.  Detail Message: ")
                .append(e.getMessage());
        // Newlines in the exception text are replaced with spaces, so the message stays on one
        // line.
        return new WMessage(2, 216, -1, message.toString().replaceAll("\n", " "));
    }

    /**
     * Lookup table for recognizing a duplicate-table failure across databases by SQL state and,
     * where needed, vendor error code. It is filled once in the static block and only read
     * afterwards.
     */
    private static final class SQLStateAndErrorCodes
    {
        static final Map<String, Set<Integer>> tableExistsSqlStateErrorCodeMap = new HashMap<String, Set<Integer>>();

        static
        {
            // SQL states that mean "table already exists"; a null set matches any error code.
            tableExistsSqlStateErrorCodeMap.put("42000", null);
            tableExistsSqlStateErrorCodeMap.put("S0001", null);
            tableExistsSqlStateErrorCodeMap.put("42S01", null);
            tableExistsSqlStateErrorCodeMap.put("42P07", null);
            tableExistsSqlStateErrorCodeMap.put("52010", null);
            tableExistsSqlStateErrorCodeMap.put("42710", null);
            // Netezza
            Set<Integer> errorCodeForNetezza = new HashSet<Integer>(1);
            errorCodeForNetezza.add(1100);
            tableExistsSqlStateErrorCodeMap.put("HY000", errorCodeForNetezza);

            Set<Integer> errorCodeForZZZZZ = new HashSet<Integer>(1);
            errorCodeForZZZZZ.add(2714);
            tableExistsSqlStateErrorCodeMap.put("ZZZZZ", errorCodeForZZZZZ);

        }

        /*
         * Checks to see if sqlState/error code combination is for table already exists error.
         */
        static boolean isTableExistError(String sqlState, int errorCode)
        {
            // containsKey tells a state mapped to null, which accepts any code, from a state that
            // is absent; get alone returns null for both. Example: state "HY000" matches only with
            // code 1100, while "42P07" matches with any code and the default "-1" with none.
            Set<Integer> errorCodes = tableExistsSqlStateErrorCodeMap.get(sqlState);
            if (tableExistsSqlStateErrorCodeMap.containsKey(sqlState)
                    && (errorCodes == null || errorCodes.contains(errorCode)))
            {
                return true;
            }
            return false;
        }
    }
}
