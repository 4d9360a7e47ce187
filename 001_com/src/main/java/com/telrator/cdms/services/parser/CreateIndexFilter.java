/*
 * Checks a CREATE INDEX command before the rest of the chain runs. The resolver must be fully
 * qualified, the cached data source of the resolver's container is attached to the statement, and
 * a column named twice raises error 2920220 with that column's parsed position.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;

import java.util.HashSet;
import java.util.Set;

public class CreateIndexFilter implements CommandFilter {

	public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {
		if (!(r instanceof ResolverFullyQualified)) {
			final Object[] objects={
					new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
			};
			throw new ParserRuntimeException(2920290, objects);
		}

		final CreateIndex statement = (CreateIndex) c;

		((ResolverImpl) r).getRepository();

		final int dsId=((ResolverFullyQualified) r).getContainer().getDatasourceId();

		final DataSource ds=((ResolverImpl) r).getCachedDataSource(dsId);
		statement.setDatasourceMetaData(ds);

		// A name is a repeat when adding it leaves the set size unchanged; names are not
		// lowercased here.
		final Set set=new HashSet();
		for(int j=0; j < statement.getColumnCount(); ++j) {
			final Column column=statement.getColumn(j);
			
			final int size=set.size();
			set.add(column.getName());			
			if(size==set.size()) {
				final Object[] objects={
						column.getName(),
						new Integer(column.getParsedLineNumber()),
						new Integer(column.getParsedColumnNumber())
				};
				throw new ParserRuntimeException(2920220, objects);
			}						
		}
		
		chain.doFilter(c);		
	}
	
}
