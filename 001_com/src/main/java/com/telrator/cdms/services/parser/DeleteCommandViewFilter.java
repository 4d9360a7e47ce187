/*
 * Handles a DELETE whose target table is not physical. It fetches the view's stored query text,
 * parses it into a query expression, resolves it in phase 2 with the view's metadata id pushed on
 * the resolver, and stores it on the Delete as its composite view. It then walks that tree and
 * throws on constructs that block deleting rows through the view. A physical target goes straight
 * to the next filter. The anonymous visitors in checkCompositeView share a stack of derived-table
 * metadata ids, so createException can name the innermost view that holds a rejected construct.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Metadata;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Filter for a DELETE statement against a view: parses and resolves the view query
 * and checks that rows can be deleted through the view.
 */
public class DeleteCommandViewFilter implements CommandFilter
{
	@Override
	public void doFilter(Command c, Resolver resolver, CommandChain chain) throws CompositeException
	{
		// Physical table, nothing to do
		Delete delete = (Delete)c;
		Table table = delete.getTable();
		// Only non-physical targets need the view expanded, so this branch continues the chain and
		// returns without parsing anything.
		if(resolver.isPhysical(table)){
			chain.doFilter(c);
			return;
		}
		else {
			String query = resolver.getViewQuery(table);
			// A null or blank query means there is no saved view text to parse. The else branch
			// reports this with the same error code as a parse failure, with a fixed message in
			// place of the parser's.
			if(query != null && ! query.trim().equals("")){
				// Create the parser and parse the query
				SqlParser parser = ParserImpl.getParser(query);
				QueryExpression queryExp;
				try {
					// The cast sits inside the try, so a ClassCastException from a result that is
					// not a QueryExpression is wrapped with the view's path and source position,
					// just like a syntax error.
					queryExp = (QueryExpression) parser.start_rule();
				} catch (Exception e) {
					Object[] objects = {ParserUtil.toPath(table.getSlashedName()),
							Integer.toString(table.getParsedLineNumber()),
							Integer.toString(table.getParsedColumnNumber()),
							e.getMessage()};
					throw new ParserException(2902050, objects, e);
				}
				query = null;
				queryExp.setExpandViewSetting(1);
				
				// Resolve the query, which will resolve all views below.
				resolver.push(table.getMetadataId());
				// The phase and the pushed metadata id are saved and then restored after resolve,
				// so later filters see the resolver as it was before this view was expanded.
				int phase = resolver.getPhase();
				resolver.setPhase(2);
				queryExp.resolve(resolver);
				resolver.setPhase(phase);
				resolver.pop();
				
				// Set before the check, because checkCompositeView reads the tree back from the
				// Delete.
				delete.setCompositeView(queryExp);

				// Throws a ParserRuntimeException on the first unsupported construct, so the chain
				// continues only for a view tree that passes every check.
				checkCompositeView(delete, resolver);
				
				chain.doFilter(c);
			} else {
				String msg = "View is newly created and has not been saved.";
				Object[] objects = {ParserUtil.toPath(table.getSlashedName()),
						Integer.toString(table.getParsedLineNumber()),
						Integer.toString(table.getParsedColumnNumber()),
						msg};
				throw new ParserException(2902050, objects);
			}
		}
	}
	
	
	/**
	 * Throws on NonJoinQueryExpression, DISTINCT, GROUP BY, HAVING, timeseries clauses, scalar
	 * subqueries, any query nested in a WHERE, joined tables, stored procedures and derived tables
	 * over system paths. Each derived table visits its own query with the same visitor, so nested
	 * views are checked to any depth.
	 */
	private void checkCompositeView(final Delete delete, final Resolver resolver)
		throws CompositeException
	{
		// Holds the metadata ids of the derived tables now being visited, innermost last. When it
		// is empty, the construct sits directly in the target view's own query.
		final LinkedList stack = new LinkedList();
		
		
		// Check for unsupported operations in views
		DefaultCommandVisitor commandVisitor = new DefaultCommandVisitor() {
		
			public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
				createException(delete, stack, 2902270, 2902271, resolver);
			}
			
			public void visitSelect(Select select) {
				
				if (select.getDistinct()) {
					createException(delete, stack, 2902272, 2902273, resolver);
				}
				
				// Each FROM entry goes through tableVisitor, which is assigned below before the
				// walk starts.
				Iterator it = select.getTableRefList().iterator();
				while(it.hasNext()){
					TableRef tr   = (TableRef)it.next();
					tableVisitor.visit(tr);
				}
				
				if(select.hasGroupBy()) {
					createException(delete, stack, 2902283, 2902284, resolver);
				}
				
				if(select.hasHavingnode()) {
					createException(delete, stack, 2902285, 2902286, resolver);
				}
				
				if(select.hasWherenode()) {
					// The WHERE tree goes to the where visitor of the selectable visitor assigned
					// below.
					select.getWherenode().accept(visitor.getWhereVisitor());
				}
				
				if(select.hasTimeseriesClause()) {
					createException(delete, stack, 2902287, 2902288, resolver);
				}
			}
		};
		
