/*
 * Puts prepared-statement question literals in place of declared selectables in the queries
 * beneath a SELECT. A finder visitor walks the join conditions and the WHERE clause for
 * non-negated "column = ?" leaves reached through AND nodes. For each column of a qualifying
 * derived table, it recurses into that table's query and looks for the select-list entry whose
 * alias or name equals the column's resolved name. A matching column recurses further down. A
 * matching declared selectable is replaced by an aliased clone of the question literal, along with
 * its equality predicates and stored-procedure arguments.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreparedStatementDeclaredSelectableFilter implements CommandFilter {

	@Override
	public void doFilter(final Command c, final Resolver r, final CommandChain chain)
	throws CompositeException {

		if (!r.hasDeclaredSelectables()) {
			chain.doFilter(c);
			return;
		}

		final Select s = (Select)c;

		// check for columns that have a '=' predicate with question literal and replace the matching DeclaredSelectable with the question literal
		process(s);

		chain.doFilter(c);
	}

	private void process(final Select s) {

		// One finder serves the whole Select, so its column lists span both the join conditions
		// and the WHERE clause.
		final PreparedStatementDeclaredSelectableFilter.QuestionLiteralFinderWhereNodeVisitor v =
			new PreparedStatementDeclaredSelectableFilter.QuestionLiteralFinderWhereNodeVisitor();

		final TableRefVisitor tableVisitor = new TableRefVisitor() {

			@Override
			protected void visitJoinedTable(final JoinedTable joinedTable) {
				if (!joinedTable.hasSearchCondition()) {
					return;
				}
				joinedTable.getSearchCondition().accept(v);
			}
		};
		// process each TableRef in this Select
		for (final TableRef ref : s.getTableRefList()) {
			ref.accept(tableVisitor);
		}
		if (s.hasWherenode()) {
			s.getWherenode().accept(v);
		}
	}

	/**
	 * An argument equal to the declared selectable is swapped at its index for a fresh clone of
	 * the literal; any other argument is walked by one ReplaceSelectablesVisitor, built on first
	 * need per procedure.
	 */
	private void replace(final Select select, final DeclaredSelectable declare, final QuestionLiteral q) {
		final TableRefVisitor tableVisitor = new TableRefVisitor() {
			@Override
			protected void visitStoredProcedure(final StoredProcedure proc) {
				if (!proc.hasArguments()) {
					return;
				}
				ReplaceSelectablesVisitor visitor = null;

				int index = 0;
				for (final Selectable s : proc.getArguments()) {
					if (s.equals(declare)) {
						proc.setArg(index, q.cloneSelectable());
					} else {
						if (visitor == null) {
							visitor = new ReplaceSelectablesVisitor(declare, q, true, true);
						}
						s.accept(visitor);
					}
					index++;
				}
			}
		};
		// process each TableRef in this Select
		for (final TableRef ref : select.getTableRefList()) {
			ref.accept(tableVisitor);
		}
	}

	private boolean process(final String path, final QueryExpression query,
			                final Column c,
			                final QuestionLiteral q) {
		// Only the leftmost Select is searched: each step follows getLeft, so ((A op B) op C)
		// reaches A.
		if (query instanceof NonJoinQueryExpression) {
			// find left most select in the union
			NonJoinQueryExpression nonjoin = (NonJoinQueryExpression)query;
			while (true) {
				final QueryExpression expression = nonjoin.getLeft();
				if (expression instanceof Select) {
					return process(path, (Select)expression, c, q);
				}
				nonjoin = (NonJoinQueryExpression) expression;
			}
		}
		return process(path, (Select)query, c, q);
	}

	/**
	 * Returns true once a declared entry is replaced. It returns false when the first same-named
	 * column is unusable or when nothing matches; same-named entries of other kinds are skipped.
	 * Example: a column resolved as "id" against the select list ($v AS id) turns it into (? AS
	 * id).
	 */
	private boolean process(final String path, final Select select,
			                final Column c,
			                final QuestionLiteral q) {
		int index = -1;
		for (final Selectable selectable : select.getSelectables()) {
			index++;
			// The alias wins over the name, so "a AS b" matches only a column resolved as "b".
			final String sName = selectable.hasAlias() ? selectable.getAlias() : selectable.getName();
			final String cName = c.getResolvedName();
			if (!cName.equals(sName)) {
				continue;
			}
			if (selectable instanceof DeclaredSelectable) {
				// Set when a compared column comes from a derived Select that aliases a declared
				// selectable under that column's name; it triggers a second finder pass after
				// substitution.
				final AtomicBoolean furtherProcessing = new AtomicBoolean(false);
				final DeclaredSelectable declared = (DeclaredSelectable) selectable;
				final WhereNodeVisitor whereVisitor = new WhereNodeVisitorAdapter() {
					@Override
					protected void visitLeafWhereNode(final LeafWhereNode node) {
						if (!node.getOp().equals("=")) {
							return;
						}
						if (node.isNot()) {
							return;
						}
						DeclaredSelectable d = null;
						Selectable selectable = null;
						// The right operand is tested first, so when both sides are declared
						// selectables only the right one is examined and possibly replaced by a
						// literal clone.
						if (node.getRight() instanceof DeclaredSelectable) {
							d = (DeclaredSelectable) node.getRight();
							selectable = node.getLeft();
							if (d.getVariableName().equals(declared.getVariableName())) {
								node.setRight(q.cloneSelectable());
							}
						} else if (node.getLeft() instanceof DeclaredSelectable) {
							d = (DeclaredSelectable) node.getLeft();
							selectable = node.getRight();
							if (d.getVariableName().equals(declared.getVariableName())) {
								node.setLeft(q.cloneSelectable());
							}
						} else {
							return;
						}
						// if selectable is a literal - and it does not match declared - then this is a syntax error
						// variable (starting with $) is reported as DeclaredSelectable
						// name = ...
						// "name" = ...
						// 12345 = ...
						// ...  = 12345
						if (selectable instanceof Literal) {
							// Error 2930240 reports the question literal's position, the derived
							// table path and the variable's position.
							if (!(selectable instanceof DeclaredSelectable)) {
								// ignore comparison with another variable
								if (d.getVariableName().equals(declared.getVariableName())) {
									throw new ParserRuntimeException(2930240, q.getParsedLineNumber(),
											q.getParsedColumnNumber(),
											path,
											d.getParsedLineNumber(),
											d.getParsedColumnNumber());
								}
							}
						}
						if (!furtherProcessing.get()) {
							if (selectable instanceof Column) {
								if (((Column)selectable).getTableRef() instanceof DerivedTable) {
									if (((DerivedTable)((Column)selectable).getTableRef()).getQueryExpression() instanceof Select) {
										final Column c = (Column)selectable;
										final Select subquery = (Select)((DerivedTable)((Column)selectable).getTableRef()).getQueryExpression();
										for (final Selectable s : subquery.getSelectables()) {
											if (s.hasAlias() && s.getAlias().equalsIgnoreCase(c.getName())
													&& s instanceof DeclaredSelectable) {
												// only works for selectables on the root Select
												// unjoined view without an alias
												// select * from table1 subquery_alias, $declared[0] where subquery_alias.name = $declared.name;
												// not
												// select * from table1, $declared[0] where name = $declared.name;
												furtherProcessing.set(true);
												return;
											}
										}
									}
								}
							}
						}
					}
					// only descends into AND nodes that are not negated
					@Override
					protected void visitBinaryWhereNode(final BinaryWhereNode bnode) {
						if (!bnode.isAnd()) {
							return;
						}
						if (bnode.isNot()) {
							return;
						}
						super.visitBinaryWhereNode(bnode);
					}
					// This will not traverse past a "betweenPredicate" node
					@Override
					protected void visitBetweenPredicate(final BetweenPredicate b) {
					}
				};
				final TableRefVisitor tableVisitor = new TableRefVisitor() {
					@Override
					protected void visitJoinedTable(final JoinedTable joinedTable) {
						if (!joinedTable.hasSearchCondition()) {
							return;
						}
						joinedTable.getSearchCondition().accept(whereVisitor);
					}
				};
				// process each TableRef in this Select
				for (final TableRef ref : select.getTableRefList()) {
					ref.accept(tableVisitor);
				}
				if (select.hasWherenode()) {
					select.getWherenode().accept(whereVisitor);
				}
				// After the predicates, stored-procedure arguments are replaced; the select-list
				// entry then becomes a clone carrying the old alias or name, so the outer column
				// still matches it by name.
				replace(select, (DeclaredSelectable)selectable, q);
				final Selectable clone = q.cloneSelectable();
				clone.setAlias(sName);
				select.setSelectable(index, clone);
				// After the rewrite, "subquery_alias.name = $declared.name" reads
				// "subquery_alias.name = ?", so this pass finds it and carries the literal into
				// that derived table.
				if (furtherProcessing.get()) {
					process(select);
				}
				return true;
			} else if (selectable instanceof Column) {
				final Column column = (Column) selectable;
				// A same-named column from an unusable table ends the search rather than trying
				// later entries.
				if (!isColumnValid(column)) {
					return false;
				}
				final DerivedTable derived = (DerivedTable)column.getTableRef();
				return process(derived.getQualifiedName(), derived.getQueryExpression(), column, q);
			}
		}
		return false;
	}

	/**
	 * A column qualifies only if it is not repository-physical and comes from a derived table. A
	 * derived table is excluded only when it has a metadata id and its qualified name starts with
	 * "/services/databases/system".
	 */
	private boolean isColumnValid(final Column c) {
		if (c.isRepositoryPhysical()) {
			return false;
		} else if (c.getTableRef() instanceof DerivedTable) {
			final DerivedTable derived = (DerivedTable)c.getTableRef();
			if (derived.hasMetadataId()) {
				if (derived.getQualifiedName().startsWith("/services/databases/system")) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The derived table's qualified name becomes the path reported in 2930240 errors.
	 */
	private boolean add(final Column c, final QuestionLiteral q) {
		if (!isColumnValid(c)) {
			return false;
		}
		final DerivedTable derived = (DerivedTable)c.getTableRef();
		return process(derived.getQualifiedName(), derived.getQueryExpression(), c, q);
	}

	class QuestionLiteralFinderWhereNodeVisitor extends WhereNodeVisitorAdapter {

		/**
		 * Columns compared by "=" to any literal so far, and columns whose "= ?" led to a
		 * substitution; each is null until its first entry.
		 */
		List<Column> allColumns = null;
		List<Column> declaredColumns = null;

		/**
		 * Two columns are the same when they share the table ref object and metadata id, and, when
		 * the id is -1, also the projection name.
		 */
		private void checkDeclaredColumn(final Column c) {
			if (declaredColumns == null) {
				return;
			}
			for (final Column processed : declaredColumns) {
				if (c.getTableRef() == processed.getTableRef()) {
					if (c.getMetadataId() == processed.getMetadataId()) {
						if ((c.getMetadataId() == -1) && !processed.getProjectionName().equals(c.getProjectionName())) {
							continue;
						}
						throw new ParserRuntimeException(2930230, c.getName(),
							c.getParsedLineNumber(), c.getParsedColumnNumber());
					}
				}
			}
		}

		private void checkAllColumns(final Column c) {
			if (allColumns == null) {
				return;
			}
			for (final Column unprocessed : allColumns) {
				if (c.getTableRef() == unprocessed.getTableRef()) {
					if (c.getMetadataId() == unprocessed.getMetadataId()) {
						if ((c.getMetadataId() == -1) && !unprocessed.getProjectionName().equals(c.getProjectionName())) {
							continue;
						}
						throw new ParserRuntimeException(2930230, c.getName(),
							c.getParsedLineNumber(), c.getParsedColumnNumber());
					}
				}
			}
		}

		// the default specialization for LeafWhereNode also visits the child Selectables
		// so just override this one to skip the child columns
		@Override
		protected void visitLeafWhereNode(final LeafWhereNode node) {
			if (!node.getOp().equals("=")) {
				return;
			}
			if (node.isNot()) {
				return;
			}
			Column column = null;
			Selectable selectable = null;
			QuestionLiteral questionLiteral = null;
			if (node.getRight() instanceof Column) {
				column = (Column) node.getRight();
				selectable = node.getLeft();
			} else if (node.getLeft() instanceof Column) {
				column = (Column) node.getLeft();
				selectable = node.getRight();
			} else {
				return;
			}
			// Trace: "c = ?" then "c = 5" fails in checkDeclaredColumn if the first led to a
			// substitution; "c = 5" then "c = ?" fails in checkAllColumns; "c = 5" with "c = 6"
			// passes.
			if (selectable instanceof Literal) {
				checkDeclaredColumn(column);
				if (selectable instanceof QuestionLiteral) {
					questionLiteral = (QuestionLiteral) selectable;
					checkAllColumns(column);
					// The column is recorded as declared only when add reports a substitution
					// below it.
					if (PreparedStatementDeclaredSelectableFilter.this.add(column, questionLiteral)) {
						if (declaredColumns == null) {
							declaredColumns = new ArrayList<Column>();
						}
						declaredColumns.add(column);
					}
				}
				if (allColumns == null) {
					allColumns = new ArrayList<Column>();
				}
				allColumns.add(column);
			}
		}

		@Override
		protected void visitBinaryWhereNode(final BinaryWhereNode bnode) {
			if (!bnode.isAnd()) {
				return;
			}
			if (bnode.isNot()) {
				return;
			}
			super.visitBinaryWhereNode(bnode);
		}

		// This will not traverse past a "betweenPredicate" node
		@Override
		protected void visitBetweenPredicate(final BetweenPredicate b) {
		}

	}

}
