/*
 * Finds the schema named in a DROP SCHEMA statement under the resolver's container, or under the
 * named catalog when one is given. It checks the schema through the repository, records its data
 * source and metadata ids on the statement, and then continues the chain. A catalog must have
 * subtype -101 and a schema subtype -102. A missing or wrongly typed one raises a
 * ParserRuntimeException that carries the name, the parent path and the source position.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;

/**
 * Drop schema CommandFilter: resolves the schema of the statement and binds
 * its physical data source.
 */
public class DropSchemaFilter implements CommandFilter 
{
	public void doFilter(Command c, Resolver r, CommandChain chain)
	throws CompositeException 
	{
		DropSchema drop = (DropSchema)c;
		RepositoryConnection repoConn = ((ResolverImpl)r).getRepository();

		if (!(r instanceof ResolverFullyQualified)) {
			Object[] objects = { new Integer(drop.getParsedLineNumber()),
					new Integer(drop.getParsedColumnNumber()) };
			throw new ParserRuntimeException(2920290, objects);
		}

		Container container = ((ResolverFullyQualified)r).getContainer();
		
		Metadata schema = null;
		// Step 1: Resolve schema metadata, optionally below a catalog.
		if (drop.hasCatalog()) {
			// A catalog that is absent or not of subtype -101 gives 2920270. A missing schema
			// under it gives 2920280, the same code as in the branch with no catalog.
			Metadata meta = container.getChild(drop.getCatalog(), (short) 1, false);
			if (meta != null && meta.getSubType() == -101) {
				schema = meta.getChild(drop.getSchema(), (short) 1, false);
				if (schema == null || schema.getSubType() != -102) {
					Object[] objects = { drop.getSchema(), meta.getPath(), new Integer(drop.getParsedLineNumber()),
							new Integer(drop.getParsedColumnNumber()) };
					throw new ParserRuntimeException(2920280, objects);
				}
			} else {
				Object[] objects = { drop.getCatalog(), container.getPath(), new Integer(drop.getParsedLineNumber()),
						new Integer(drop.getParsedColumnNumber()) };
				throw new ParserRuntimeException(2920270, objects);
			}
		} else {
			schema = container.getChild(drop.getSchema(), (short) 1, false);
			if (schema == null || schema.getSubType() != -102) {
				Object[] objects = { drop.getSchema(), container.getPath(), new Integer(drop.getParsedLineNumber()),
						new Integer(drop.getParsedColumnNumber()) };
				throw new ParserRuntimeException(2920280, objects);
			}
		}
		
		// Step 2: Check access to the schema and resolve its data source.
		repoConn.getResource(schema.getId(), 2);
		// The schema's data source must be in the resolver's cache and be physical. Otherwise an
		// IllegalArgumentException with no message is thrown.
		DataSource ds = ((ResolverImpl)r).getCachedDataSource(schema.getDatasourceId());		
		if (ds == null) {
			throw new IllegalArgumentException();
		}
		if (!ds.isPhysical()) {
			throw new IllegalArgumentException();
		}
		
		drop.setDatasourceMetaData(ds);
		drop.setDatasourceMetadataId(schema.getDatasourceId());
		drop.setSchemaMetadataId(schema.getId());
		
		chain.doFilter(c);
	}
}
