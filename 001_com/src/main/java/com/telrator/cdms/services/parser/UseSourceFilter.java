/*
 * Handles USE of a datasource path. It looks the path up under the repository root and requires a
 * cached, physical datasource for the resource found. It then re-initialises the chain with a
 * fully qualified resolver for that datasource and continues. An unknown path raises error 2920250
 * with the path and parse position. A missing or non-physical datasource raises
 * IllegalArgumentException.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

public class UseSourceFilter implements CommandFilter {

    public UseSourceFilter() {
    }

    @Override
    public void doFilter(final Command c, final Resolver resolver, final CommandChain chain) throws CompositeException  {

        final RepositoryConnection repoConn = ((ResolverImpl)resolver).getRepository();
        final UseSource use = (UseSource)c;

        // find the datasource resource at the given path
        final Resource resource = repoConn.getResource(new Path(Path.ROOT,use.getPath()), (short) 8, false);
        if ( resource == null ) {
            final Object[] objects = {new Path(Path.ROOT,use.getPath()),
                    new Integer(c.getParsedLineNumber()),
                    new Integer(c.getParsedColumnNumber()) };
            throw new ParserRuntimeException(2920250,objects);
        }

        final DataSource ds = ((ResolverImpl)resolver).getCachedDataSource(resource.getDatasourceId());
        if (ds == null)
            throw new IllegalArgumentException();

        if (!ds.isPhysical()) {
            throw new IllegalArgumentException();
        }

        final ResolverFullyQualified fullyQualifiedResolver = new ResolverFullyQualified(repoConn, resource.getDatasourceId());
        // The chain is re-initialised before continuing, so the remaining filters get the
        // datasource-specific resolver.
        chain.init(fullyQualifiedResolver);
        chain.doFilter(c);
    }
}
