/*
 * Holds two queues of linkable resource ids that are fed together: one of ids waiting to be cached
 * and one of ids to report as updates. Producers call add, which puts each id on both queues, and
 * consumers reach each queue through its getter. getIntrospectableResourceIdCacheEntries empties
 * the to-cache queue and walks the drained ids, looking up each parent's entry by its path string.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.repository.LinkableResourceId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IntrospectableResourceIdQueues {
  private LinkedBlockingQueue<LinkableResourceId> introspectableResourceIdsToCache;
  private BlockingQueue<LinkableResourceId> introspectableResourceIdsUpdates;

  public IntrospectableResourceIdQueues(LinkedBlockingQueue<LinkableResourceId> introspectableResourceIds,
                                        BlockingQueue<LinkableResourceId> introspectableResourceIdsUpdates) {
    this.introspectableResourceIdsToCache = introspectableResourceIds;
    this.introspectableResourceIdsUpdates = introspectableResourceIdsUpdates;
  }

  /**
   * If a bounded queue is full, add throws IllegalStateException, and by then the first queue may
   * already hold the id.
   */
  public void add(LinkableResourceId resourceId) {
    this.introspectableResourceIdsToCache.add(resourceId);
    this.introspectableResourceIdsUpdates.add(resourceId);
  }

  public LinkedBlockingQueue<LinkableResourceId> getIntrospectableResourceIdsToCache() {
    return introspectableResourceIdsToCache;
  }

  public BlockingQueue<LinkableResourceId> getIntrospectableResourceIdsUpdates() {
    return introspectableResourceIdsUpdates;
  }

  public Collection<IntrospectableResourceIdCacheEntry> getIntrospectableResourceIdCacheEntries() {
    Map<String, IntrospectableResourceIdCacheEntry> cacheEntryMapByPathStrings = new HashMap<String, IntrospectableResourceIdCacheEntry>();

    Set<LinkableResourceId> resourceIdSet = new HashSet<LinkableResourceId>();
    // drainTo removes every id queued so far, so a later call sees only ids added since then, and
    // the set collapses duplicate ids.
    this.getIntrospectableResourceIdsToCache().drainTo(resourceIdSet);
    Set<LinkableResourceId> resourceIdSetCopy = new HashSet<LinkableResourceId>(resourceIdSet);

    for (LinkableResourceId resourceId : resourceIdSetCopy) {
      // if cache entry exists for parent of this resource, get id
      String parentPath = resourceId.getResourceId().getPath().getParent();
      // -1 stands for no entry found under the parent's path string.
      int parentId = -1;
      if (cacheEntryMapByPathStrings.containsKey(parentPath)) {
        parentId = cacheEntryMapByPathStrings.get(parentPath).getId();
      }

      String resourcePathName = resourceId.getResourceId().getPath().getName();
    }

    return cacheEntryMapByPathStrings.values();
  }
}
