/*
 * Resolves each WITH element of a query in list order, gives it a column list typed from its
 * projections, and registers it with the resolver before passing the query on.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WithFilter implements CommandFilter {

	public WithFilter() {
	}

	/**
	 * Resolves the With clause
	 */
	public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
		QueryExpression query = (QueryExpression) command;
		
		//resolve each with element, fill in its column list and register it with the resolver
		if (query.hasWith()) {
			Iterator it = query.getWithList().iterator();
			while(it.hasNext()) {
				WithElement with = (WithElement) it.next();
				QueryExpression withExpression = with.getExpression();
				// The element's expression is resolved with the outer query's expand-view setting.
				withExpression.setExpandViewSetting(query.getExpandViewSetting());
				withExpression.resolve(resolver);
				
				// Without a column list, projection names must be unique, and they become the
				// column names, with the alias taking precedence over the name.
				if (!with.hasColumnList()) {
					Resolver.checkUniqueQueryProjectionName(with.getExpression(),with.getName(), true);
					
					List list = new ArrayList();
					Selectable[] selectables = with.getExpression().getSelectables();
					for (int j = 0; j < selectables.length; j++) {
						String name = (selectables[j].hasAlias() ? selectables[j].getAlias() : selectables[j].getName());  // $codepro.audit.disable selfAssignment
						Column column = new Column(name);
						list.add(column);
					}
					with.setColumnList(list);
				} else {
					// An explicit list must have one name per projection; for example, WITH w(a,
					// b) AS (SELECT x FROM t) fails with 2909990.
					if (with.getExpression().getSelectables().length != with.getColumnList().size()) {
						throw new ParserException(2909990, new Object[] { with.getName(), new Integer(with.getColumnList().size()), new Integer(with.getExpression().getSelectables().length), new Integer(with.getParsedLineNumber()), new Integer(with.getParsedColumnNumber())});  // $codepro.audit.disable magicNumber
					}
				}
				Selectable[] projections = with.getExpression().getSelectables();
				int j = 0;
				// Columns take their types from the projections by position and resolve to their
				// own names.
				for (Iterator i=with.getColumnList().iterator(); i.hasNext();) {
					Column column = (Column) i.next();
					column.setDataType(projections[j++].getDataType());
					column.setResolvedName(column.getName());
				}
				
				// An element is registered only after its own expression has resolved.
				resolver.addWithClause(with);
			}
		}
		
		chain.doFilter(command);
	}
}
