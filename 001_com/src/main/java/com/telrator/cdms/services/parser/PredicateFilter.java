package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class PredicateFilter implements CommandFilter {

	@Override
	public void doFilter(final Command c, final Resolver resolver, final CommandChain chain)
	throws CompositeException {

		ResolvePredicateWhereNodeVisitor visitor = null;

		final Select select = (Select)c;

		// TableRef arguments or aggregate predicates can appear in the TableRefVisitor
		// other predicates appear in both the TableRefVisitor and WhereNodeVisitor
		// the loop runs forward so that cached plan walking goes left to right
		final int tablesize = select.tableSize();
		ResolvePredicateTableRefVisitor tableRefVisitor = null;
		// With table refs, the WHERE visitor is taken from the table-ref visitor, so both passes
		// share one visitor; otherwise a fresh one is made below.
		if (tablesize > 0) {
			tableRefVisitor = new ResolvePredicateTableRefVisitor(resolver);
			visitor = tableRefVisitor.getWhereNodeVisitor();
			for (int r = 0; r < tablesize; r++) {
				final TableRef tr = select.getTableRef(r);
				tableRefVisitor.visit(tr);
				// Stops at the first table ref that fails and rethrows the exception the visitor
				// stored.
				if (!tableRefVisitor.getStatus()) {
					throw tableRefVisitor.getException();
				}
			}
		}

		final WhereNode where = select.getWherenode();
		if (where != null) {
			if (visitor == null) {
				visitor = new ResolvePredicateWhereNodeVisitor(resolver);
			}
			visitor.visit(where);
			if (!visitor.getStatus()) {
				throw visitor.getException();
			}

			// rebuild plan in the case where we replaced some leaf nodes (currently only colpropnames)
			if (visitor.replacement != null) {
				select.setWherenode(visitor.replacement);
				visitor.replacement = null;
			}

			// find any invalid analytic's
			final WhereNodeVisitor analyticalVisitor = new SelectableVisitor() {
				@Override
				protected void traverseAnalyticalFunction(final AnalyticalFunction function) {
				    // analytic's are invalid if we get here, as we traverse all of the allowed children above.
					throw new com.telrator.cdms.services.parser.ParserRuntimeException(2930580,
							function.getFunctionName(), function.getParsedLineNumber(), function.getParsedColumnNumber());
				}
			}.setDefaultWhereNodeVisitor();

			where.accept(analyticalVisitor);

		}

		chain.doFilter(c);
	}

}
