/*
 * Resolves subqueries of an INSERT before the command moves on down the chain. If the INSERT has a
 * query expression, it is resolved directly. Otherwise, every selectable in every VALUES row is
 * walked by a selectable visitor whose command visitor resolves nested Select and
 * NonJoinQueryExpression subqueries and ignores nested Delete, Update and Insert.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

import java.util.Iterator;
import java.util.List;

public class PreparedStatementInsertSubqueryFilter implements CommandFilter {

	@Override
	public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {

		final Insert insert = (Insert)c;

		if (insert.hasQueryExpression()) {
			insert.getQueryExpression().resolve(r);
		} else {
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
						// Wrapping lets the checked CompositeException leave a visitor method that
						// cannot declare it.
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

			// now dig down into selectables on each value
			final Iterator iterator = insert.getValues().iterator();
			while (iterator.hasNext()) {
				// Each element of getValues is cast to a raw List whose items are cast to
				// Selectable.
				final Iterator it2 = ((List)iterator.next()).iterator();
				while (it2.hasNext()) {
					final Selectable selectable = (Selectable)it2.next();
					visitor.visit(selectable);
				}
			}
		}

		chain.doFilter(c);
	}

}
