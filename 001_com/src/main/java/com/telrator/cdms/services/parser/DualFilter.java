package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Filter for a SELECT that adds a dummy table (services/databases/system/dual)
 * if there is no FROM clause specified
 */
public class DualFilter implements CommandFilter<Select>
{
	@Override
	public void doFilter(Select s, Resolver r, CommandChain chain)
			throws CompositeException
	{
		// A SELECT without FROM gets services/databases/system/dual, placed at the SELECT's
		// position so that errors point at the statement.
		if(s.tableSize() == 0)
		{
			Table t = new Table(new String[] {"services","databases","system","dual"});
			t.setParsedLineNumber(s.getParsedLineNumber());
			t.setParsedColumnNumber(s.getParsedColumnNumber());
			s.addTableRef(t);	
		}

		chain.doFilter(s);
	}

}
