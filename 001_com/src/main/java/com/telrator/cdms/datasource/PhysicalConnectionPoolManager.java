package com.telrator.cdms.datasource;

import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolConstants;
import com.telrator.common.pool.PoolException;
import com.telrator.common.pool.PoolInvalidException;
import com.telrator.common.pool.PoolManager;
import com.telrator.common.pool.PoolStat;
import com.telrator.common.pool.PoolableFactory;
import com.telrator.server.pool.PoolEventHandlerImpl;
import com.telrator.server.request.TransactionContext;

import java.util.HashMap;
import java.util.Map;

public class PhysicalConnectionPoolManager {
    private static PhysicalConnectionPoolManager INSTANCE = new PhysicalConnectionPoolManager();

    private static PoolManager poolMgr = PoolManager.getInstance();
    private static HashMap poolLocks = new HashMap();
    private static final Object poolLocksLock = new Object();
    private static int LOCK_INDEX = 1;


    /**
     * Singleton Pattern For Object
     */
    public static PhysicalConnectionPoolManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns false for any data source that is not a PhysicalConnectionPooledDataSource, without
     * asking the PoolManager.
     */
    public boolean poolExists(DataSource dataSource) {
        boolean exist = false;
        if (dataSource instanceof PhysicalConnectionPooledDataSource) {
            exist = poolMgr.containsPool( dataSource.getId());
        }
        return exist;
    }

    public Pool getPool(DataSource dataSource, TransactionContext tcontext) throws DataSourceException {
       // Only pooled data sources can own a pool. Any other type is rejected before any lookup or
       // locking.
       if(!(dataSource instanceof PhysicalConnectionPooledDataSource)) {
           throw new IllegalArgumentException(DataSource.class.getName()+" cannot have connection pool.");
       }

       PhysicalConnectionPooledDataSource pds = (PhysicalConnectionPooledDataSource)dataSource;
       Pool pool = retrieveJdbcPool(pds);

       //synchronize on a per-pool lock so pool creations and destructions are atomic
       Integer poolLock = new Integer( pds.getPoolId() );
       synchronized (getPoolLock(poolLock)) {
           // Looked up again under the lock, because another thread may have created the pool
           // after the first lookup.
           pool = retrieveJdbcPool( pds );
           if(pool == null) {
               try {
                   pool = createPool(pds, tcontext);
                   if(pool == null) {
                        // Thrown inside the try, so a null pool is also logged as a down event
                        // before it propagates.
                        throw new DataSourceException(2961010,
                                                      new Object[] {pds.getPathStr()});
                   }
               } catch(DataSourceException de) {
                   // Every creation failure logs the data source as down, then rethrows the
                   // original exception.
                   DataSourceEventLogger.logDataSourceDownEvent(pds);
                   throw de;
               }
           }
       }

       return pool;
    }

    public Pool getSystemPool() throws DataSourceException {
       try {
          //get the system table connection pool
          return PoolManager.getInstance().getPool( PoolConstants.SYSTEM_POOL_ID );
       }
       catch(PoolInvalidException e) {
          throw new DataSourceException(e);
       }
    }

    /**
     * Any Throwable from validation or creation becomes error 3961025, with the path and the
     * failure URL. If reading those two values also fails, error 3961030 carries that second
     * message instead.
     */
    public Pool createPool(PhysicalConnectionPooledDataSource dataSource, TransactionContext tcontext) throws DataSourceException {
        Pool pool = null;
        String dataSourcePathStr = null;
        String dataSourceFailedUrl = null;
        try {
            //retrieve poolFactory
            PoolableFactory factory = dataSource.getPoolFactoryWithValidation(tcontext);

            //create pool
            int poolId = dataSource.getPoolId();
            PoolManager.getInstance().createPool(poolId,
                                                 dataSource.getPathStr(),
                                                 factory,
                                                 0,  //Pool Priority - always use 0 for data source pools
                                                 dataSource.getConnPoolMinSize(),
                                                 dataSource.getConnPoolMaxSize(),
                                                 dataSource.getConnPoolTimeout(),
                                                 PoolEventHandlerImpl.getInstance());
            // The pool is registered under getPoolId(), the same id poolExists and getPool use.
            pool = PoolManager.getInstance().getPool(poolId);
        }
        catch (Throwable e) {
            try {
                // A problem occurred creating the Pool, so build and throw an exception describing the problem.
                dataSourcePathStr = dataSource.getPathStr();
                dataSourceFailedUrl = dataSource.getPoolCreationFailedUrl();
            } catch (Throwable ex) {
                throw new DataSourceException(3961030, new Object[] {dataSourcePathStr, ex.getMessage()} , ex);
            }
            throw new DataSourceException(3961025, new Object[] {dataSourcePathStr, dataSourceFailedUrl}, e);
        }

        // A null pool reports the same 3961025 error, but with no cause attached.
        if (pool == null) {
            try {
                // A problem occurred creating the Pool, so build and throw an exception describing the problem.
                dataSourcePathStr = dataSource.getPathStr();
                dataSourceFailedUrl = dataSource.getPoolCreationFailedUrl();
            } catch (Throwable ex) {
                throw new DataSourceException(3961030, new Object[] {dataSourcePathStr, ex.getMessage()} , ex);
            }
            throw new DataSourceException(3961025, new Object[]{dataSourcePathStr, dataSourceFailedUrl});
        }

        return pool;
    }

