/*
 * Validates a CREATE SCHEMA command and each table it contains, then continues the chain. The
 * schema name must be a valid non-keyword identifier, and an optional catalog must exist under the
 * resolver's container. Unless the command replaces, no schema of subtype -102 may already exist
 * where it would go. Every contained CREATE TABLE gets the same name and column checks as
 * CreateTableFilter and is bound to the container's cached data source.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;

import java.util.Iterator;

public class CreateSchemaFilter implements CommandFilter {
	
	public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {
		if (!(r instanceof ResolverFullyQualified)) {
			final Object[] objects={new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())};
			throw new ParserRuntimeException(2920290, objects);
		}

		final CreateSchema st = (CreateSchema) c;

		// first check to see if it's a valid name.
		if(!ParserUtil.isValidIdentifier(st.getSchema()) || ParserUtil.isSqlKeyWord(st.getSchema())) {
			final Object[] objects={
					st.getSchema(),
					new Integer(st.getParsedLineNumber()),
					new Integer(st.getParsedColumnNumber())
			};
			throw new ParserRuntimeException(2920110, objects);
		}
		
		// ok, now see if the parent container exists
		//
		final ResolverFullyQualified rfq=(ResolverFullyQualified) r;
		final Container container=rfq.getContainer();
		if(st.hasCatalog()) {
			// The catalog must be a child of type 1 with subtype -101; otherwise error 2920270
			// reports it together with the container path.
			final Metadata meta=container.getChild(st.getCatalog(), (short) 1, false);
			if(meta==null || meta.getSubType()!=-101) {
				final Object[] objects={
						st.getCatalog(),
						container.getPath(),
						new Integer(st.getParsedLineNumber()),
						new Integer(st.getParsedColumnNumber())
				};
				throw new ParserRuntimeException(2920270, objects);
			}
			// With replace set, an existing schema is not an error.
			if(!st.isReplace()) {
				final Metadata schema=meta.getChild(st.getSchema(), (short) 1, false);
				if(schema!=null && schema.getSubType()==-102) {
					final Object[] objects={
							st.getSchema(),
							meta.getPath(),
							new Integer(st.getParsedLineNumber()),
							new Integer(st.getParsedColumnNumber())
					};
					throw new ParserRuntimeException(2920130, objects);
				}
			}
		} else {
			if(!st.isReplace()) {
				final Metadata schema=container.getChild(st.getSchema(), (short) 1, false);
				if(schema!=null && schema.getSubType()==-102) {
					final Object[] objects={
							st.getSchema(),
							container.getPath(),
							new Integer(st.getParsedLineNumber()),
							new Integer(st.getParsedColumnNumber())
					};
					throw new ParserRuntimeException(2920130, objects);
				}
			}
		}

		if(!st.hasCatalog()) {
			// should check at the db level for existence.			
		}
		
		// The data source is taken from the resolver's container even when a catalog was given,
		// and it is set on the schema and on every table below.
		final DataSource ds=((ResolverImpl) r).getCachedDataSource(container.getDatasourceId());
		st.setDatasourceMetaData(ds);
		st.setDatasourceMetadataId(ds.getId());
		
		// check each of the elements
		for (final Iterator it=st.getSchemaElements().iterator(); it.hasNext(); ) {
			// Each schema element is cast to CreateTable, so any other element kind fails with
			// ClassCastException.
			final CreateTable ct = (CreateTable)it.next();
			
			// check table names
			if(!ParserUtil.isValidIdentifier(ct.getTableName()) || ParserUtil.isSqlKeyWord(ct.getTableName())) {
				final Object[] objects={
						ct.getTableName(),
						new Integer(ct.getTable().getParsedLineNumber()),
						new Integer(ct.getTable().getParsedColumnNumber())
				};
				throw new ParserRuntimeException(2920110, objects);
			}
			
			// A table that names its own schema or catalog must match the enclosing statement; a
			// mismatch throws IllegalArgumentException rather than a parser error.
			if (ct.getTable().hasSchemaString()) {
				if(!st.getSchema().equals(ct.getTable().getSchema())) {
					throw new IllegalArgumentException();
				}
			}
			if (ct.getTable().hasCatalogString()) {
				if(!st.getSchema().equals(ct.getTable().getSchema())) {
					throw new IllegalArgumentException();					
				}
				if(!ct.getTable().getCatalog().equals(st.getCatalog())) {
					throw new IllegalArgumentException();					
				}
			}
			
			// check column names and data types
			CreateTableFilter.checkColumns(ct);
						
			ct.setDatasourceMetaData(ds);
			ct.setDatasourceMetadataId(ds.getId());
		}
		
		chain.doFilter(c);
	}

}
