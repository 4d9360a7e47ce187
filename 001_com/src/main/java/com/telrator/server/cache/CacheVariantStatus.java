/*
 * Tracks, for one parameter key, which numbered cache versions exist and in what role: the single
 * active, refresh, failure and probe keys, a queue of inactive CLEARED or FAILED versions awaiting
 * disposal, and a queue of keys held by client results. A load normally goes addRefresh, then
 * meterNotify calls that add up rows and bytes, then setSuccess or setFailure, then clearRefresh.
 * setActiveCacheKey and setFailureCacheKey push a displaced key onto the inactive queue, and
 * getInactiveCacheKeys later picks the ones that may be disposed. Load timings and counters drive
 * the status strings, and isNewerThan orders two instances by their DB update timestamps while
 * feeding static staleness statistics shared by all instances.
 */
package com.telrator.server.cache;

import com.telrator.common.StackTraceUtil;
import com.telrator.common.cache.Status;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.data.cursor.MeterListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public final class CacheVariantStatus implements MeterListener
{
   static Logger logger = Logger.getLogger(CacheVariantStatus.class);
   /**
    * Five minutes in milliseconds (300,000), the window isOrWasRecentlyRefreshing uses after the
    * last load finished.
    */
   private static final long RECENT_TIME_PERIOD = (5*60*1000L);

   /**
    * Compared by isNewerThan; the restoring constructor stores -1 for a non-positive value, and
    * merge fills it from the old instance only when it is exactly -1.
    */
   private long lastDBupdateTimeStamp;
   private final String parameterKey;

   /**
    * Null means no loaded version, which getStatus, isExpired and isLoaded all depend on.
    */
   private CacheKey activeCacheKey = null;

   /** a list of keys that are "in use" by results of one or more client requests */
   private BlockingQueue<Integer> inUseCacheKeys = new LinkedBlockingQueue<Integer>();

   /**
    * A list of cache versions that are inactive and have been CLEARED or have
    * FAILED loading. These versions need to be disposed of since they are no
    * longer usable.
    */
   private BlockingQueue<CacheInactiveVariantStatus> inactiveVariants = new LinkedBlockingQueue<CacheInactiveVariantStatus>();
   /**
    * Non-null while a refresh runs; set by addRefresh and cleared by clearRefresh only when the
    * cache key number matches.
    */
   private CacheKey refreshCacheKey = null;
   /**
    * Every refresh started through addRefresh leaves a Variant here, so isRefreshing(int) and
    * getMessage(int) still recognise a key after refreshCacheKey points elsewhere.
    */
   private final Set<Variant> allRefreshKeys;
   /**
    * -1 means no failed version; setFailureCacheKey moves the old value to the inactive queue only
    * when it is positive.
    */
   private int failureCacheKey = -1;
   /**
    * Fixed at construction; -1 means not probing, as isProbing checks.
    */
   private final int probeCacheKey;
   private final Set<Variant> allProbeKeys;
   private long lastLoadStartTime;
   private long lastLoadFinishTime;
   private long lastLoadDuration;
   private String message;
   private long refreshStartTime;
   /**
    * Volatile so the getters see meterNotify's latest sums without locking; both start at -1 until
    * addRefresh resets them to 0.
    */
   private volatile int refreshRows;
   private volatile long refreshBytes;
   private String lastRefreshReason;
   private long lastSuccessLoadTime;
   private long lastSuccessLoadDuration;
   private int numSuccessLoads;
   private long lastFailedLoadTime;
   private long lastFailedLoadDuration;
   private int numFailedLoads;
   private long lastAccessTime;
   private int numAccess;
   /**
    * -1 while no version is active; setSuccess copies refreshBytes into it.
    */
   private long storageUsed;
   private final CacheStatus cs;
   private final long _createTime = System.currentTimeMillis();
   private long _setTime; // 0 until lockSetTime is called
   private final String serverId;
   private final long sqlStmtStartTime;
   private final long sqlStmtRSReady;
   private final long sqlStmtFirstRowTime;
   /**
    * Shared across all instances and updated only by isNewerThan: a count of stale comparisons,
    * the largest gap and the sum of gaps.
    */
   private static AtomicInteger debugCount = new AtomicInteger(0);
   private static AtomicInteger maxStaleness = new AtomicInteger(0);
   private static AtomicLong totalStaleness = new AtomicLong(0L);
   private final long _dbTime; // db time

   private String incrementalMaintenanceLevel;
   private boolean incrementalRefresh;

    /**
     * Builds an empty status with no keys, the meters and storage at -1, and empty Variant sets;
     * serverId must be non-null.
     */
    CacheVariantStatus(String parameterKey, CacheStatus cs, String serverId)
   {
      this.parameterKey = parameterKey;
         
      this.refreshRows = -1;
      this.refreshBytes = -1;
      this.storageUsed = -1;
      this.probeCacheKey = -1;
      this.cs = cs;
      this.lastDBupdateTimeStamp = 0;
      assert serverId != null;
      this.serverId = serverId;
      this.sqlStmtStartTime = 0L;
      this.sqlStmtRSReady = 0L;
      this.sqlStmtFirstRowTime = 0L;
      this.allProbeKeys = new HashSet<Variant>();
      this.allRefreshKeys = new HashSet<Variant>();
      this._dbTime = 0L;
   }

   /**
    * Rebuilds a status from stored values; failVariant must be non-null because its cacheKey is
    * read. The durations are finish minus start, e.g. start 1000 and finish 1500 give 500.
    */
   CacheVariantStatus(String paramKey,
                      CacheKey activeKey, 
                      CacheInactiveVariantStatus failVariant,
                      BlockingQueue<CacheInactiveVariantStatus> inactiveVariants, 
                      CacheKey refreshKey,
                      int probeKey,
                      long activeStorage,
                      long activeFinishTime,
                      long activeStartTime, 
                      long failFinishTime, 
                      long failStartTime,
                      long loadStartTime, 
                      long loadFinishTime,
                      long refreshStartTime,
                      long lastUpdateTime, 
                      String serverId, 
                      CacheStatus cs, 
                      long sqlStmtStartTime, 
                      long sqlStmtRSReady, 
                      long sqlStmtFirstRowTime, 
                      Set<Variant> allProbeKeys, 
                      Set<Variant> allRefreshKeys, 
                      long dbTime, 
                      String incrementalMaintenanceLevel,
                      boolean incrementalRefresh)
   {
      this.parameterKey = paramKey;
      
      this.activeCacheKey = activeKey;
      this.failureCacheKey = failVariant.cacheKey;
      this.refreshCacheKey = refreshKey;
      if (this.activeCacheKey == null && this.refreshCacheKey != null) {}
      this.probeCacheKey = probeKey;

      this.inactiveVariants = inactiveVariants;

      this.storageUsed = activeStorage;
      this.lastSuccessLoadTime = activeFinishTime;
      this.lastSuccessLoadDuration = activeFinishTime - activeStartTime;

      this.lastFailedLoadTime = failFinishTime;
      this.lastFailedLoadDuration = failFinishTime - failStartTime;
      this.lastLoadStartTime = loadStartTime;
      this.refreshStartTime = refreshStartTime;
      this.lastLoadFinishTime = loadFinishTime;

      // The failure message is taken over only when a failure key is actually set.
      if (this.failureCacheKey != -1)
         this.message = failVariant.message;
      
      // A non-positive time becomes -1, so a later merge can inherit the old instance's timestamp.
      this.lastDBupdateTimeStamp = (lastUpdateTime > 0 ? lastUpdateTime : -1);
      
      this.serverId = serverId;
      
      this.cs = cs;
      
      this.sqlStmtStartTime = sqlStmtStartTime;
      this.sqlStmtRSReady = sqlStmtRSReady;
      this.sqlStmtFirstRowTime = sqlStmtFirstRowTime;
      this.allProbeKeys = allProbeKeys;
      this.allRefreshKeys = allRefreshKeys;
      this._dbTime = dbTime;
      
      this.incrementalMaintenanceLevel = incrementalMaintenanceLevel;
      this.incrementalRefresh = incrementalRefresh;
   }


   CacheStatus getCacheStatus()
   {
      return this.cs;
   }

   String getServerId()
   {
      return serverId;
   }


   public String getParameterKey()
   {
      return parameterKey;
   }


   /**
    * A failure newer than the last success gives STALE while an older version is still active,
    * else DOWN; e.g. failed 200, success 100 and an active key give STALE. Equal times count as no
    * newer failure.
    */
   public String getStatus()
   {
      if (lastFailedLoadTime > lastSuccessLoadTime)
      {
         if (activeCacheKey != null)
            return "STALE";
         else
            return "DOWN";
      }
      else
      {
         if (activeCacheKey != null)
            return "UP";
         else
            return "NOT LOADED";
      }
   }

   /**
    * The previous failure key is queued as FAILED, with the current message and
    * lastFailedLoadTime, only when it is positive and differs, so setting the same key twice
    * queues nothing.
    */
   void setFailureCacheKey(int cacheKey)
   {
      if (failureCacheKey != cacheKey && failureCacheKey > 0)
      {
         CacheInactiveVariantStatus civs = new CacheInactiveVariantStatus(failureCacheKey,
            Status.FAILED, message, lastFailedLoadTime, serverId);
         inactiveVariants.add(civs);
      }

      failureCacheKey = cacheKey;
   }

   public CacheKey getActiveCacheKey()
   {
      return activeCacheKey;
   }

   /**
    * Replacing a non-null active key with a different key, or with null, queues the old one as
    * CLEARED, stamped with lastSuccessLoadTime. Setting an equal key queues nothing.
    */
   void setActiveCacheKey(@Nullable CacheKey cacheKey)
   {
      if (activeCacheKey != null && !activeCacheKey.equals(cacheKey))
      {
         CacheInactiveVariantStatus civs = new CacheInactiveVariantStatus(activeCacheKey.cacheKey,
            Status.CLEARED, null, lastSuccessLoadTime, serverId);
         inactiveVariants.add(civs);
         if (logger.isDebug())
            logger.debug("ActiveKey moved to inactive:" + this);
      }
      else if ((activeCacheKey != null || cacheKey != null) // equality check fails
               && (activeCacheKey == null || !activeCacheKey.equals(cacheKey)) )
      {
         assert activeCacheKey == null : "expected activeCacheKey == null"; // only active may be null here
         assert cacheKey != null : "always true; here for code readability";
         // The loop goes on after a match, so every matching entry is removed, not just the first.
         Iterator<CacheInactiveVariantStatus> it = inactiveVariants.iterator();
         while (it.hasNext())
         {
            CacheInactiveVariantStatus variantStatus = it.next();
            if (variantStatus.cacheKey == cacheKey.cacheKey)
            {
               if (logger.isDebug()) logger.debug("Promote cache key "+cacheKey+" out of inactiveVariants list from status "+variantStatus.status+" to activeCacheKey ");
               it.remove();
            }
         }
      }

      if (logger.isDebug())
         logger.debug("Active cache key is changed from " + activeCacheKey + " to " + cacheKey + ":" + this);
      activeCacheKey = cacheKey;

      // Clearing the active key also marks storage as unknown (-1).
      if (activeCacheKey == null)
      {
         storageUsed = -1;
      }
   }

   /**
    * Used in the debug log lines; the refresh figure is whole seconds since refreshStartTime.
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      if (probeCacheKey != -1)
         sb.append(" probe=").append(probeCacheKey);
      sb.append(" probe set{");
      for (final Variant v : allProbeKeys)
      {
         sb.append(v).append(',');
      }
      sb.append("} ");
      if (activeCacheKey != null)
         sb.append(" active=").append(activeCacheKey);
      if (refreshCacheKey != null)
      {
         sb.append(" refresh=").append(refreshCacheKey);
         sb.append("(");
         sb.append(((System.currentTimeMillis() - refreshStartTime) / 1000));
         sb.append("s)");
      }
      sb.append(" refresh set{");
      for (final Variant v : allRefreshKeys)
      {
         sb.append(v).append(',');
      }
      sb.append("} ");
      if (inactiveVariants.size() > 0)
      {
         sb.append(" inactive=");
         for (CacheInactiveVariantStatus s : inactiveVariants)
            sb.append(s.cacheKey).append("(").append(s.status).append(")");
      }
      
      if (inUseCacheKeys.size() > 0)
      {
         sb.append(" inuse=");
         for (int x : inUseCacheKeys)
            sb.append(x).append(",");
      }
      
      if (failureCacheKey > 0)
         sb.append(" failed=").append(failureCacheKey).append(" ").append(message);
      
      sb.append(" lastFailedLoadTime=").append(lastFailedLoadTime > 0 ? new Date(lastFailedLoadTime) : "none")
      .append(" lastSuccessLoadTime=").append(lastSuccessLoadTime > 0 ? new Date(lastSuccessLoadTime) : "none");
      
      return sb.toString();
   }

   /**
    * Return a list of cache keys for cache versions that can be disposed of.
    */
   List<Integer> getInactiveCacheKeys()
   {
      // The result is built fresh and the queue is left unchanged; the caller gets CLEARED keys
      // first, then FAILED ones. Entries of any other status are never returned.
      List<Integer> l = new ArrayList<Integer>();
      final long currentTime = System.currentTimeMillis();
      final int delaySeconds = NewConfig.getInteger("/server/config/cache/garbageCollectionDelaySeconds");
      // wait delaySeconds before giving up state info on cleared keys
      for (CacheInactiveVariantStatus civs : inactiveVariants)
      {
         // A CLEARED key becomes eligible only after the configured delay; e.g. with 60 seconds
         // and a clear at 1,000,000 ms, it qualifies once the current time passes 1,060,000.
         if (Status.CLEARED == civs.status
         && (civs.time + (delaySeconds*1000L)) < currentTime)
         {
            if (logger.isDebug())
               logger.debug("adding inactive key " + civs.cacheKey + "(" + civs.status + ")");
            l.add(civs.cacheKey);
         }
      }
      // failed keys are always returned
      for (CacheInactiveVariantStatus civs : inactiveVariants)
      {
         if (Status.FAILED == civs.status)
            l.add(civs.cacheKey);
      }

      return l;
   }

   BlockingQueue<Integer> getInUseCacheKeys()
   {
      return inUseCacheKeys;
   }

   /**
    * Checks the active, failure and refresh keys, then the inactive queue; the probe key and the
    * two Variant sets are not consulted.
    */
   boolean haveKeyInfo(int cacheKey)
   {
      boolean found = activeCacheKey != null && cacheKey == activeCacheKey.cacheKey
             || cacheKey == failureCacheKey
             || refreshCacheKey != null && cacheKey == refreshCacheKey.cacheKey
         ;
      if (found)         
      {
         return true;
      }
      else
      {
         for (CacheInactiveVariantStatus civs : inactiveVariants)
         {
            if (civs.cacheKey == cacheKey)
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The queue can hold the same key more than once, and each add needs its own remove; isInUse
    * stays true while any entry remains.
    */
   void addInUseCacheKey(final int cacheKey)
   {
      inUseCacheKeys.add(cacheKey);
      if (logger.isDebug()) logger.debug("Added " +cacheKey+ " to inUseCacheKeys:" + this);
   }

   void removeInUseCacheKey(final int cacheKey)
   {
      // The int is boxed and only one matching occurrence is removed.
      inUseCacheKeys.remove(cacheKey);
      if (logger.isDebug()) logger.debug("Removed " +cacheKey+ " from inUseCacheKeys:" + this);
   }

   public long getLastLoadStartTime()
   {
      return lastLoadStartTime;
   }


   public long getLastLoadFinishTime()
   {
      return lastLoadFinishTime;
   }


   public long getLastLoadDuration()
   {
      return lastLoadDuration;
   }


   public String getMessage()
   {
      return message;
   }

   /**
    * Lookups run in a fixed order, so a key that is both active and failed yields the empty
    * string. CLEARED inactive entries were queued with a null message, so they return null. An
    * unknown key is logged and gets a fixed explanatory text.
    */
   String getMessage(int cacheKey)
   {
      if (activeCacheKey != null && cacheKey == activeCacheKey.cacheKey)
         return "";
      if (cacheKey == failureCacheKey)
         return message;
      if (refreshCacheKey != null && cacheKey == refreshCacheKey.cacheKey)
         return "Refreshing for " + (System.currentTimeMillis() - getRefreshStartTime())/1000 + " seconds";
      {
         for (final Variant v : allRefreshKeys)
            if (v.cacheKey == cacheKey)
               return v.toString();
      }
      if (cacheKey == probeCacheKey)
         return "Probing key " + cacheKey;
      for (final Variant v : allProbeKeys)
         if (v.cacheKey == cacheKey)
            return v.toString();
      for (CacheInactiveVariantStatus civs : inactiveVariants)
      {
         if (civs.cacheKey == cacheKey)
            return civs.message;
      }
      logger.log("Cache key " + cacheKey + " not found:" + this);
      return "\nRefresh for this cache failed for an unknown reason. " +
         "The reason was lost due to an internal tracking problem.  " +
         "Cache key " + cacheKey + " was not found in the tracking list.";
   }

   public long getLastFailedLoadTime()
   {
      return lastFailedLoadTime;
   }


   public long getLastSuccessLoadTime()
   {
      return lastSuccessLoadTime;
   }

   public long getLastAccessTime()
   {
      return lastAccessTime;
   }


   public int getNumSuccessLoad()
   {
      return numSuccessLoads;
   }


   public int getNumFailedLoad()
   {
      return numFailedLoads;
   }


   public int getNumAccess()
   {
      return numAccess;
   }


   public long getLastFailedLoadDuration()
   {
      return lastFailedLoadDuration;
   }


   public long getLastSuccessLoadDuration()
   {
      return lastSuccessLoadDuration;
   }


   public long getStorageUsed()
   {
      return storageUsed;
   }

   public long getRefreshBytes()
   {
      return refreshBytes;
   }

   /**
    * Records a finished load, e.g. a start of 1000 and a finish of 4000 give a duration of 3000.
    * storageUsed takes the bytes metered since addRefresh; the refresh key stays set until
    * clearRefresh.
    */
   void setSuccess(long startTime)
   {
      message = "";
      lastLoadStartTime = startTime;
      lastLoadFinishTime = System.currentTimeMillis();
      lastLoadDuration = lastLoadFinishTime - lastLoadStartTime;
      lastSuccessLoadTime = lastLoadFinishTime;
      lastSuccessLoadDuration = lastLoadDuration;
      storageUsed = refreshBytes;
      numSuccessLoads++;
   }


   /**
    * With a throwable, its stack trace is appended to the message; storageUsed and the active key
    * are left as they were.
    */
   void setFailure(long startTime, String message, Throwable t)
   {
      if (t == null)
         this.message = message;
      else
         this.message = message + "\nDue to the following failure:\n" + StackTraceUtil.getExceptionStackTrace(t);
      
      lastLoadStartTime = startTime;
      lastLoadFinishTime = System.currentTimeMillis();
      lastLoadDuration = lastLoadFinishTime - lastLoadStartTime;
      lastFailedLoadTime = lastLoadFinishTime;
      lastFailedLoadDuration = lastLoadDuration;
      numFailedLoads++;
   }


   void setAccess()
   {
      numAccess++;
      lastAccessTime = System.currentTimeMillis();
   }


   /**
    * The first inactive entry with that number decides the result: ACTIVE or CLEARED counts as
    * loaded, FAILED does not.
    */
   boolean isLoaded(int cacheKey)
   {
      if (activeCacheKey != null && cacheKey == activeCacheKey.cacheKey)
         return true;
      for (CacheInactiveVariantStatus civs : inactiveVariants)
      {
         if (civs.cacheKey == cacheKey)
            return (Status.ACTIVE==civs.status || Status.CLEARED==civs.status);
      }
      return false;
   }


   boolean isProbing()
   {
      if (probeCacheKey != -1)
         return true;
      return false;
   }


   boolean isRefreshing()
   {
      if (refreshCacheKey != null)
         return true;
      return false;
   }

   boolean isRefreshing(int cacheKey)
   {
      if (refreshCacheKey != null && cacheKey == refreshCacheKey.cacheKey)
         return true;
      for (final Variant v : allRefreshKeys)
         if (v.cacheKey == cacheKey)
            return true;
      return false;
   }

   /**
    * True if refreshing now or if the last load finished "recently".
    */
   public boolean isOrWasRecentlyRefreshing()
   {
      if (isRefreshing())
         return true;
      
      long now = System.currentTimeMillis();
      // E.g. a finish at 1,000,000 and now at 1,200,000 give 1,300,000 > 1,200,000, so true; with
      // no finished load the finish time is 0 and the window has long passed.
      return (lastLoadFinishTime + RECENT_TIME_PERIOD > now);
   }


   boolean isInUse()
   {
      return (isProbing() || isRefreshing() || (inUseCacheKeys.size() > 0));
   }

   /**
    * A non-positive period turns expiry off; e.g. with a period of 60,000 ms and a last success 40
    * seconds ago, the result is false.
    */
   boolean isExpired(long expirePeriod)
   {
      if (expirePeriod <= 0 || activeCacheKey == null)
         return false;
      else
         return (lastSuccessLoadTime > 0 
                 && ((System.currentTimeMillis() - lastSuccessLoadTime) > expirePeriod));         
   }

   int getProbeCacheKey()
   {
      return probeCacheKey;
   }

   CacheKey getRefreshCacheKey()
   {
      return refreshCacheKey;
   }

   /**
    * cacheKey must be non-null since its number is read; the meters restart at 0, so meterNotify
    * counts only this load. An identical key, server and start triple adds no new Variant because
    * the set is a HashSet.
    */
   void addRefresh(long startTime, String reason, CacheKey cacheKey)
   {
      refreshStartTime = startTime;
      lastLoadStartTime = startTime;
      lastRefreshReason = reason;
      if (logger.isDebug()) logger.debug("Refresh cache key set from " + refreshCacheKey + " to " + cacheKey + ":" + this);
      refreshCacheKey = cacheKey;
      if (logger.isDebug()) logger.debug("Changed cvs:" + this);
      refreshRows = 0;
      refreshBytes = 0;
      allRefreshKeys.add(new Variant(cacheKey.cacheKey, serverId, refreshStartTime));
   }


   /**
    * Merge status information from old version into new version.
    *
    * @param old        Old version 
    */
   void merge(CacheVariantStatus old)
   {
      // The queue object itself is taken over, so both instances now refer to the same in-use
      // queue.
      this.inUseCacheKeys = old.inUseCacheKeys;
      this.numSuccessLoads = old.numSuccessLoads;
      this.numFailedLoads = old.numFailedLoads;
      this.lastAccessTime = old.lastAccessTime;
      this.numAccess = old.numAccess;
      if (this.lastDBupdateTimeStamp == -1)
         this.lastDBupdateTimeStamp = old.lastDBupdateTimeStamp;
   }

   /**
    * A key that is not the current refresh key leaves the refresh in place and is only logged.
    */
   void clearRefresh(int cacheKey)
   {
      if (refreshCacheKey != null && cacheKey == refreshCacheKey.cacheKey)
      {
         refreshStartTime = 0;
         if (logger.isDebug()) logger.debug("Refresh cache key is being cleared from " + refreshCacheKey + " to -1:" + this);
         refreshCacheKey = null;
      }
      else
      {
         if (logger.isDebug()) logger.debug("Refresh cache key is "+refreshCacheKey+", can not be cleared to " + cacheKey + ":" + this);
      }
   }


   public long getRefreshStartTime()
   {
      return refreshStartTime;
   }

   /**
    * -1 when no refresh start time is set, which clearRefresh resets to 0.
    */
   public long getRefreshDuration()
   {
      if (refreshStartTime > 0)
         return (System.currentTimeMillis() - refreshStartTime);
      else
         return -1;
   }

   public String getLastRefreshReason()
   {
      return lastRefreshReason;
   }


   public String getRefreshStatus()
   {
      if (isRefreshing())
         return "REFRESHING";
      else
      {
         // Equal times, including both still 0 before any load, give UNKNOWN.
         if (lastSuccessLoadTime == lastFailedLoadTime)
            return "UNKNOWN";
         else if (lastSuccessLoadTime > lastFailedLoadTime)
            return "SUCCESS";
         else
            return "FAILED";
      }
   }


   /**
    * Synchronized so concurrent read-and-add updates on the two counters are not lost.
    */
   public synchronized void meterNotify(int rows, long bytes)
   {
      refreshRows += rows;
      refreshBytes += bytes;
   }

   @Override
   public int getCurrentRowCount()
   {
      return refreshRows;
   }


   @Override
   public long getCurrentByteCount()
   {
      return refreshBytes;
   }
   
   /**
    * Returns true when this timestamp is at least the other's. When this one is positive but
    * older, the gap goes into the static statistics; e.g. 1000 against 1600 records a staleness of
    * 600 and returns false.
    */
   boolean isNewerThan(CacheVariantStatus other)
   {
      if (this.lastDBupdateTimeStamp > 0 &&
          lastDBupdateTimeStamp < other.lastDBupdateTimeStamp)
      {
         final int de = debugCount.incrementAndGet();
         final int staleness = (int)(other.lastDBupdateTimeStamp - this.lastDBupdateTimeStamp);
         long totalSt = totalStaleness.addAndGet(staleness);
         int max = maxStaleness.get();
         // Retries until the stored maximum is already at least this gap or the compare-and-set
         // succeeds against concurrent updaters.
         while (max < staleness && !maxStaleness.compareAndSet(max,staleness)) { max = maxStaleness.get(); /* spin... */ }
         // Only every hundredth stale comparison is logged, with the running maximum and the
         // average gap.
         if (de > 0 && de%100 == 0)
         {
            if (logger.isDebug())
               logger.debug(("this:" + getTimingInfo() +"\n"+
                  "other:" + other.getTimingInfo()+"\n"+
                  "t.o-t.t=" + (other.lastDBupdateTimeStamp - this.lastDBupdateTimeStamp) +
                  " max.d=" + maxStaleness.get() +
                  " avg.d=" + (totalSt/de)));
         }
      }

      return this.lastDBupdateTimeStamp >= other.lastDBupdateTimeStamp;
   }

   String getTimingInfo()
   {
      // A new formatter on each call because SimpleDateFormat is not thread-safe; it shows only
      // the time of day.
      final SimpleDateFormat df = new SimpleDateFormat("(HH:mm:ss.SSS)");
      return "Timing info for (" +
         this.cs.getResourcePath()+","+parameterKey+")." +
         " LastDBupdateTime=" + df.format(new Date(lastDBupdateTimeStamp))+"\n" +
         "sqlStart=" + df.format(new Date(sqlStmtStartTime)) +
         " sqlRSReady=" + df.format(new Date(sqlStmtRSReady)) +
         " sqlFirstRow=" + df.format(new Date(sqlStmtFirstRowTime)) +
         " dbTime=" + (_dbTime==0L?"none":df.format(new Date(_dbTime)))+"\n" +
         "CVS._createTime=" + df.format(new Date(_createTime)) +
         " CVS._setTime=" + (_setTime>0L?df.format(new Date(_setTime)):'?')+"\n" +
         "CVS.lastDBUpdateTs=" + df.format(new Date(lastDBupdateTimeStamp))
         ;
   }

   /**
    * Stamps _setTime, which getTimingInfo prints and otherwise shows as '?'.
    */
   void lockSetTime()
   {
      this._setTime = System.currentTimeMillis();
   }
   
   void setIncrementalMaintenanceLevel(String incrementalRefreshLevel)
   {
      this.incrementalMaintenanceLevel = incrementalRefreshLevel;
   }
   
   String getIncrementalMaintenanceLevel()
   {
      return incrementalMaintenanceLevel;
   }
   
   void setIncrementalRefresh(boolean incrementalRefresh)
   {
      this.incrementalRefresh = incrementalRefresh;
   }
   
   boolean isIncrementalRefresh()
   {
      return incrementalRefresh;
   }
   
   /**
    * Identifies one refresh attempt by cache key number, server and start time. Equality uses all
    * three fields, and the hash is computed once in the constructor.
    */
   static final class Variant
   {
      final int cacheKey;
      final String serverId;
      final long starttime;

      private final int hashCode;

      Variant(int cacheKey, String serverId, long starttime)
      {
         this.cacheKey = cacheKey;
         this.serverId = serverId;
         this.starttime = starttime;
         int result = 17;
         result = 31 * result + cacheKey;
         result = 31 * result + (int)(starttime ^ (starttime >>> 32));
         // serverId must be non-null here and in equals; the three fields combine with the usual
         // 31 multiplier so that equal Variants hash alike.
         result = 31 * result + serverId.hashCode();
         this.hashCode = result;
      }

      @Override
      public boolean equals(Object t)
      {
         if (t == this)
            return true;
         if ( !(t instanceof Variant) )
            return false;
         Variant other = (Variant)t;
         return serverId.equals(other.serverId)
                && cacheKey == other.cacheKey
                && starttime == other.starttime;
      }

      @Override
      public int hashCode()
      {
         return this.hashCode;
      }

      @Override
      public String toString()
      {
         // A fresh formatter per call, as in getTimingInfo; it prints the key, the server and the
         // start time of day.
         final SimpleDateFormat df = new SimpleDateFormat("(HH:mm:ss.SSS)");
         return '(' + String.valueOf(cacheKey) + ',' + this.serverId + ',' + df.format(new Date(starttime)) + ')';
      }
      
   }

}