    public void enablePool(PhysicalConnectionPooledDataSource dataSource) throws DataSourceException {
        try {
            //enable if pool already exist
            if(poolExists(dataSource)) {
                poolMgr.getPool(dataSource.getId()).enable(true);
            }
        } catch (PoolException e) {
            throw new DataSourceException(e);
        }
    }

    public void disablePool(PhysicalConnectionPooledDataSource dataSource) throws DataSourceException {
        try {
            //disable if pool already exist
            if(poolExists(dataSource)) {
                poolMgr.getPool(dataSource.getId()).enable(false);
            }
        } catch (PoolException e) {
            throw new DataSourceException(e);
        }
    }

    public void emptyPool(PhysicalConnectionPooledDataSource dataSource) throws DataSourceException {
        try {
            //empty the pool if pool already exist
            if(poolExists(dataSource)) {
                poolMgr.getPool(dataSource.getId()).reset();
            }
        } catch(PoolException e) {
            throw new DataSourceException(e);
        }
    }

    public void destroyPool(PhysicalConnectionPooledDataSource dataSource) {
        //destroy pool if it already exist, under the same per-pool lock used for creation
        synchronized (getPoolLock(new Integer(dataSource.getPoolId()))) {
            if(poolExists(dataSource)) {
                //the per-pool lock entry is kept so later callers share the same monitor
                poolMgr.destroyPool(dataSource.getId());
            }
        }
    }

    /**
     * Return pool statictics.  {@see com.telrator.common.pool.PoolStat}
     * @param dataSource
     * @return
     */
    public PoolStat getPoolStatictics(DataSource dataSource)
    {
        PoolStat pstat = null;
        // Returns whatever the PoolManager reports for this id.
        pstat = poolMgr.getPoolStat( dataSource.getId() );
        return pstat;
    }

    //copy on write memory concurrency pattern
    private Object getPoolLock(Integer lockId) {
        // Read without the lock. A published map is never changed, because writers always replace
        // the reference with a changed clone.
        Map localLocks = poolLocks; //atomic read
        Object lock = localLocks.get(lockId);
        if(lock == null) {
           //zone lock for copy on write memory concurrency pattern
           synchronized(poolLocksLock) {
               lock = poolLocks.get(lockId); //read again under lock
               if(lock == null) {
                  HashMap newMap = (HashMap)poolLocks.clone();
                  // A new Integer instance gives each id its own monitor object.
                  lock = new Integer(LOCK_INDEX+1);
                  newMap.put(lockId, lock);
                  poolLocks = newMap; //atomic write
               }
           }
        }
        return lock;
    }

    //copy on write memory concurrency pattern
    private void removePoolLock(Integer lockId) {
       //zone lock for copy on write memory concurrency pattern
       synchronized(poolLocksLock) {
           // Cloned, changed and republished, so lock-free readers in getPoolLock never see a
           // partly updated map.
           HashMap newMap = (HashMap)poolLocks.clone();
           newMap.remove(lockId);
           poolLocks = newMap; //atomic write
       }
    }


    private Pool retrieveJdbcPool(PhysicalConnectionPooledDataSource dataSource) throws DataSourceException {
        Pool pool = null;

        try {
            //dedicated pool for system db
            if(dataSource.isSystemDataSource()) {
                // System data sources use the dedicated system table pool. If it is absent, the
                // lookup falls back to the pool for the data source id.
                pool = PoolManager.getInstance().getPool( PoolConstants.SYSTEM_TABLE_POOL_ID );
            }
            //data source pool
            if(pool == null) {
                if(poolExists(dataSource)) {
                    pool = PoolManager.getInstance().getPool( dataSource.getId() );
                }
            }
        } catch(PoolException ignore) {
        }

        return pool;
    }

}
