/*
 * Exposes a policy resource whose source text and implicit dependency map are kept as ordinary
 * resource attributes. The map is built lazily: when a caller asks for it and it is absent, the
 * cache group dependency API calculates it for this policy, and it is then read back. Clearing the
 * map makes the next read recalculate it.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.CacheGroupApi;
import com.telrator.server.repository.Policy;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class PolicyImpl extends ResourceImpl implements Policy
{
   private static final Logger logger = Logger.getLogger(PolicyImpl.class);
   private static final String ATTR_TEXT = "sourceText";
   private static final String ATTR_IMPLICIT_DEPENDENCY_MAP = "implicitDependencyMap";

   /**
    * Serialises getImplicitDependencyMap on this instance so that at most one thread runs the
    * calculation at a time.
    */
   private final ReentrantLock lock = new ReentrantLock();

   public PolicyImpl(RepositoryConnectionImpl connection, ResourceState state)
   {
      super(connection, state);
   }

   @Override
   public String getText()
   {
      return (String) getAttribute(ATTR_TEXT);
   }

   @Override
   public void setText(String text)
   {
      setAttribute(ATTR_TEXT, text);
   }

   @Override
   public void setImplicitDependencyMap(Map<Integer, Set<Integer>> map)
   {
      if (map == null)
      {
         // A null map removes the attribute, so the next getImplicitDependencyMap triggers a fresh
         // calculation.
         clearAttribute(ATTR_IMPLICIT_DEPENDENCY_MAP);
      }
      else
      {
         setAttribute(ATTR_IMPLICIT_DEPENDENCY_MAP, map);
      }
   }

   @Override
   public Map getImplicitDependencyMap()
   {
      lock.lock();
      try
      {
         Map<Integer, Set<Integer>> map = (Map<Integer, Set<Integer>>) getAttribute(ATTR_IMPLICIT_DEPENDENCY_MAP);
         if (map == null)
         {
            // The calculation is expected to store its result through the attribute, which is
            // re-read afterwards; if nothing is stored, null is returned.
            CacheGroupApi.Dependency.calculateImplicitDependencyGraphForCachePolicy(this);
            map = (Map<Integer, Set<Integer>>) getAttribute(ATTR_IMPLICIT_DEPENDENCY_MAP);
         }
         return map;
      }
      finally
      {
         lock.unlock();
      }
   }
}
