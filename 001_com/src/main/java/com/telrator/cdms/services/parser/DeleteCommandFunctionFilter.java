package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class DeleteCommandFunctionFilter implements CommandFilter
{
	
	/**
	 * Filter for a DELETE statement that makes sure the functions and
	 * predicates of the where clause are correctly bound.
	 */
	@Override
	public void doFilter(Command c, Resolver resolver, CommandChain chain) throws CompositeException
	{
		// Resolve the functions in the WHERE clause
		Delete delete = (Delete)c;
		// Functions are resolved before predicates. Predicate binding runs only after function
		// resolution succeeds, and a DELETE without a WHERE clause skips both.
		WhereNode where = delete.getWherenode();
		if (where != null) {
			ResolveFunctionWhereNodeVisitor whereNodeVisitor = new ResolveFunctionWhereNodeVisitor(resolver);
			whereNodeVisitor.visit(where);
			if (whereNodeVisitor.getStatus() == false) {
				throw whereNodeVisitor.getException();
			} else {
				ResolvePredicateWhereNodeVisitor visitor = new ResolvePredicateWhereNodeVisitor(resolver);
				visitor.visit(where);
				if (visitor.getStatus() == false) {
					throw visitor.getException();
				} else if (visitor.replacement != null) {
					delete.setWherenode(visitor.replacement);
					visitor.replacement = null; // clearing the state
				}
			}
		}
		
		// Pass on to next filter in the chain
		chain.doFilter(c);
	}

}
