/*
 * Collects the repository dependencies of every resource that the request's query statistics name
 * as a dependency node.
 */
package com.telrator.server.api.core.execute;

import com.telrator.server.qe.QueryDependencyNode;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

@SuppressWarnings({ "rawtypes" })
public class SqlResourceUsage
{
    // Appends to the caller's list without clearing it. Duplicate dependencies shared by several
    // resources are each added again.
    public static void getUsedResourceByQueryPlan (TransactionContext tcontext, Request request, List list)
    {
        RepositoryConnection conn = tcontext.getRepositoryConnection();

        QueryStats qs = request.getQueryStats();

        // With no statistics, the list is left untouched.
        if (qs == null) return;

        for (int i = 0, dependSize = qs.dependencySize(); i < dependSize; i++)
        {
            QueryDependencyNode dnode = qs.getDependencyNode(i);
            int metadataid = dnode.getMetadataId();

            Resource resource = conn.getResource(metadataid);
            // Metadata ids that resolve to no resource are skipped silently.
            if (resource != null)
            {
                List depends = resource.getDependencies();
                if (depends != null)
                {
                    for (int x = 0; x < depends.size(); x++)
                    {
                        Dependency dependency = (Dependency) depends.get(x);
                        list.add(dependency);
                    }
                }
            }
        }
    }
}
