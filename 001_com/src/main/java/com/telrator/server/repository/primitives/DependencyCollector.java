/*
 * Walks the repository dependency graph starting from one resource, resolving each Dependency by
 * path and type through that resource's own connection. One walk gathers Dependency entries whose
 * type is in a given set, plus the nearest ancestor of that type for each visited resource. The
 * other walks gather ids of resources matching a Classification, either following dependencies
 * forward or, in collectDependents, following getDependents edges. Each walk keeps a set of seen
 * ids, seeded with the start resource, which stops the walk from looping forever on a cycle.
 */
package com.telrator.server.repository.primitives;

import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DependencyCollector {

    private DependencyCollector() {

    }

    /**
     * Decides whether collectDependenciesWithStopFunction records a resource instead of walking
     * past it.
     */
    public interface StopIdentifier {
        public boolean isStopNode(Resource resource);
    }

    public static Set<Dependency> collectDependencies(Resource resource, Set<Short> types) throws Exception {
        RepositoryConnection repoConn = resource.getConnection();

        Set<Dependency> result = new HashSet<Dependency>();
        Dependency parentDependency = getParent(resource, types);
        if(parentDependency != null) {
            result.add(parentDependency);
        }
        List<Dependency> todo = resource.getDependencies();
        Set<Integer> seenIds = new HashSet<Integer>();
        seenIds.add(resource.getId());
        while(!todo.isEmpty()) {
            Dependency dependency = todo.remove(0);
            if(types.contains(dependency.getType())) {
                result.add(dependency);
            }
            Resource dependencyResource = repoConn.getResource(dependency.getPath(), dependency.getType());
            if (dependencyResource == null) {
                throw new Exception("Resource " + dependency + " not found.");
            }
            if (!seenIds.add(dependencyResource.getId())) {
                continue;
            }
            parentDependency = getParent(dependencyResource, types);
            if (parentDependency != null) {
                result.add(parentDependency);
            }
            todo.addAll(dependencyResource.getDependencies());
        }
        return result;
    }

    /**
     * Depth-first, because children are both pushed and popped at index 0. Direct dependencies are
     * pushed without a seen check, and unresolved ones are skipped silently. Each popped resource
     * is recorded if it matches, and its dependencies are followed only when transitiveDependency
     * is true and its id is not in stopResourceSet; a null set means no stops. A stop resource is
     * still recorded if it matches.
     */
    public static Set<Integer> collectDependencies(Resource resource, Classifier.Classification classification, Set<Integer> stopResourceSet, boolean transitiveDependency) {
        Set<Integer> dependentResourceSet = new HashSet<Integer>();
        List<Resource> stack = new ArrayList<Resource>();
        Set<Integer> seenIds = new HashSet<Integer>();

        RepositoryConnection repoConn = resource.getConnection();
        seenIds.add(resource.getId());

        for (Dependency dependency: (List<Dependency>) resource.getDependencies()) {
            Resource child = repoConn.getResource(dependency.getPath(), dependency.getType());
            if (child == null)
                continue;
            stack.add(0, child);
            seenIds.add(child.getId());
        }
        while (!stack.isEmpty()) {
            Resource res = stack.remove(0);
            if (Classifier.isOf(res, classification)) {
                dependentResourceSet.add(res.getId());
            }
            if (transitiveDependency && (stopResourceSet == null || !stopResourceSet.contains(res.getId()))) {
                for (Dependency dependency: (List<Dependency>) res.getDependencies()) {
                    Resource child = repoConn.getResource(dependency.getPath(), dependency.getType());
                    if (child == null)
                        continue;
                    // Ids are marked seen when pushed rather than when popped, so a resource
                    // reached by two paths is pushed only once.
                    if(seenIds.contains(child.getId())){
                        continue;
                    }
                    stack.add(0, child);
                    seenIds.add(child.getId());
                }
            }
        }

        return dependentResourceSet;
    }

    /**
     * A resource is recorded only when it matches the classification and stopIdentifier calls it a
     * stop node; its dependencies are then not followed. Any other resource is expanded when
     * transitiveDependency is set. A null stopIdentifier records nothing. For example, if A
     * depends on B and B depends on C, and only C matches and is a stop node, B is expanded and
     * only C's id is returned.
     */
    public static Set<Integer> collectDependenciesWithStopFunction(Resource resource, Classifier.Classification classification,
                                                                   StopIdentifier stopIdentifier,
                                                                   boolean transitiveDependency) {
        Set<Integer> dependentResourceSet = new HashSet<Integer>();
        List<Resource> stack = new ArrayList<Resource>();
        Set<Integer> seenIds = new HashSet<Integer>();

        RepositoryConnection repoConn = resource.getConnection();
        seenIds.add(resource.getId());

        for (Dependency dependency: (List<Dependency>) resource.getDependencies()) {
            Resource child = repoConn.getResource(dependency.getPath(), dependency.getType());
            if (child == null) {
                continue;
            }
            stack.add(0, child);
            seenIds.add(child.getId());
        }
        while (!stack.isEmpty()) {
            Resource res = stack.remove(0);
            if (Classifier.isOf(res, classification) && stopIdentifier != null && stopIdentifier.isStopNode(res)) {
                dependentResourceSet.add(res.getId());
            }
            else if (transitiveDependency){
                for (Dependency dependency: (List<Dependency>) res.getDependencies()) {
                    Resource child = repoConn.getResource(dependency.getPath(), dependency.getType());
                    if (child == null)
                        continue;
                    if(seenIds.contains(child.getId())){
                        continue;
                    }
                    stack.add(0, child);
                    seenIds.add(child.getId());
                }
            }
        }

        return dependentResourceSet;
    }

    /**
     * Follows repoConn.getDependents edges instead of dependencies. Only the first level is
     * filtered by classification; every resource reached beyond it is recorded without that check.
     * Expansion is limited by stopResourceSet and transitiveDependency in the same way as in
     * collectDependencies.
     */
    public static Set<Integer> collectDependents(Resource resource, Classifier.Classification classification, Set<Integer> stopResourceSet, boolean transitiveDependency) {
        Set<Integer> dependentResourceSet = new HashSet<Integer>();
        List<Resource> stack = new ArrayList<Resource>();
        Set<Integer> seenIds = new HashSet<Integer>();

        RepositoryConnection repoConn = resource.getConnection();
        seenIds.add(resource.getId());

        for (Dependent dependent: (List<Dependent>) (List) repoConn.getDependents(resource)) {
            Resource parent = repoConn.getResource(dependent.getId());
            if (parent == null || !Classifier.isOf(parent, classification)) {
                continue;
            }
            stack.add(0, parent);
            seenIds.add(parent.getId());
        }

        while (!stack.isEmpty()) {
            Resource res = stack.remove(0);
            dependentResourceSet.add(res.getId());
            if (transitiveDependency && (stopResourceSet == null || !stopResourceSet.contains(res.getId()))) {
                for (Dependent dependent: (List<Dependent>) (List) repoConn.getDependents(res)) {
                    Resource parent = repoConn.getResource(dependent.getId());
                    if (parent == null)
                        continue;
                    if(seenIds.contains(parent.getId())){
                        continue;
                    }
                    stack.add(0, parent);
                    seenIds.add(parent.getId());
                }
            }
        }
        return dependentResourceSet;
    }

    /**
     * Climbs the parent chain and returns a new Dependency, built from type and path, for the
     * nearest ancestor whose type is in types. Returns null when no ancestor qualifies, including
     * when the resource has no parent.
     */
    private static Dependency getParent(Resource resource, Set<Short> types) {
        Resource parent = resource.getParent();
        while (parent != null) {
            if (types.contains(parent.getType())) {
                return new Dependency(parent.getType(), parent.getPath());
            }
            parent = parent.getParent();
        }
        return null;
    }
}