		commandVisitor.visitor = new SelectableVisitor() {
			protected void visitScalarSubquery(SubquerySelectable sub) {
				DeleteCommandViewFilter.createException(delete, stack, 2902274, 2902275, resolver);
			}
		};
			
		// subqueries in the where clause are not supported
		commandVisitor.visitor.setDefaultWhereNodeVisitor(new DefaultCommandVisitor() {
			// A nested query in a WHERE raises the same pair of codes whether it is a Select or a
			// NonJoinQueryExpression.
			public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
				DeleteCommandViewFilter.createException(delete, stack, 2902279, 2902280, resolver);
			}
			public void visitSelect(Select select) {
				DeleteCommandViewFilter.createException(delete, stack, 2902279, 2902280, resolver);
			}
		});
		
		
		commandVisitor.tableVisitor = new TableRefVisitor() {
			@Override
			protected void visitJoinedTable(JoinedTable joinedTable) {
				createException(delete, stack, 2902276, 2902277, resolver);
			}
						
			protected void visitStoredProcedure(StoredProcedure sp) {
				createException(delete, stack, 2902281, 2902282, resolver);
			};
	
			protected void visitDerivedTable(DerivedTable dt) {
				// check for system views
				if (dt.hasMetadataId()) {
					Metadata m = ((ResolverImpl)resolver).getRepository().getResource(dt.getMetadataId());
					com.telrator.common.repository.Path p = m.getPath();
					// Example: a derived table at services/databases/system/x matches the first
					// three parts, ignoring case, and is rejected with 2909011 or 2909012.
					if (p.getNumParts() >= 3 &&
						p.getPart(0).equalsIgnoreCase("services") &&
						p.getPart(1).equalsIgnoreCase("databases") &&
						p.getPart(2).equalsIgnoreCase("system")) {
						createException(delete, stack, 2909011, 2909012, resolver);
					}
					
					// Pushed before the recursion so that errors inside this view's query cite it,
					// and popped once that query has been visited.
					stack.add(new Integer(dt.getMetadataId()));
				}
				dt.getQueryExpression().accept(commandVisitor);
				if(dt.hasMetadataId())
					stack.removeLast();
			};
		};
		
		delete.getCompositeView().accept(commandVisitor);
	}
	
	
	/**
	 * Uses code1 with the target table path and position when the stack is empty. Otherwise it
	 * uses code2 and adds the innermost enclosing view's repository path as the second argument.
	 * Example: DISTINCT directly in the view gives 2902272, while DISTINCT inside a nested view
	 * gives 2902273 with that view's path. It always throws.
	 */
	private static void createException(Delete delete, LinkedList stack, int code1, int code2, Resolver resolver)
			{
		
		int code = -1;
		Object[] objects = null;
		if(stack.isEmpty()){
			code = code1;
			objects = new Object[] { ParserUtil.toPath(delete.getTable().getSlashedName()), 
					Integer.toString(delete.getTable().getParsedLineNumber()),
					Integer.toString(delete.getTable().getParsedColumnNumber())};
		} else {
			code = code2;
			int id = ((Integer)stack.getLast()).intValue();
			Metadata m = ((ResolverImpl)resolver).getRepository().getResource(id);
			com.telrator.common.repository.Path p = m.getPath();
			objects = new Object[] { ParserUtil.toPath(delete.getTable().getSlashedName()), p,
					Integer.toString(delete.getTable().getParsedLineNumber()),
					Integer.toString(delete.getTable().getParsedColumnNumber())};
		}
		throw new ParserRuntimeException(code, objects);
	}
	
	
}
