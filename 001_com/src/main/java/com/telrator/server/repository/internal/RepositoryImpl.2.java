package com.telrator.server.repository.internal;

import com.telrator.common.ProfileTime;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.PrivilegeTable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Three locks guard separate state. resourceLock covers resourceCache. securityLock covers
 * memberCache and, in the single-table lookup, privTableCache. resourceIdLock covers the
 * introspectable resource id cache. Every cache-filling method reads under the read lock first and
 * takes the write lock only on a miss.
 */
public abstract class RepositoryImpl implements Repository, AuthorizationConstants
{
  protected MemberCache memberCache;
  protected ResourceCache resourceCache;
  protected PrivilegeTableCache privTableCache;
  protected ReentrantReadWriteLock securityLock;
  protected ReentrantReadWriteLock resourceLock;
  protected ReentrantReadWriteLock resourceIdLock;
  private int maxDeleted = -1;


  /**
   * Read-only lookup under the resourceIdLock read lock. Found ids are added to nativeResourceIds
   * and the int from the fetch is returned.
   */
  public int getIntrospectableResourceIdCache(int userId, int dataSourceId, @Nullable Path path, boolean recurse, @NotNull BlockingQueue<LinkableResourceId> nativeResourceIds) {
   this.resourceIdLock.readLock().lock();
   try {
     return fetchIntrospectableResourceIdCacheByUserAndDataSource(userId, dataSourceId, path, recurse, nativeResourceIds);
   }
   finally {
     this.resourceIdLock.readLock().unlock();
   }
  }

  /**
   * Every call that inserts, clears or purges the id cache takes the write lock, so it never
   * overlaps a lookup.
   */
  public void addIntrospectableResourceIdsToCache(int userId, int dataSourceId, LinkedBlockingQueue<LinkableResourceId> cacheEntryList) {
   this.resourceIdLock.writeLock().lock();
   try {
     insertIntrospectableResourceIdsCache(userId, dataSourceId, cacheEntryList);
   }
   finally {
     this.resourceIdLock.writeLock().unlock();
   }
  }

  public Integer getIntrospectableResourceIdCacheSize(int userId, int dataSourceId) {
    this.resourceIdLock.readLock().lock();
    try {
      return fetchIntrospectableResourceIdCacheSizeByUserAndDataSource(userId, dataSourceId);
    } finally {
      this.resourceIdLock.readLock().unlock();
    }
  }

  public void clearIntrospectableResourceIdCacheForDatasource(int datasourceId) {
    this.resourceIdLock.writeLock().lock();
    try {
      deleteIntrospectableResourceIdCacheForDatasource(datasourceId);
    } finally {
      this.resourceIdLock.writeLock().unlock();
    }
  }

