/*
 * Validates an ALTER TABLE command against repository metadata and fills in its data source and
 * table metadata ids before passing it on. The resolver must be both fully qualified and a
 * ResolverImpl, because the container's data source id, the cached DataSource and the repository
 * all come from it.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

public class AlterTableFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver, CommandChain chain)
            throws CompositeException {
        // Other resolvers are rejected with parser error 2920290, carrying the command's parsed
        // line and column.
        if (!(resolver instanceof ResolverFullyQualified)) {
            Object[] objects = new Object[] {
                    new Integer(command.getParsedLineNumber()),
                    new Integer(command.getParsedColumnNumber())};
            throw new ParserRuntimeException(2920290,
                                             objects);
        }

        AlterTable alter = (AlterTable)command;

        alter.setDatasourceMetadataId(((ResolverFullyQualified)resolver).getContainer().getDatasourceId());

        DataSource ds = ((ResolverImpl)resolver).getCachedDataSource(alter.getDatasourceMetadataId());
        alter.setDatasourceMetaData(ds);

        // a table that cannot be resolved is passed on down the chain
        try {
            resolver.resolveTable(alter.getTable());
        } catch (ParserException pe) {
            // Only error code 2906435 is tolerated, and the command then goes on without a table
            // metadata id; any other ParserException propagates.
            if (pe.getErrorCode() == 2906435) {
                chain.doFilter(command);
                return;
            }
            throw pe;
        }

        RepositoryConnection repoConn = ((ResolverImpl)resolver).getRepository();
        Resource resource = repoConn.getResource(alter.getTable().getMetadataId());

        // The resource must exist, have subtype -120 and a nonzero data source id, and the data
        // source must be present and physical; each failed check throws IllegalArgumentException.
        if (resource == null) {
            throw new IllegalArgumentException();
        }

        if (resource.getSubType() != -120) {
            throw new IllegalArgumentException();
        }

        if (resource.getDatasourceId() == 0) {
            throw new IllegalArgumentException();
        }

        repoConn.getResource(resource.getId(), 2);

        if (ds == null) {
            throw new IllegalArgumentException();
        }

        if (!ds.isPhysical()) {
            throw new IllegalArgumentException();
        }

        // Set only once every check has passed.
        alter.setTableMetadataId(resource.getId());

        chain.doFilter(command);
    }

}
