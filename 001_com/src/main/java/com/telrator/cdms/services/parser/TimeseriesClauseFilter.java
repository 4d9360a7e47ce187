/*
 * Checks and rewrites a SELECT that carries a timeseries clause. Without a clause, any timeseries
 * aggregate found in the projections, ORDER BY, GROUP BY, WHERE or HAVING is rejected, and the
 * command is passed on. With a clause, it rejects GROUP BY, HAVING, subqueries, analytic
 * functions, correlated columns and timeseries references in WHERE and join conditions. It then
 * briefly reshapes the query as a grouped one so that GroupByFilter can check it, and undoes those
 * changes. Unless the command is being saved to a view, time references become SliceTimeSelectable
 * nodes, and in most cases the query is pushed down into a derived table before the chain
 * continues.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeseriesClauseFilter implements CommandFilter<Select>
{
	/**
	 * Maps error codes raised by GroupByFilter to the codes reported for timeseries queries. A
	 * code with no entry is reported as it is. The map is static, so every construction writes the
	 * same pairs again.
	 */
	private static Map<Integer, Integer> exceptionMapping = new HashMap<Integer, Integer>();

	/**
	 * Both targets are static, so the first construction sets them for every instance.
	 */
	public TimeseriesClauseFilter()
	{
		exceptionMapping.put(2904510, 2930640);
		exceptionMapping.put(2904665, 2930670);
		exceptionMapping.put(2904535, 2930680);
		exceptionMapping.put(2910200, 2930660);
		exceptionMapping.put(2930570, 2930690);
		exceptionMapping.put(2904520, 2930700);
		exceptionMapping.put(2904660, 2930710);
		exceptionMapping.put(2904525, 2930720);
		exceptionMapping.put(2904520, 2930730);

		// Flagged so that, once appended to the select list for the GroupByFilter check, this MAX
		// counts as an aggregate function.
		FAKE_MAX.setAggregate(true);
	}

	/**
	 * Replaces timeseries operands in WHERE leaves and in IN, LIKE and NULL predicates with
	 * slice-time nodes bound to the select; unlike the selectable visitor, these swaps do not set
	 * its replaced flag.
	 */
	class ReplaceTimeseriesWhereNodeVisitor extends WhereNodeVisitorAdapter
	{
		Select                               select;
		ReplaceTimeseriesSelectableVisitor   selectableVisitor;

		ReplaceTimeseriesWhereNodeVisitor(Select select, ReplaceTimeseriesSelectableVisitor selectableVisitor)
		{
			this.select = select;
			this.selectableVisitor = selectableVisitor;
		}

		@Override
		protected void visitInPredicate(InPredicate inPredicate)
		{
			if (inPredicate.getValue() instanceof TimeseriesSelectable)
			{
				inPredicate.setValue(convert(select, inPredicate.getValue()));
			}
			// A value list exists only when the IN has no subquery; j tracks the index because the
			// loop is a for-each.
			if (!inPredicate.hasSubquery())
			{
				int j = 0;
				for (final Selectable s : inPredicate.getValueList())
				{
					if (s instanceof TimeseriesSelectable)
						inPredicate.setValueListAt(j, convert(select, s));
					j++;
				}
			}
		}

		@Override
		protected void visitLeafWhereNode(LeafWhereNode node)
		{
			if(node.getLeft() instanceof TimeseriesSelectable)
				node.setLeft(convert(select, node.getLeft()));
			if(node.getRight() instanceof TimeseriesSelectable)
				node.setRight(convert(select, node.getRight()));
		}

		@Override
		protected void visitLikePredicate(LikePredicate node)
		{
			if(node.getLeft() instanceof TimeseriesSelectable)
				node.setLeft(convert(select, node.getLeft()));
			if(node.getRight() instanceof TimeseriesSelectable)
				node.setRight(convert(select, node.getRight()));
			// The escape operand is optional, so it is checked only when present.
			if(node.hasEscapeCharacter() &&
			   node.getEscapeCharacter() instanceof TimeseriesSelectable)
				node.setEscapeCharacter(convert(select, node.getEscapeCharacter()));
		}

		@Override
		protected void visitNullPredicate(NullPredicate node)
		{
			if(node.getLeft() instanceof TimeseriesSelectable)
				node.setLeft(convert(select, node.getLeft()));
		}

	}
	/**
	 * Walks one selectable and swaps nested timeseries references; replaced is never reset, so
	 * doFilter reads it before and after each projection to see whether that projection caused a
	 * swap.
	 */
	class ReplaceTimeseriesSelectableVisitor extends SelectableVisitor
	{
		Select  select;
		boolean replaced;

		ReplaceTimeseriesSelectableVisitor(Select select)
		{
			this.select = select;
			setWhereVisitor(new ReplaceTimeseriesWhereNodeVisitor(select, this));
		}

		/**
		 * Visits the function, then replaces direct timeseries arguments and recurses into all the
		 * others; a replaced argument is not descended into.
		 */
		@Override
		protected void traverseFunction(Function function)
		{
			visitFunction(function);
			int size = function.argSize();
			for (int z = 0; z < size; z++)
			{
				Selectable s = function.getArgument(z);
				if (s instanceof TimeseriesSelectable)
				{
					function.setArgument(z, convert(select, s));
					replaced = true;
				}
				else
				{
					s.accept(this);
				}
			}
		}

		@Override
		protected void visitCase(CaseExpression caseExpression)
		{
			int size = caseExpression.whenClauseSize();
			for (int i = 0; i < size; i++)
			{
				// WHEN conditions go to the where visitor, which swaps operands without touching
				// replaced, while results and ELSE both set it.
				final WhereNode where = caseExpression.getWhenClauseWhereNode(i);
				where.accept(getWhereVisitor());
				Selectable s = caseExpression.getWhenClauseSelectable(i);
				if (s instanceof TimeseriesSelectable)
				{
					caseExpression.setWhenSelectable(i, convert(select, s));
					replaced = true;
				}
				else
				{
					s.accept(this);
				}
			}
			if (caseExpression.hasElse())
			{
				Selectable s = caseExpression.getElse();
				if (s instanceof TimeseriesSelectable)
				{
					caseExpression.setElse(convert(select, s));
					replaced = true;
				}
				else
				{
					s.accept(this);
				}
			}
		}

	}

	/**
	 * The new node copies the parse position, used in error messages, and any alias, so the output
	 * column keeps its name.
	 */
	static SliceTimeSelectable convert(final Select select, final Selectable s)
	{
		SliceTimeSelectable slice = new SliceTimeSelectable(select);
		slice.setParsedColumnNumber(s.getParsedColumnNumber());
		slice.setParsedLineNumber(s.getParsedLineNumber());
		if (s.hasAlias()) slice.setAlias(s.getAlias());
		return slice;
	}

	/**
	 * Applied to the timeseries order expression; the visitor at the next field is identical apart
	 * from its error code and is applied to projections and ORDER BY.
	 */
	static final SelectableVisitor detectAnalyticFunctionSelectableVisitor = new SelectableVisitor()
	{
		@Override
		protected void traverseAnalyticalFunction(final AnalyticalFunction function)
		{
			throw new ParserRuntimeException(2930655, new Object[]{function.getFunctionName(), 
				function.getParsedLineNumber(), function.getParsedColumnNumber()});
		}
	};

	static final SelectableVisitor detectAnalyticFunctionSelectableVisitor2 = new SelectableVisitor()
	{
		@Override
		protected void traverseAnalyticalFunction(final AnalyticalFunction function)
		{
			throw new ParserRuntimeException(2930760, new Object[]{function.getFunctionName(), 
					function.getParsedLineNumber(), function.getParsedColumnNumber()});
		}
	};
	
	/**
	 * Used when the select has no clause: any timeseries aggregate, including one inside a
	 * predicate reached through the default where visitor, is an error.
	 */
	static final SelectableVisitor detectTimeseriesFunctionSelectableVisitor = new SelectableVisitor()
	{
		{
			this.setDefaultWhereNodeVisitor();
		}

		@Override
		protected void visitFunction(final Function function)
		{
			if (function.isTimeseriesAggregate()) 
				throw new ParserRuntimeException(2930635, new Object[]{function.getParsedLineNumber(), function.getParsedColumnNumber()});
		}
	};

	/**
	 * Applied to WHERE and join operands under a clause, rejecting timeseries aggregates,
	 * timeseries literals and correlated columns.
	 */
	static final SelectableVisitor detectTimeseriesSelectableVisitor = new SelectableVisitor()
	{
		@Override
		protected void visitFunction(final Function function)
		{
			if (function.isTimeseriesAggregate())
				throw new ParserRuntimeException(2930630, new Object[]{function.getParsedLineNumber(), function.getParsedColumnNumber()});
		}
		
		@Override
		protected void visitLiteral(final Literal literal)
		{
			if (literal instanceof TimeseriesSelectable)
				throw new ParserRuntimeException(2930640, new Object[]{literal.getParsedLineNumber(), literal.getParsedColumnNumber()});
		}
		
		@Override
		protected void visitColumn(final Column column)
		{
			if (column.isCorrelated()) throw new ParserRuntimeException(2930740, new Object[]{column, column.getParsedLineNumber(), column.getParsedColumnNumber()});
		}
	};

	static WhereNodeVisitor detectTimeseriesWhereVisitor = new WhereNodeVisitor()
	{
		@Override
		protected void visitLeafWhereNode(LeafWhereNode node)
		{
			detectTimeseriesSelectableVisitor.visit(node.getLeft());
			detectTimeseriesSelectableVisitor.visit(node.getRight());
		}

		// EXISTS is overridden to do nothing, so no operand of it is checked here.
		@Override
		protected void visitExistsPredicate(ExistsPredicate existsPredicate)
		{
		}

		@Override
		protected void visitInPredicate(InPredicate inPredicate)
		{
			detectTimeseriesSelectableVisitor.visit(inPredicate.getValue());
			if (!inPredicate.hasSubquery())
			{
				final Selectable[] array = inPredicate.getValueList();
				for (int k = 0; k < array.length; k++)
				{
					detectTimeseriesSelectableVisitor.visit(array[k]);
				}
			}
		}

		@Override
		protected void visitLikePredicate(LikePredicate likePredicate)
		{
			detectTimeseriesSelectableVisitor.visit(likePredicate.getMatchValue());
			detectTimeseriesSelectableVisitor.visit(likePredicate.getPattern());
			if (likePredicate.getEscapeCharacter() != null)
				detectTimeseriesSelectableVisitor.visit(likePredicate.getEscapeCharacter());
		}

		@Override
		protected void visitNullPredicate(NullPredicate nullPredicate)
		{
			detectTimeseriesSelectableVisitor.visit(nullPredicate.getValue());
		}
	};

	/**
	 * Only join search conditions are checked; a join without one is skipped.
	 */
	static TableRefVisitor detectTimeseriesTableVisitor = new TableRefVisitor()
	{
		@Override
		protected void visitJoinedTable(JoinedTable joinedTable)
		{
			if (!joinedTable.hasSearchCondition()) return;
			joinedTable.getSearchCondition().accept(detectTimeseriesWhereVisitor);
		}
	};

	static final SelectableVisitor detectSubqueriesVisitor = new SelectableVisitor()
	{
		{
			// Query commands reached while walking a selectable go to this command visitor, so any
			// nested SELECT or query expression fails with 2930620.
			this.setDefaultWhereNodeVisitor(new CommandVisitorAdapter()
			{
				@Override
				public void visitSelect(Select select)
				{
					throw new ParserRuntimeException(2930620, new Object[]{select.getParsedLineNumber(), select.getParsedColumnNumber()});
				}

				@Override
				public void visitNonJoinQueryExpression(NonJoinQueryExpression expression)
				{
					throw new ParserRuntimeException(2930620, new Object[]{expression.getParsedLineNumber(), expression.getParsedColumnNumber()});
				}
			});
		}
		
		@Override
		protected void visitColumn(final Column column)
		{
			if (column.isCorrelated()) throw new ParserRuntimeException(2930740, new Object[]{column, column.getParsedLineNumber(), column.getParsedColumnNumber()});
		}
	};
	
	/**
	 * One shared node: it is appended as the last projection for the GroupByFilter check and
	 * removed from that position afterwards.
	 */
	private static final Function FAKE_MAX = new Function("MAX");

	@Override
	public void doFilter(Select select, Resolver resolver, CommandChain chain) throws CompositeException
	{
		// No clause: only ensure timeseries aggregates are absent, then continue the chain
		// unchanged.
		if (!select.hasTimeseriesClause())
		{
			for (final Selectable selectable : select.getSelectables())
			{
				selectable.accept(detectTimeseriesFunctionSelectableVisitor);
			}
			if (select.hasOrderBy())
			{
				for (int j = 0; j < select.getOrderBySize(); j++)
				{
					final Selectable selectable = select.getOrderBySelectable(j);
					selectable.accept(detectTimeseriesFunctionSelectableVisitor);
				}
			}
			if (select.hasGroupBy())
			{
				for (final Selectable selectable : select.getGroupByList())
				{
					selectable.accept(detectTimeseriesFunctionSelectableVisitor);
				}
			}
			if (select.hasWherenode())
			{
				select.getWherenode().accept(detectTimeseriesFunctionSelectableVisitor.getWhereVisitor());
			}
			if (select.hasHavingnode())
			{
				select.getHavingnode().accept(detectTimeseriesFunctionSelectableVisitor.getWhereVisitor());
			}
			chain.doFilter(select);
			return;
		}

		// Both errors report the position of the timeseries order expression, not of the offending
		// clause.
		if (select.hasGroupBy()) throw new ParserRuntimeException(2930590, new Object[]{
				select.getTimeseriesOrder().getParsedLineNumber(), select.getTimeseriesOrder().getParsedColumnNumber()});

		if (select.hasHavingnode()) throw new ParserRuntimeException(2930600, new Object[]{
				select.getTimeseriesOrder().getParsedLineNumber(), select.getTimeseriesOrder().getParsedColumnNumber()});

		select.getTimeseriesUnitExpression(); // exception check
		final Selectable selectable = select.getTimeseriesOrder();
		// The order expression's base type must be exactly 262; any other value fails with
		// 2930610.
		if (262 != selectable.getDataType().getBaseType())
		{
			throw new ParserRuntimeException(2930610, new Object[]{selectable.getParsedLineNumber(), selectable.getParsedColumnNumber()});
		}
		selectable.accept(detectAnalyticFunctionSelectableVisitor);
		
		for (final Selectable selectable2 : select.getSelectables())
		{
			selectable2.accept(detectSubqueriesVisitor);
			selectable2.accept(detectAnalyticFunctionSelectableVisitor2);
		}

		for (int j = 0; j < select.getOrderBySize(); j++)
		{
			final Selectable selectable2 = select.getOrderBySelectable(j);
			selectable2.accept(detectSubqueriesVisitor);
			selectable2.accept(detectAnalyticFunctionSelectableVisitor2);
		}

		for (int j = 0; j < select.getTimeseriesPartitionSize(); j++)
		{
			select.getTimeseriesPartition(j).accept(detectSubqueriesVisitor);
		}

		select.getTimeseriesOrder().accept(detectSubqueriesVisitor);

		if (select.hasWherenode())
		{
			select.getWherenode().accept(detectTimeseriesWhereVisitor);
		}

		for (final TableRef tr : select.getTableRefList())
		{
			tr.accept(detectTimeseriesTableVisitor);
		}

		// Gathers every timeseries aggregate from projections, ORDER BY and WHERE, so that they
		// can be flagged and later unflagged as one set.
		final List<Function> aggregates = new ArrayList<Function>();

		final SelectableVisitor collectTimeseriesAggregatesSelectableVisitor = new SelectableVisitor()
		{
			{
				this.setDefaultWhereNodeVisitor();
			}

			@Override
			protected void visitFunction(final Function function)
			{
				if (function.isTimeseriesAggregate()) aggregates.add(function);
			}
		};

		for (final Selectable s : select.getSelectables())
		{
			s.accept(collectTimeseriesAggregatesSelectableVisitor);
		}

		for (int j = 0; j < select.getOrderBySize(); j++)
		{
			final Selectable s = select.getOrderBySelectable(j);
			s.accept(collectTimeseriesAggregatesSelectableVisitor);
		}

		if (select.hasWherenode())
		{
			select.getWherenode().accept(collectTimeseriesAggregatesSelectableVisitor.getWhereVisitor());
		}

		new TableRefVisitor()
		{
			@Override
			protected void visitJoinedTable(JoinedTable joinedTable)
			{
				if (!joinedTable.hasSearchCondition()) return;
				joinedTable.getSearchCondition().accept(collectTimeseriesAggregatesSelectableVisitor.getWhereVisitor());
			}
		};

		// From here to the GroupByFilter call the select is reshaped: timeseries aggregates are
		// flagged, partition expressions are cloned in as GROUP BY, FAKE_MAX is appended and the
		// clause is detached.
		for (final Function s : aggregates)
			s.setAggregate(true);
		for (int j = 0; j < select.getTimeseriesPartitionSize(); j++)
			select.addGroupBy(select.getTimeseriesPartition(j).cloneSelectable());
		select.addSelectable(FAKE_MAX);
		final AnalyticalFunction clause = select.getTimeseriesClause();
		select.clearTimeseriesClause();
		try
		{
			// NoOpCommandChain stops GroupByFilter from running the rest of the chain, so it only
			// validates. Its error codes are remapped: 2904665 becomes 2930670, while a code
			// missing from the map, such as 2904000, is kept.
			new GroupByFilter().doFilter(select, resolver, CommandChain.NoOpCommandChain);
		}
		catch (CompositeException e)
		{
			throw new ParserRuntimeException(exceptionMapping.containsKey(e.getErrorCode()) ? exceptionMapping.get(e.getErrorCode()) : e.getErrorCode(), e.getArgs());
		}
		catch (CompositeRuntimeException e)
		{
			throw new ParserRuntimeException(exceptionMapping.containsKey(e.getCode()) ? exceptionMapping.get(e.getCode()) : e.getCode(), e.getArgs());
		}
		for (final Function s : aggregates)
			s.setAggregate(false);

		// GROUP BY was rejected earlier, so every entry now is a partition clone and all are
		// removed.
		while (select.getGroupBySize() != 0)
			select.removeGroupBy(0);
		// FAKE_MAX was appended last, so removing the final selectable drops it.
		select.removeSelectable(select.selectableSize() - 1);
		
		// The clause is reattached only after GroupByFilter has run, so it was hidden for the
		// whole check.
		select.setTimeseriesClause(clause);

		// For a view the clause is kept as written and nothing is replaced.
		if (resolver.isSavingToView())
		{
			chain.doFilter(select);
			return;
		}
		/*
		 * REPLACE
		 */

		ReplaceTimeseriesSelectableVisitor replace = new ReplaceTimeseriesSelectableVisitor(select);
		replace.select = select;

		boolean replaced = false;

		// Defaults to the clause identifier. It becomes the alias or name of a projection that is
		// itself a timeseries reference, or, below top level, of the first projection inside which
		// a nested swap first happened.
		String timeseriesProjection = select.getTimeseriesIdentifier();
		for (int j = 0; j < select.selectableSize(); j++)
		{
			final Selectable s = select.getSelectable(j);
			if (s instanceof TimeseriesSelectable)
			{
				select.setSelectable(j, convert(select, s));
				replaced = true;
				timeseriesProjection = s.hasAlias() ? s.getAlias() : s.getName();
			}
			else
			{
				final boolean b = replace.replaced;
				s.accept(replace);
				// b is the flag before this projection, so only a false-to-true change counts, and
				// since the flag never resets that happens at most once.
				if (!b && replace.replaced && !resolver.isTopLevelCommand())
				{
					timeseriesProjection = s.hasAlias() ? s.getAlias() : (s instanceof CaseExpression ? s.toString() : s.getName());
				}
			}
		}

		// b is true when no projection was replaced; ORDER BY swaps below come after it and do not
		// change it.
		final boolean b = !replaced && !replace.replaced;
		if (select.hasOrderBy())
		{
			for (int j = 0; j < select.getOrderBySize(); j++)
			{
				final Selectable s = select.getOrderBySelectable(j);
				if (s instanceof TimeseriesSelectable)
				{
					select.setOrderBySelectable(j, convert(select, s));
				}
				else
				{
					s.accept(replace);
				}
			}
		}
		// A derived table is built unless this is a top-level command that already had a
		// replacement. For example, a top-level query projecting the time column is left flat.
		if (!(!b && resolver.isTopLevelCommand()))
		{

			// Now we will make a subquery. We need to -
			// 1) move the projections down into a subquery,
			// 2) replace them with subquery columns,
			// 3) if nothing was replaced, add the time column to the subquery,
			// 4) move any with clause down as well.

			Select innerSelect = new Select();
			DerivedTable derivedTable = new DerivedTable("subquery", innerSelect);
			if (select.hasWith())
			{
				innerSelect.setWithList(select.getWithList());
				select.clearWith();
			}

			// Holds lower-cased names already used, making aliases unique without regard to case.
			Set<String> set = new HashSet<String>();
			// If nothing was replaced, the time column name is reserved before
			// the projections are given unique aliases.
			if (b)
			{
				// The slice column added below takes this name, so no projection may claim it.
				set.add(select.getTimeseriesIdentifier().toLowerCase());
			}

			// Now put the projections, aliased if needed anyway, in the subquery
			int counter = 1;
			for (int j = 0; j < select.selectableSize(); j++)
			{
				final Selectable s = select.getSelectable(j);
				innerSelect.addSelectable(s);
				Column c = null;
				String name = null;
				if (s.hasAlias())
				{
					name = s.getAlias();
					String mod = name;
					while (set.contains(mod.toLowerCase()))
					{
						// The counter is shared by all projections and the base alias is reused,
						// so with two projections aliased v the second becomes v1, and a later
						// clash gets v2 or higher.
						mod = s.getAlias() + counter++;
					}
					set.add(mod.toLowerCase());
					c = new Column(mod, s.getAlias());
					s.setAlias(mod);
				}
				else if (s instanceof Column)
				{
					name = s.getName();
					String mod = name;
					while (set.contains(mod.toLowerCase()))
					{
						mod = s.getName() + counter++;
					}
					set.add(mod.toLowerCase());
					c = new Column(mod, s.getName());
					s.setAlias(mod);
				}
				else
				{
					// A non-column without an alias is named from a CASE's text, or else from its
					// name.
					name = s instanceof CaseExpression ? s.toString() : s.getName();
					String mod = name;
					while (set.contains(mod.toLowerCase()))
					{
						mod = name + counter++;
					}
					set.add(mod.toLowerCase());
					c = new Column(mod);
					s.setAlias(mod);
				}
				c.setDataType(s.getDataType());
				c.setTableRef(derivedTable);
				// The outer select now reads each projection as a typed column of the derived
				// table.
				select.setSelectable(j, c);
			}

			if (b)
			{
				// Without any replacement, the slice time column is added to the inner select.
				innerSelect.addSelectable(new SliceTimeSelectable(select));
			}

			if (select.hasWherenode())
			{
				innerSelect.setWherenode(select.getWherenode());
				select.clearWherenode();
			}

			if (select.hasOrderBy())
			{
				if (select.hasOrderByOptions())
				{
					// The options map is copied into a new HashMap rather than shared with the
					// outer select.
					innerSelect.setOrderByOptions(new HashMap<>(select.getOrderByOptions()));
				}
				final int size = select.getOrderBySize();

				for (int j = 0; j < size; j++)
				{
					final Selectable s = select.getOrderBySelectable(j);
					final String specification = select.getOrderByOrderSpecification(j);
					innerSelect.addOrderBy(s, specification);
				}
				// ORDER BY moves entirely into the inner select; the outer keeps none.
				select.removeOrderBy();
			}
			innerSelect.resolved = true;

			// All table references move inside, so the outer select reads only from the derived
			// table.
			for (final TableRef ref : select.getTableRefList())
			{
				innerSelect.addTableRef(ref);
			}
			select.removeAllTableRef();
			select.addTableRef(derivedTable);

			// write the where nodes to do the timeseries fill
			// (timeseriesProjection IS NULL) OR (timeseriesProjection IS NOT NULL)

			NullPredicate isNullPredicate = new NullPredicate();
			Column c = new Column(timeseriesProjection);
			c.setDataType(JdbcDataTypes.TIMESTAMP);
			c.setTableRef(derivedTable);

			isNullPredicate.setValue(c);
			NullPredicate isNotNullPredicate = new NullPredicate();
			isNotNullPredicate.setNot();
			// A clone, so that the two predicates do not share one column node.
			isNotNullPredicate.setValue(c.cloneSelectable());
			BinaryWhereNode binary = new BinaryWhereNode();
			binary.setOr();
			binary.setLeft(isNullPredicate);
			binary.setRight(isNotNullPredicate);
			if (select.hasWherenode())
			{

				BinaryWhereNode binary2 = new BinaryWhereNode();
				binary2.setAnd();
				binary2.setLeft(select.getWherenode());
				binary2.setRight(binary);

				select.setWherenode(binary2);
			}
			else
			{
				select.setWherenode(binary);
			}
			
			// The clause moves to the inner select, leaving the outer select without one.
			innerSelect.setTimeseriesClause(select.getTimeseriesClause());
			select.clearTimeseriesClause();
		}
		// Every path that ends without an error reaches the next filter with the possibly
		// rewritten select.
		chain.doFilter(select);
		return;
	}
}
