/*
 * Groups cacheable resources under cache policies and works out the relations among them. A
 * resource joins a policy through its cachePolicy attribute, which holds the policy's path (see
 * MetaData). A policy's members are its repository dependents, filtered to valid cache sources by
 * getAllResourcesUsingCachePolicy, which nearly every other routine here starts from. Dependency
 * builds the member-to-member dependency map stored on a policy and the set of other policies a
 * policy depends on. It uses DependencyCollector with a stop rule that halts at policies and their
 * members. Validation uses these results to reject mixed storage types, problem members, and
 * memberships that would make a policy depend on itself.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.ApiResources;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.server.cache.CacheException;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.repository.primitives.Classifier;
import com.telrator.server.repository.primitives.DependencyCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheGroupApi {
    static Logger logger = Logger.getLogger(CacheGroupApi.class);

    public static Metadata getCachePolicy(Metadata resource) {
        Metadata cachePolicyMeta = null;
        // Returns null when the resource has no cachePolicy attribute, when it is empty, or when
        // the lookup yields nothing; callers treat null as "not in a policy".
        String cachePolicyPathname = MetaData.getCachePolicyPath(resource);
        if (!StringPrimitives.isNullOrEmpty(cachePolicyPathname)) {
            cachePolicyMeta = resource.getConnection().getResource(
                    new Path(cachePolicyPathname), (short) 20);
        }
        return cachePolicyMeta;
    }

    /**
     * Return cache policy for a resource. Technically this should be a cache sub-policy. We will revisit when we support sub policies
     */
    public static Metadata getCacheSubPolicy(Metadata resource) {
        // No separate sub-policy lookup exists, so this returns exactly what getCachePolicy
        // returns.
        return CacheGroupApi.getCachePolicy(resource);
    }

    /**
     * Return all the resources in a cache policy which are valid cache sources.
     */
    public static List<Resource> getAllResourcesUsingCachePolicy(Metadata cachePolicy) {
        // Anything that is not a cache policy is rejected with CacheException rather than yielding
        // an empty list.
        if(!isCachePolicy(cachePolicy)) {
            throw new CacheException(1900071, cachePolicy.getName());
        }

        RepositoryConnection repoConn = cachePolicy.getConnection();
        Collection<Dependent> deps = repoConn.getDependents(cachePolicy);
        // Each dependent is looked up by id alone, with -1 in the second slot of every pair.
        List<IdCidPair> idCidPairs = new ArrayList<IdCidPair>();
        for(Dependent dep : deps) {
            idCidPairs.add(new IdCidPair(dep.getId(), -1));
        }

        List<Resource> resources = repoConn.getResources(idCidPairs);

        // Filter out non datasource
        for(Iterator<Resource> iterator = resources.iterator(); iterator.hasNext();) {
            Resource r = iterator.next();
            if(!CacheApi.isValidSource(r)) {
                iterator.remove();
            }
        }

        return resources;
    }

    public static boolean isCachePolicy(Metadata meta) {
        // Both the type and the subtype must match. getCachePolicy and validateCachePolicyMember
        // look policies up with the same type code.
        return meta.getType() == 20 && meta.getSubType() == -200;
    }

    public static boolean isSubPolicy(Metadata meta) {
        return false;
    }

    public static class Dependency {

        /**
         * Clearing the map drops any stored graph; calculateImplicitDependencyGraphForCachePolicy
         * builds a fresh one.
         */
        public static void invalidateImplicitDependencyGraphForCachePolicy(Policy cachePolicy) {
            cachePolicy.setImplicitDependencyMap(null);
        }

        /**
         * Computes the implicit dependencies between the resources belonging to the same cache policy
         * and stores them on the cache policy.
         */
        public static void calculateImplicitDependencyGraphForCachePolicy(Policy cachePolicy) {
            List<Resource> resourcesInCacheGroup = CacheGroupApi.getAllResourcesUsingCachePolicy(cachePolicy);
            Map<Integer, Set<Integer>> implicitDependencyMap = new HashMap<Integer, Set<Integer>>();
            // The same id set is passed to DependencyCollector and later used to keep only
            // in-group ids. It includes the policy's own id, which is removed again from each
            // result below.
            Set<Integer> resourceIdsInCacheGroup = new HashSet<Integer>();
            resourceIdsInCacheGroup.add(cachePolicy.getId());
            for(Resource r : resourcesInCacheGroup) {
                resourceIdsInCacheGroup.add(r.getId());
            }
            RepositoryConnection repoConn = cachePolicy.getConnection();
            // The connection is made writable before the loop and before the finished map is
            // stored on the policy.
            repoConn.makeWritable();
            for(Resource r : resourcesInCacheGroup) {
                Set<Integer> dependencyResourceIds = DependencyCollector.collectDependencies(r, Classifier.Classification.RELATIONAL_TABLE_OR_VIEW,
                        resourceIdsInCacheGroup, true);

                dependencyResourceIds.remove(cachePolicy.getId()); // a cache policy cannot depend on itself
                // remove resources which are not part of cache policy
                dependencyResourceIds.retainAll(resourceIdsInCacheGroup);
                // Example: a policy with id 10 has members 11 and 12, and 12 reads from 11. Member
                // 12 maps to {11}, while member 11, with no in-group dependency left, gets no
                // entry at all.
                if(!dependencyResourceIds.isEmpty()) {
                    // only resources which implicit dependencies are persisted
                    implicitDependencyMap.put(r.getId(), dependencyResourceIds);
                }
            }
            cachePolicy.setImplicitDependencyMap(implicitDependencyMap);
            if (logger.isDebug()) {
                logger.debug("Dependency map for Cache Policy " + cachePolicy.getName() + " : " + implicitDependencyMap);
            }
        }

        /**
         * For one member, collects the ids of every other cache policy that any of its
         * table-or-procedure dependencies belongs to; the given policy's own id is excluded. The
         * StringBuilder only gathers paths for the debug line.
         */
        private static Set<Integer> getTransitiveCachePolicyDependenciesFromResource(Policy cachePolicy, Resource resource) {
            Set<Integer> cachePolicyDependencyOnResource = new HashSet<Integer>();
            RepositoryConnection repoConn = resource.getConnection();
            StringBuilder sb = new StringBuilder();
            Set<Integer> dependencyResourceId = DependencyCollector.collectDependencies(resource,
                    Classifier.Classification.TABLE_OR_PROCEDURE, null, true);
            for(Integer resId : dependencyResourceId) {
                Resource res = repoConn.getResource(resId);
                Metadata cachePolicyDependency = getCachePolicy(res);
                if(cachePolicyDependency != null && cachePolicy.getId() != cachePolicyDependency.getId()) {
                    cachePolicyDependencyOnResource.add(cachePolicyDependency.getId());
                    if (logger.isDebug()) {
                        sb.append(cachePolicyDependency.getPath()).append(", ");
                    }
                }
            }
            if (logger.isDebug()) {
            if (sb.length() > 0) {
                // Removes the comma of the trailing ", " separator before logging.
                sb.delete(sb.length() - 2, sb.length() - 1);
            }
            logger.debug("Dependency of Cache Policy on resource " + resource.getPath()
                    + " is " + cachePolicy.getName() + " : " + sb.toString());
            }
            return cachePolicyDependencyOnResource;
        }

        /**
         * Takes the union over all members of getTransitiveCachePolicyDependenciesFromResource, so
         * a policy is included if any member reaches it.
         */
        private static Set<Integer> getTransitiveCachePolicyDependencies(Policy cachePolicy) {
            // Step 1: Get all resources in this policy
            List<Resource> resourcesInPolicyPolicy = getAllResourcesUsingCachePolicy(cachePolicy);
            // Step 2: Take union of cache policy dependencies from each resource
            Set<Integer> cachePolicyDependencySet = new HashSet<Integer>();
            for(Resource resource : resourcesInPolicyPolicy) {
                Set<Integer> cachePolicyDependencyOnResource =
                        getTransitiveCachePolicyDependenciesFromResource(cachePolicy, resource);
                cachePolicyDependencySet.addAll(cachePolicyDependencyOnResource);
            }
            return cachePolicyDependencySet;
        }

        /**
         * Unlike the transitive variant, traversal halts at any policy or policy member through
         * StopIdentifierForResourceBelongingToCachePolicy. Only the nearest policies behind each
         * member are therefore reported.
         */
        public static Set<Integer> getDirectCachePolicyDependencies(Policy cachePolicy) {
            Set<Integer> result = new HashSet<Integer>();
            RepositoryConnection repoConn = cachePolicy.getConnection();
            List<Resource> resourcesInCachePolicy = getAllResourcesUsingCachePolicy(cachePolicy);
            for(Resource resource : resourcesInCachePolicy) {
                Set<Integer> dependencyResourceId = DependencyCollector.collectDependenciesWithStopFunction(resource,
                        Classifier.Classification.TABLE_OR_PROCEDURE, new StopIdentifierForResourceBelongingToCachePolicy(), true);
                for(Integer resId : dependencyResourceId) {
                    Resource res = repoConn.getResource(resId);
                    // Policy resources reached by the traversal are skipped; only the policy
                    // owning a reached resource is counted.
                    if(isCachePolicy(res)) {
                        continue;
                    } else {
                        Metadata cp = getCachePolicy(res);
                        if(cp != null) {
                            result.add(cp.getId());
                        }
                    }
                }
            }
            // A member reached through another member of the same policy would add this policy's
            // own id, so that id is dropped here.
            result.remove(cachePolicy.getId()); // remove any self dependency of a policy
            if (logger.isDebug()) {
            logger.debug("Cache policies dependencies of " + cachePolicy.getPath() + " to other cache policies are " + Arrays.toString(result.toArray()));
        }
            return result;
        }
    }

    public static class MetaData {
        /**
         * A null path removes the attribute entirely instead of storing null.
         */
        public static void setCachePolicyPath(Metadata meta, String newCachePolicy) {
            if (newCachePolicy == null) {
                meta.clearAttribute("cachePolicy");
            } else {
                meta.setAttribute("cachePolicy", newCachePolicy);
            }
        }

        public static String getCachePolicyPath(Metadata meta) {
            Object obj = meta.getAttribute("cachePolicy");
            // A missing attribute and a non-String value both read as "no policy".
            if(obj != null && obj instanceof String) {
                return (String) obj;
            } else {
                return null;
            }
        }
    }


    public static class Validation {

        /**
         * Performs validation on a Cache Policy.
         * @param cachePolicy the cache policy to validate
         * @return an error message, or null if the cache policy is valid
         */
        public static String validateCachePolicy(Resource cachePolicy) {
            // A null policy is an error, not a validation message; every other failure comes back
            // as a string.
            if (cachePolicy == null) {
                throw new CacheException(1900018);
            }

            //Step 1 : All data sources associated should exist and be configured.
            String errorMsg = CacheApi.checkResourceDataSourceConfig(cachePolicy.getConnection(), cachePolicy, true);
            // Checks run in order, and the first failing step's message is returned, so later
            // steps assume the earlier ones passed.
            if (errorMsg != null) {
                return errorMsg;
            }
            // Step 2 : All resources in a cache policy should be homogeneous in storage type :
            errorMsg = validateIfCachePolicyHomogeneous(cachePolicy);
            if (errorMsg != null) {
                return errorMsg;
            }

            // Step 3 : No resource in the cache policy should have problems.
            List<Resource> resourceList = CacheGroupApi.getAllResourcesUsingCachePolicy(cachePolicy);
            StringBuilder sb = new StringBuilder();
            int ctr = 1;
            for (Resource resource : resourceList) {
                // Each member with a positive impact level adds a numbered entry. For example, two
                // bad members give "Problem(s) encountered :1 - "/a" using the cache policy: "P" :
                // msg. 2 - ...".
                if (resource.getImpactLevel() > 0) {
                    if (sb.length() == 0) {
                        sb.append("Problem(s) encountered :");
                    }
                    sb.append(ctr++).append(" - ");
                    sb.append("\"").append(resource.getPath()).append("\" using the cache policy: \"")
                            .append(cachePolicy.getName())
                            .append("\" : ").append(resource.getImpactMessage()).append(". ");
                }
            }
            if (sb.length() > 0) {
                return sb.toString();
            }
            return null;
        }

        public static String validateCachePolicyMember(Resource resource, String cachePolicyPathname) {
            if (resource == null) {
                throw new CacheException(1900018);
            }
            Resource cachePolicy = null;
            // A null path skips the lookup. It then ends with message 9901700 below, as does a
            // path that does not resolve to a cache policy.
            if(cachePolicyPathname != null) {
                cachePolicy = resource.getConnection().getResource(
                        new Path(cachePolicyPathname), (short) 20);
            }

            if (cachePolicy != null && isCachePolicy(cachePolicy)) {
                // A pull based incremental resource cannot be part of a cache policy.
                if(CacheApi.MetaData.isPullBasedIncremental(resource)) {
                    return ApiResources.getBundleMessage(9901704, new Object[]{resource.getName(), cachePolicyPathname});
                }

                //Step 1 : All resources in a cache policy should be homogeneous in storage type :
                String errMsg = validateIfCachePolicyHomogeneous(cachePolicy);
                if (errMsg != null) {
                    return errMsg;
                }
                // Step 2 : Dependent members of cache policy should not have dependency on this resource
                //1) Compute direct dependencies of this resource, stopping at resources belonging to a cache policy
                Set<Integer> firstLevelDependencyInCachePolicy = DependencyCollector.collectDependenciesWithStopFunction(resource,
                        Classifier.Classification.RELATIONAL_TABLE_OR_VIEW, new StopIdentifierForResourceBelongingToCachePolicy(), true);
                //2) Find all upstream cache policies
                Set<Policy> firstLevelCachePolicySet = new HashSet<Policy>();
                // Each upstream resource that belongs to a policy contributes that policy to the
                // set checked next.
                for(Integer resId : firstLevelDependencyInCachePolicy) {
                    Resource res = resource.getConnection().getResource(resId);
                    Policy cp = (Policy)getCachePolicy(res);
                    if(cp != null) {
                        firstLevelCachePolicySet.add(cp);
                    }
                }
                //3) Collect the cache policy dependencies of these upstream cache policies
                for(Policy firstLevelCachePolicy : firstLevelCachePolicySet) {
                    // If an upstream policy already depends on the target policy, adding this
                    // resource would close a cycle. Example: resource R reads from X in policy P2,
                    // and a member of P2 reads from a member of the target P1. P1 would then
                    // depend on P2 and P2 on P1.
                    Set<Integer> cpDeps = Dependency.getTransitiveCachePolicyDependencies(firstLevelCachePolicy);
                    if (logger.isDebug()) {
                        logger.log("Dependencies on cache policy " + firstLevelCachePolicy.getName() + ":");
                        for(Integer cp : cpDeps) {
                            logger.log(resource.getConnection().getResource(cp).getName());
                        }
                    }
                    //4) Return error if the target cache policy is an upstream dependency
                    if(cpDeps.contains(cachePolicy.getId())) {
                        return ApiResources.getBundleMessage(9901702,
                                new Object[]{resource.getName(), cachePolicyPathname});
                    }
                }
                return null;
            } else {
                return ApiResources.getBundleMessage(9901700, new Object[]{cachePolicyPathname});
            }
        }

        private static String validateIfCachePolicyHomogeneous(Resource cachePolicy) {
            // A policy counts as automatic only when its storage type is exactly AUTOMATIC. Each
            // member must match it: automatic with automatic, or any other type with any other
            // type.
            boolean isCachePolicyAuto = "AUTOMATIC".
                    equals(CacheApi.getStorageType(cachePolicy));
            List<Resource> resourceList = CacheGroupApi.getAllResourcesUsingCachePolicy(cachePolicy);
            for(Resource r : resourceList) {
                if((isCachePolicyAuto && "AUTOMATIC".
                        equals(CacheApi.getStorageType(r))) ||
                        (!isCachePolicyAuto && !"AUTOMATIC".
                                equals(CacheApi.getStorageType(r)))) {
                } else {
                    // Example: a non-automatic policy with one AUTOMATIC member returns the
                    // message for that member at once, and the remaining members are not checked.
                    return ApiResources.getBundleMessage(9901703,
                            new Object[]{r.getPath().toString(), cachePolicy.getName()});
                }
            }
            return null;
        }
    }

    private static final class StopIdentifierForResourceBelongingToCachePolicy implements DependencyCollector.StopIdentifier {
        /**
         * Stops at any cache policy and at any resource whose cachePolicy attribute resolves, so
         * traversal does not pass through a grouped member.
         */
        public boolean isStopNode(Resource resource) {
            if(CacheGroupApi.isCachePolicy(resource)) {
                return true;
            }
            Metadata cachePolicyOfResource = getCachePolicy(resource);
            if(cachePolicyOfResource != null) {
                return true;
            }
            return false;
        }
    }
}
