/*
 * Binds a DROP INDEX statement to the data source of the resolver's container, then continues the
 * chain. It needs a ResolverFullyQualified, because that type supplies the container, and the
 * resolver is also cast to ResolverImpl. Any other resolver raises a parse error that carries the
 * statement's position.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;

public class DropIndexFilter implements CommandFilter
{

	@Override
	public void doFilter(Command c, Resolver r, CommandChain chain)
		throws CompositeException
	{
		if(! (r instanceof ResolverFullyQualified)){
			Object[] objects = {new Integer(c.getParsedLineNumber()),
					new Integer(c.getParsedColumnNumber())};
			throw new ParserRuntimeException(2920290, objects);
		}
		
		DropIndex statement = (DropIndex) c;
		((ResolverImpl)r).getRepository();
		
		int dsId = ((ResolverFullyQualified)r).getContainer().getDatasourceId();
		DataSource ds = ((ResolverImpl)r).getCachedDataSource(dsId);
		
		statement.setDatasourceMetaData(ds);
		statement.setDatasourceMetadataId(dsId);
		
		chain.doFilter(c);

	}
}
