/*
 * Resolves a SELECT's derived tables that have no metadata id, then fills in data types for
 * columns bound to them. Each such table's query expression is resolved first. The select list,
 * joined-table search conditions, WHERE, HAVING, GROUP BY and ORDER BY are then walked. Any column
 * with no data type whose table ref is one of those tables is resolved against that table alone.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;

import java.util.ArrayList;
import java.util.List;

public class PreparedStatementDerivedTableFilter implements CommandFilter {

	@Override
	public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {

		final Select select = (Select)c;

		final List<DerivedTable> list = new ArrayList<DerivedTable>();
		final TableRef[] array = TableRefFilter.getTables(select);

		for (int k = 0; k < array.length; k++) {
			final TableRef tableref = array[k];
			if (tableref instanceof DerivedTable) {
				final DerivedTable dt = (DerivedTable)tableref;
				// A derived table with a metadata id is neither resolved here nor used for column
				// lookup.
				if (!dt.hasMetadataId()) {
					// transitive closure of derived tables resolved
					// No post parsing is done for the derived table.  Just resolve here.
					dt.getQueryExpression().resolve(r);

					list.add(dt);
				}
			}
		}

		// With no such table, the command passes on at once.
		if (list.isEmpty()) {
			chain.doFilter(select);
			return;
		}

		final DerivedTable[] dts = new DerivedTable[list.size()];
		list.toArray(dts);

		final SelectableVisitor visitor = new SelectableVisitor() {

			@Override
			protected void visitColumn(final Column column) {
				if (column.getDataType() == null) {
					for (int j = 0; j < dts.length; j++) {
						// Identity comparison: a column matches only the exact DerivedTable object
						// it is bound to.
						if (column.getTableRef() == dts[j]) {
							try {
								r.resolveColumn(column, new TableRef[]{dts[j]});
							} catch (final CompositeException ce) {
								throw new CompositeRuntimeException(ce);
							}
							return;
						}
					}
				}
			}
		};

		final CommandVisitor v = new DefaultCommandVisitor(visitor);
		// Nested commands in WHERE-style trees are walked by a DefaultCommandVisitor built on this
		// same selectable visitor.
		visitor.setDefaultWhereNodeVisitor(v);
		final WhereNodeVisitor whereVisitor = visitor.getWhereVisitor();

		for (int j=0; j < select.selectableSize(); j++) {
			final Selectable selectable = select.getSelectable(j);
			visitor.visit(selectable);
		}
		for (int k = 0; k < select.tableSize(); k++) {
			final TableRef tr = select.getTableRef(k);
			if (tr instanceof JoinedTable) {
				final JoinedTable jt = (JoinedTable)tr;
				// Only the search conditions of a JoinedTable's kids are visited; other top-level
				// table refs add nothing here.
				final JoinedTable[] jts = jt.getJoinedTableKids();
				for (int p = 0; p < jts.length; p++) {
					if (jts[p].hasSearchCondition()) {
						whereVisitor.visit(jts[p].getSearchCondition());
					}
				}
			}
		}
		if (select.hasWherenode()) {
			whereVisitor.visit(select.getWherenode());
		}
		if (select.hasHavingnode()) {
			whereVisitor.visit(select.getHavingnode());
		}
		if (select.hasGroupBy()) {
			final int size = select.getGroupBySize();
			for (int j = 0; j < size; j++) {
				final Selectable selectable = select.getGroupBySelectable(j);
				visitor.visit(selectable);
			}
		}
		if (select.hasOrderBy()) {
			for (int p = 0; p < select.getOrderBySize(); p++) {
				final Selectable s = select.getOrderBySelectable(p);
				visitor.visit(s);
			}
		}

		chain.doFilter(c);
	}

}
