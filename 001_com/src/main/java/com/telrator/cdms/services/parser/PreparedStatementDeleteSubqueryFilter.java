/*
 * Resolves subqueries in a DELETE's WHERE clause before the command moves on down the chain. A
 * selectable visitor walks the WHERE tree. Through the command visitor set as its default, it
 * hands each nested Select or NonJoinQueryExpression to the resolver, while nested Delete, Update
 * and Insert are ignored.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

public class PreparedStatementDeleteSubqueryFilter implements CommandFilter {

	@Override
	public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {

		final Delete delete = (Delete)c;

		if (delete.hasWhereNode()) {
			final SelectableVisitor visitor = new SelectableVisitor() {
			};
			visitor.setDefaultWhereNodeVisitor(new CommandVisitor() {

				@Override
				public void visitDelete(final Delete delete) {
					// ignore
				}

				@Override
				public void visitUpdate(final Update update) {
					// ignore
				}

				@Override
				public void visitSelect(final Select select) {
					try {
						r.resolve(select);
					} catch (final CompositeException ce) {
						// Visitor methods cannot throw the checked CompositeException, so it is
						// wrapped in CompositeRuntimeException.
						throw new CompositeRuntimeException(ce);
					}
				}

				@Override
				public void visitInsert(final Insert insert) {
					// ignore
				}

				@Override
				public void visitNonJoinQueryExpression(final NonJoinQueryExpression expression) {
					try {
						r.resolve(expression);
					} catch (final CompositeException ce) {
						throw new CompositeRuntimeException(ce);
					}
				}
			});
			final WhereNodeVisitor whereVisitor = visitor.getWhereVisitor();
			whereVisitor.visit(delete.getWherenode());
		}

		chain.doFilter(c);
	}

}