  /**
   * The expiration period is passed through unchanged. Its unit and meaning are those of
   * deleteExpiredIntrospectableResourceIdCaches.
   */
  public void purgeExpiredResourceIdCaches(int expirationPeriod) {
    this.resourceIdLock.writeLock().lock();
    try {
      deleteExpiredIntrospectableResourceIdCaches(expirationPeriod);
    } finally {
      this.resourceIdLock.writeLock().unlock();
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified resource. If not in cache, retrieve it from database and
   * put it to the cache.
   */
  ResourceState getResourceState(int id, int referenceCid) {
    // -1 means no version of the resource exists for referenceCid, and null is returned without
    // touching the cache.
    int cid = findResourceCid(id, referenceCid);
    if (cid == -1) {
      return null;
    }
    return getResourceState(id, cid, referenceCid);
  }

  ResourceState getResourceState(int id, int cid, int referenceCid) {
    // The profiling flag is read once, and every timer call is guarded by this same local. A
    // change of the flag during the call therefore cannot reach a null timer. Wait time adds up
    // over both lock acquisitions.
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      resourceLock.readLock().lock();
      if (profile) {
        waitTime.stop();
      }
      ResourceState rs;
      try {
        rs = resourceCache.read(id, cid, referenceCid);
      } finally {
        resourceLock.readLock().unlock();
      }
      if (rs == null) {
        if (profile) {
          waitTime.start();
        }
        // A ReentrantReadWriteLock read lock cannot be upgraded, and a thread that holds it while
        // asking for the write lock waits forever. The read lock is therefore released above
        // before the write lock is taken here, and the cache must be read again once it is held.
        resourceLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          rs = resourceCache.read(id, cid, referenceCid);//it may have been put while we were waiting for the lock
          if (rs == null) {//if this thread was the lucky one it goes in here
            if (profile) {
              databaseTime.start();
            }
            rs = fetchResourceState(id, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (rs != null) {
              checkChildReferenceCids(rs, referenceCid);
              resourceCache.write(rs);
            }
          }
          else {
            // A state that another thread cached while this one waited still goes through
            // checkChildReferenceCids. Every non-null return path calls it, whether the state came
            // from the cache or the database.
            checkChildReferenceCids(rs, referenceCid);
          }
        } finally {
          resourceLock.writeLock().unlock();
        }
      }
      else {
        checkChildReferenceCids(rs, referenceCid);
      }
      return rs;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.resource", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.resource.wait", waitTime.getTime());
        // Database time is reported only when a fetch ran; on a cache hit it stays zero and is not
        // recorded.
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.resource.database", databaseTime.getTime());
      }
    }
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified privilege tables. Tables not in cache are then loaded from
   * database in one call and put to the cache.
   */
  public Map<IdCidPair,PrivilegeTable> getResourcePrivilegeTables(List<IdCidPair> idCids, int referenceCid) {
    // The map is pre-filled in request order with null placeholders, so the result keeps the
    // caller's order. A pair that the fetch does not return stays mapped to null. The capacity is
    // twice the count with a load factor of 1.0, so the map never resizes; 10 pairs give a
    // capacity of 20.
    Map<IdCidPair,PrivilegeTable> privTables = new LinkedHashMap<>(idCids.size() << 1, 1.0f);
    for (IdCidPair idCid : idCids)
      privTables.put(idCid, null);
    List<IdCidPair> idCidsToLoad = null;
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      // This batch privilege lookup locks on resourceLock, while the single-table
      // getResourcePrivilegeTable locks on securityLock.
      resourceLock.readLock().lock();
      if (profile) {
        waitTime.stop();
      }
      try {
        for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
          IdCidPair idCid = (IdCidPair)ii.next();
          PrivilegeTable pt = privTableCache.read(idCid.id, idCid.cid, referenceCid);
          if (pt != null) { // if available in cache, put it directly in the return list
            privTables.put(idCid, pt);
          }
          else { // collect the IdCid pairs that need to be loaded from database
            if (idCidsToLoad == null) idCidsToLoad = new ArrayList<>();
            idCidsToLoad.add(idCid);
          }
        }
      } finally {
        resourceLock.readLock().unlock();
      }
      // This batch path fetches every missing pair without re-reading the cache after the write
      // lock is taken. An entry that another thread cached in the meantime is fetched again and
      // written again.
      if (idCidsToLoad != null) {
        if (profile) {
          waitTime.start();
        }
        resourceLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          if (profile) {
            databaseTime.start();
          }
          Collection fetchedPrivTables = fetchResourcePrivilegeTables(idCidsToLoad, referenceCid);
          if (profile) {
            databaseTime.stop();
          }
          // Fetched tables are keyed by their own resource id and cid, and they are not passed
          // through checkChildReferenceCids.
          for (Iterator ii = fetchedPrivTables.iterator(); ii.hasNext(); ) {
            PrivilegeTable pt = (PrivilegeTable)ii.next();
            privTableCache.write(pt);
            privTables.put(new IdCidPair(pt.getResourceId(), pt.getResourceCid()), pt);
          }
        } finally {
          resourceLock.writeLock().unlock();
        }
      }
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.resources", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.resources.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.resources.database", databaseTime.getTime());
      }
    }
    return privTables;
  }

  /*************************************************************************************************
   * Use cache to retrieve the specified resources. Resources not in cache are then loaded from
   * database in one call and put to the cache.
   */
  Collection getResourceStates(List idCids, int referenceCid, EnumSet<RepositoryConnection.Hint> hints) {
    // The map is pre-filled with null in the order of idCids. Fetched states replace a placeholder
    // only when their own id and cid make an equal key, so the values come back in request order.
    // A pair that is neither cached nor fetched yields a null element.
    Map states = new LinkedHashMap(idCids.size() << 1, 1.0f);
    for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
      states.put(ii.next(), null);
    }
    List<IdCidPair> idCidsToLoad = null;
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      resourceLock.readLock().lock();
      if (profile) {
        waitTime.stop();
      }
      try {
        for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
          IdCidPair idCid = (IdCidPair)ii.next();
          ResourceState rs = resourceCache.read(idCid.id, idCid.cid, referenceCid);
          if (rs != null) { // if available in cache, put it directly in the return list
            checkChildReferenceCids(rs, referenceCid);
            states.put(idCid, rs);
          }
          else { // collect the IdCid pairs that need to be loaded from database
            if (idCidsToLoad == null) idCidsToLoad = new ArrayList<>();
            idCidsToLoad.add(idCid);
          }
        }
      } finally {
        resourceLock.readLock().unlock();
      }
      if (idCidsToLoad != null) {
        if (profile) {
          waitTime.start();
        }
        resourceLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          if (profile) {
            databaseTime.start();
          }
          Collection fetchedStates = fetchResourceStates(idCidsToLoad, referenceCid, hints);
          if (profile) {
            databaseTime.stop();
          }
          // With LAZY_LOAD_DATATYPE the fetched states are returned to the caller but are neither
          // written to the cache nor passed to checkChildReferenceCids. The cache therefore only
          // ever receives states loaded without that hint.
          boolean lazyLoadDatatype = hints != null && hints.contains(RepositoryConnection.Hint.LAZY_LOAD_DATATYPE);
          for (Iterator ii = fetchedStates.iterator(); ii.hasNext(); ) {
            ResourceState rs = (ResourceState)ii.next();
            if (!lazyLoadDatatype) {
              checkChildReferenceCids(rs, referenceCid);
              resourceCache.write(rs);
            }
            states.put(new IdCidPair(rs.id, rs.cid), rs);
          }
        } finally {
          resourceLock.writeLock().unlock();
        }
      }
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.resources", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.resources.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.resources.database", databaseTime.getTime());
      }
    }
    // The returned collection is a view of the map's values in request order, and it may contain
    // nulls.
    return states.values();
  }


  /**
   * Note the argument order: type comes before referenceCid in the fetch call.
   */
  public int[] getResourceIdsByOwner(int userId, int referenceCid, short type) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceIdsByOwner(userId, type, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  protected List getResourceByPattern(String pattern, int referenceCid, int maxResults, boolean ignoreCase, boolean checkPrivileges,
                                      String groupIds) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceByPattern(pattern, referenceCid, maxResults, ignoreCase, checkPrivileges, groupIds);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  /*************************************************************************************************
   * Use cache to retrieve the specified privilege table. If not in cache, retrieve it from database
   * and put it to the cache.
   */
  public PrivilegeTable getResourcePrivilegeTable(int id, int cid, int referenceCid) {
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
      }
      // A cid of -1 asks for the version visible at referenceCid. If none exists, null is returned
      // before any lock is taken, so the wait time stays zero.
      if (cid == -1) {
        cid = findResourceCid(id, referenceCid);
        if (cid == -1) {
          return null;
        }
      }
      if (profile) {
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock for reading when looking at privTables in cache
      if (profile) {
        waitTime.stop();
      }
      PrivilegeTable privTable;
      try {
        privTable = privTableCache.read(id, cid, referenceCid);
      } finally {
        securityLock.readLock().unlock();
      }
      if (privTable == null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock();
        if (profile) {
          waitTime.stop();
        }
        try {
          privTable = privTableCache.read(id, cid, referenceCid);//it may have been put while we were waiting for the lock
          if (privTable == null) {//if this thread was the lucky one it goes in here
            if (profile) {
              databaseTime.start();
            }
            privTable = fetchResourcePrivilegeTable(id, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (privTable != null) {
              privTableCache.write(privTable);
            }
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
      return privTable;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.privileges", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.privileges.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.privileges.database", databaseTime.getTime());
      }
    }
  }


  public int[] getResourceIdsByType(int referenceCid, short type) {
    resourceLock.readLock().lock();
    try {
      // 32100 is passed as the subtype when no subtype is given
      return fetchResourceIdsByType(type, (short) 32100, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  public int[] getResourceIdsByType(int referenceCid, short type, short subType) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceIdsByType(type, subType, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  public List getResourceIdsByAttribute(int referenceCid, short type, String attributeName) {
    resourceLock.readLock().lock();
    try {
      return fetchResourceIdsByAttribute(type, attributeName, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  @Override
  public int findIntrospectedResourcePathTypes(int referenceCid, int datasourceId, Path dataSourcePath,
                                  BlockingQueue<PathType> resourcePathTypes) {
    resourceLock.readLock().lock();
    try {
      return fetchIntrospectedResourcePathTypes(datasourceId, dataSourcePath, resourcePathTypes, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }

  @Override
  public int findIntrospectedResourcePathTypes2(int referenceCid, int datasourceId, Path dataSourcePath,
                                               BlockingQueue<PathTypeSubtype> resourcePathTypes) {
    resourceLock.readLock().lock();
    try {
      return fetchIntrospectedResourcePathTypes2(datasourceId, dataSourcePath, resourcePathTypes, referenceCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  @Override
  public List getUpdatedResources(int lowCid, int highCid) {
    resourceLock.readLock().lock();
    try {
      int localMaxDeleted = getMaxDeletedCid();
      // A range starting before the last deleted CID cannot list deletions, so it is rejected.
      // Equality is allowed here: with a max deleted CID of 500, lowCid 500 passes.
      if (lowCid < localMaxDeleted)
        throw new RepositoryException(2900013, Integer.valueOf(lowCid));
      return fetchUpdatedResources(lowCid, highCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  /*************************************************************************************************
   * Return the commit CID of the most recently deleted resource or member of the repository,
   * fetched once and then kept until reset.
   */
  int getMaxDeletedCid() {
    // -1 marks "not yet fetched". The value is kept until resetMaxDeletedCid. If the fetch itself
    // yields -1, it is repeated on every call.
    if (maxDeleted == -1) maxDeleted = fetchMaxDeletedCid();
    return maxDeleted;
  }


  /*************************************************************************************************
   * Reset the max deleted CID to -1.
   */
  protected void resetMaxDeletedCid() {
    // The next getMaxDeletedCid call then reads the value again from the database.
    maxDeleted = -1;
  }


  /*************************************************************************************************
   * Returns a list of all the members that have been deleted or created since the given cid.
   */
  @Override
  public List getUpdatedMembers(int lowCid, int highCid) {
    resourceLock.readLock().lock();
    try {
      int localMaxDeleted = getMaxDeletedCid();
      // Here equality is rejected: with a max deleted CID of 500, lowCid 500 throws, while
      // getUpdatedResources accepts it.
      if (lowCid <= localMaxDeleted)
        throw new RepositoryException(2900013, Integer.valueOf(lowCid));
      return fetchUpdatedMembers(lowCid, highCid);
    } finally {
      resourceLock.readLock().unlock();
    }
  }


  /*************************************************************************************************
   * Use cache to retrieve the specified member state. If not in cache, retrieve it from database
   * and put it to the cache.
   */
  MemberState getMemberState(int id, int cid, int referenceCid) {
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
      }
      // As with resources, a cid of -1 is resolved against referenceCid first, and null is
      // returned when the member has no such version.
      if (cid == -1) {
        cid = findMemberCid(id, referenceCid);
        if (cid == -1) {
          return null;
        }
      }
      if (profile) {
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock membercache for reading when looking at memberstates in cache
      if (profile) {
        waitTime.stop();
      }
      MemberState rs;
      try {
        rs = memberCache.read(id, cid, referenceCid);
      } finally {
        securityLock.readLock().unlock();
      }
      if (rs == null) {
        if (profile) {
          waitTime.start();
        }
        // The existing note applies here too: the read lock was released above, and the cache is
        // read again once this lock is held.
        securityLock.writeLock().lock(); //must be a write-lock because acquired upgradeable read-lock can deadlock
        if (profile) {
          waitTime.stop();
        }
        try {
          rs = memberCache.read(id, cid, referenceCid); //it may have been put while we were waiting for the lock
          if (rs == null) { //if this thread was the first one it goes in here
            if (profile) {
              databaseTime.start();
            }
            rs = fetchMemberState(id, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (rs != null) {
              memberCache.write(rs);
            }
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    return rs;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.member", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.member.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.member.database", databaseTime.getTime());
      }
    }
  }


  /*************************************************************************************************
   * Use cache to retrieve the specified member state. If not in cache, retrieve it from database
   * and put it to the cache.
   */
  public MemberState getMemberState(int domainId, String name, short subtype, int referenceCid) {
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
      }
      // The cid is looked up by domain, name and subtype before the cache is consulted, so a
      // member unknown at referenceCid returns null without locking.
      int cid = findMemberCid(domainId, name, subtype, referenceCid);
      if (cid == -1) {
        return null;
      }
      if (profile) {
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock membercache for reading when looking at memberstates in cache
      if (profile) {
        waitTime.stop();
      }
      MemberState rs;
      try {
        rs = memberCache.read(domainId, name, subtype, cid, referenceCid);
      } finally {
        securityLock.readLock().unlock();
      }
      if (rs == null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock(); //must be a write-lock because acquired upgradeable read-lock can deadlock
        if (profile) {
          waitTime.stop();
        }
        try {
          rs = memberCache.read(domainId, name, subtype, cid, referenceCid); //it may have been put while we were waiting for the lock
          if (rs == null) { //if this thread was the first one it goes in here
            if (profile) {
              databaseTime.start();
            }
            rs = fetchMemberState(domainId, name, subtype, cid, referenceCid);
            if (profile) {
              databaseTime.stop();
            }
            if (rs != null) {
              memberCache.write(rs);
            }
          }
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    return rs;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.member", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.member.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.member.database", databaseTime.getTime());
      }
    }
  }


  /*************************************************************************************************
   * Use cache to retrieve the specified member states. Member states not in cache are then loaded
   * from database in one call and put to the cache.
   */
  List getMemberStates(List idCids, int referenceCid) {
    // Unlike getResourceStates, the result holds cached states first and fetched states after
    // them, not request order. Pairs that are found in neither place are left out, so the list can
    // be shorter than idCids.
    List states = new ArrayList(idCids.size());
    List idCidsToLoad = null;
    boolean profile = ServerProfile.isDetailedProfilingOn();
    ProfileTime totalTime = null;
    ProfileTime databaseTime = null;
    ProfileTime waitTime = null;
    if (profile) {
      totalTime = new ProfileTime();
      databaseTime =  new ProfileTime();
      waitTime =  new ProfileTime();
    }
    try {
      if (profile) {
        totalTime.start();
        waitTime.start();
      }
      securityLock.readLock().lock(); //also lock membercache for reading when looking at memberstates in cache
      if (profile) {
        waitTime.stop();
      }
      try {
        for (Iterator ii = idCids.iterator(); ii.hasNext(); ) {
          IdCidPair idCid = (IdCidPair)ii.next();
          MemberState rs = memberCache.read(idCid.id, idCid.cid, referenceCid);
          if (rs != null) { // if available in cache, put it directly in the return list
            states.add(rs);
          }
          else { // collect the IdCid pairs that need to be loaded from database
            if (idCidsToLoad == null) idCidsToLoad = new ArrayList();
            idCidsToLoad.add(idCid);
          }
        }
      } finally {
        securityLock.readLock().unlock();
      }
      if (idCidsToLoad != null) {
        if (profile) {
          waitTime.start();
        }
        securityLock.writeLock().lock(); //must be a write-lock because acquired upgradeable read-lock can deadlock
        if (profile) {
          waitTime.stop();
        }
        try {
          if (profile) {
            databaseTime.start();
          }
          Collection fetchedStates = fetchMemberStates(idCidsToLoad, referenceCid);
          if (profile) {
            databaseTime.stop();
          }
          for (Iterator ii = fetchedStates.iterator(); ii.hasNext(); ) {
            MemberState rs = (MemberState)ii.next();
            memberCache.write(rs);
          }
          // Fetched states are added after all cached ones, in the order the fetch returns them.
          states.addAll(fetchedStates);
        } finally {
          securityLock.writeLock().unlock();
        }
      }
    return states;
    } finally {
      if (profile) {
        totalTime.stop();
        ServerProfile.setTime("internal.repository.get.members", totalTime.getTime());
        ServerProfile.setTime("internal.repository.get.members.wait", waitTime.getTime());
        if (databaseTime.getTime() > 0L)
        ServerProfile.setTime("internal.repository.get.members.database", databaseTime.getTime());
      }
    }
  }
}
