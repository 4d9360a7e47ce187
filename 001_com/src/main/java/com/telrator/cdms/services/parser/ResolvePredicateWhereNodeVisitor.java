package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.types.JdbcDataTypes;

/**
 * Resolves the data types of predicates, adding implicit casts where needed
 *
 */
public class ResolvePredicateWhereNodeVisitor extends WhereNodeVisitor
	{
	private static final int OP_EQUALITY = 1;
	private static final int OP_ORDERING = 2;

	/**
	 * Stays true until the first failure. Exception holds that failure.
	 */
	private boolean status = true;

	private CompositeException exception;

	private Resolver resolver;

	private ResolveFunctionSelectableVisitor selectableVisitor;

	/**
	 * Set by visitInPredicate when list elements are split into separate leaves. The parent binary
	 * visit swaps it into the tree and must reset it to null, or the next sibling would pick up
	 * the same replacement.
	 */
	public WhereNode replacement = null;


	/**
	 * Constructor
	 *
	 * @param resolver
	 */
	public ResolvePredicateWhereNodeVisitor(Resolver resolver)
		{
		this.resolver = resolver;

		selectableVisitor = new ResolveFunctionSelectableVisitor(resolver);
		// Casts added inside predicates are resolved with aggregates not allowed.
		selectableVisitor.setAggregateOk(false);
		}


	@Override
	public boolean getStatus()
		{
		return status;
		}


	@Override
	public CompositeException getException()
		{
		return exception;
		}


	/**
	 * Visit the BinaryNode
	 *
	 * @param bnode
	 */
	@Override
	protected void visitBinaryWhereNode(BinaryWhereNode bnode)
		{
		WhereNode lnode = bnode.getLeft();
		visit(lnode);
		// Clear the replacement right after using it, so the right-hand visit starts with nothing
		// pending.
		if (replacement != null)
			{
			bnode.setLeft(replacement);
			replacement=null;
			}

		WhereNode rnode = bnode.getRight();
		visit(rnode);
		if (replacement != null)
			{
			bnode.setRight(replacement);
			replacement=null;
			}
		}


	/**
	 * Visit the LeafNode
	 *
	 *  Make sure the LHS is compatible with RHS
	 *
	 * @param node
	 */
	@Override
	protected void visitLeafWhereNode(LeafWhereNode node)
		{
		Selectable left  = node.getLeft();
		Selectable right = node.getRight();

		// Check the comparability of L and RHS

		String operator = node.getOp();
		DataType leftdt = left.getDataType();
		DataType rightdt = right.getDataType();

		boolean result = false;
		int optype = 0;

		// Only "=" and "<>" count as equality. Every other operator is checked for ordering.
		if (operator.equals("=") || operator.equals("<>"))
			{
			 optype = OP_EQUALITY;
			 result = DataTypeComparator.isComparableToWithEquals (leftdt, rightdt);
			}
		else  // > , >=, <, <=
			{
			optype = OP_ORDERING;
			result = DataTypeComparator.isComparableToWithOrdering (leftdt, rightdt);
			}

		// Not comparable? See if they can be cast to one another

		if (!result)
			{
			// see how we can cast
			result = DataTypeComparator.canImplicitlyCastTo(leftdt, rightdt);
			// If the left type can be cast to the right type, the left side is cast (else branch
			// below). Otherwise the reverse cast is tried, and the right side is cast.
			if (!result)
				{
				result = DataTypeComparator.canImplicitlyCastTo(rightdt, leftdt);

				// Cannot perform implicit cast either way
				if (!result)
					{
					status = false;
					// The equality and ordering mismatches use different error ids. The arguments
					// are the two type names, then the line and column.
					int eid = 2902075;

					if (optype == OP_ORDERING)
						eid = 2902076;

					exception = new ParserException(eid,
							new Object[]{ ParserUtil.getBestDataTypeName(leftdt),
							ParserUtil.getBestDataTypeName(rightdt), node.getParsedLineNumber(),
							node.getParsedColumnNumber() });
					return;
					}

				// RHS can be cast to LHS, so check the LHS type comparability
				if (optype == OP_EQUALITY)
					result = DataTypeComparator.isComparableToWithEquals (leftdt,leftdt);
				else
					result = DataTypeComparator.isComparableToWithOrdering (leftdt,leftdt);

				// After the right side is cast, both sides have the left type, so that type must
				// be comparable with itself.
				if (!result)
					{
					status = false;
					int eid = 2902075;

					if (optype == OP_ORDERING)
						eid = 2902076;

					exception = new ParserException(eid,
							new Object[]{ ParserUtil.getBestDataTypeName(leftdt),
							ParserUtil.getBestDataTypeName(rightdt), node.getParsedLineNumber(),
							node.getParsedColumnNumber()  });
					return;
					}

				// Cast the RHS to the LHS type unless it is an ALL/ANY subquery
				if (!node.isALL() && !node.isSomeAny())
					{
					Function cf = new CastFunction();
					cf.setParsedLineNumber(right.getParsedLineNumber());
					cf.setParsedColumnNumber(right.getParsedColumnNumber());

					cf.addArgument(right);

					Literal thirdArg = new Literal( DataTypeComparator.getImplicitCastCompareType(leftdt) );
					thirdArg.createValue();
					cf.addArgument(thirdArg);

					// Resolves the new cast with aggregates disallowed. On failure, the nested
					// visitor's exception is reported.
					selectableVisitor.visitFunction(cf);
					if (!selectableVisitor.getStatus())
						{
						status = false;
						exception = selectableVisitor.getException();
						return;
						}

					node.setRight(cf);
					}
				else
					{  // handle ALL/ANY by setting target datatype of subquery
					// Cannot add a cast arg to the subquery to cast the result expression,
					// so set the datatype so that we can later generate it
	        DataType target = leftdt;

					// An ALL/ANY subquery cannot take a cast argument, so the target type is
					// recorded instead. Three base types map to fixed JDBC types, and the rest use
					// the implicit-cast compare type.
					switch (target.getBaseType())
						{
						case 263:
							target = DataTypeFactory.createDataType(JdbcDataTypes.DECIMAL.getName(),
									JdbcDataTypes.DECIMAL);
							break;

						case 264:
							target = DataTypeFactory.createDataType(JdbcDataTypes.FLOAT.getName(),
									JdbcDataTypes.FLOAT);
							break;

						case 265:
							target = DataTypeFactory.createDataType(JdbcDataTypes.BIGINT.getName(),
									JdbcDataTypes.BIGINT);
							break;

						default:
							target = DataTypeComparator.getImplicitCastCompareType(target);
						}

					node.setSubqueryTargetDataType(target);
					}
				}
			/**
			 *  Need to cast LHS but, first verify we can compare after cast
			 */

			else
				{
				// can compare the operands do the cast on the LHS

					// must check the RHS one more time for comparability
				if (optype == OP_EQUALITY)
					result = DataTypeComparator.isComparableToWithEquals (rightdt,rightdt);
				else
					result = DataTypeComparator.isComparableToWithOrdering (rightdt,rightdt);

				// After the left side is cast, both sides have the right type, so that type must
				// be comparable with itself.
				if (!result)
					{
					status = false;
					int eid = 2902075;

					if (optype == OP_ORDERING)
						eid = 2902076;

					exception = new ParserException(eid,
							new Object[]{ ParserUtil.getBestDataTypeName(leftdt),
							ParserUtil.getBestDataTypeName(rightdt), node.getParsedLineNumber(),
							node.getParsedColumnNumber()  });
					return;
					}

				// Positions come from the left operand, so errors in the cast point at the operand
				// being cast.
				DataType dType = DataTypeComparator.getImplicitCastCompareType(rightdt);
				AbstractDataType adType = (AbstractDataType) 
					DataTypeFactory.createDataType(dType.getName(),dType);
				adType.setParsedLineNumber(left.getParsedLineNumber());
				adType.setParsedColumnNumber(left.getParsedColumnNumber());

				Literal thirdArg = new Literal(adType);
				thirdArg.createValue();

				thirdArg.setParsedLineNumber(left.getParsedLineNumber());
			thirdArg.setParsedColumnNumber(left.getParsedColumnNumber());

				Function cf = new CastFunction();

				cf.setParsedLineNumber(left.getParsedLineNumber());
				cf.setParsedColumnNumber(left.getParsedColumnNumber());
				cf.addArgument(left);
				cf.addArgument(thirdArg);

				selectableVisitor.visitFunction(cf);
				if (!selectableVisitor.getStatus())
					{
					status = false;
					exception = selectableVisitor.getException();
					return;
					}

				node.setLeft(cf);
				}  // RHS->LHS
			}
		}


	/**
	 * Visit the EXISTS predicate; nothing to do here
	 *
	 * @param existsPredicate
	 */
	@Override
	protected void visitExistsPredicate(ExistsPredicate existsPredicate)
		{
		}


	/**
	 * Visit the IN predicate
	 *
	 * @param inPredicate
	 */
	@Override
	protected void visitInPredicate(InPredicate inPredicate)
		{
		// Verify the left-hand side data type and subquery/list data types are comparable
		// and if not change one so they are if cast implicitly
		DataType ldt = inPredicate.getValue().getDataType();

		if (inPredicate.hasSubquery())
			{

			QueryExpression query = inPredicate.getSubquery();

			// Only the first select item of the subquery is compared with the left value.
			Selectable s = query.getSelectables()[0];

			DataType newdt = s.getDataType();
			boolean result = DataTypeComparator.isComparableToWithEquals(newdt,ldt);
			if (!result)
				{
				result = DataTypeComparator.canImplicitlyCastTo(ldt, newdt);
				if (!result)
					{
					// check reverse and set datatype if so

					result = DataTypeComparator.canImplicitlyCastTo(newdt, ldt);

					if (!result)
						{
						Object[] objects = { ParserUtil.getBestDataTypeName(newdt),
								ParserUtil.getBestDataTypeName(ldt),
								new Integer(inPredicate.getParsedLineNumber()),
								new Integer(inPredicate.getParsedColumnNumber()) };

						status = false;
						exception = new ParserException(2902075, objects);
						return;
						}

					// Set the datatype to what it should be so the RHS Subquery
					// can be re-written correctly if necessary
					newdt = ldt;
					// Same mapping as for ALL/ANY leaves, except that other base types keep the
					// left type unchanged.
					switch(newdt.getBaseType())
						{
						case 263:
							newdt = DataTypeFactory.createDataType(JdbcDataTypes.DECIMAL.getName(),
																	JdbcDataTypes.DECIMAL);
							break;

						case 264:
							newdt = DataTypeFactory.createDataType(JdbcDataTypes.FLOAT.getName(),
																	JdbcDataTypes.FLOAT);
							break;

						case 265:
							newdt = DataTypeFactory.createDataType(JdbcDataTypes.BIGINT.getName(),
																	JdbcDataTypes.BIGINT);
							break;

						default:
						}

					inPredicate.setSubqueryTargetDataType(newdt);
					}
				else
					{
					// Need to add a CAST function on the LHS arg, targeting the
					// select list expression type of the subquery
					Function cf = new CastFunction();
					cf.addArgument(inPredicate.getValue());

					Literal thirdArg = new Literal(DataTypeComparator.getImplicitCastCompareType(newdt) );			
					thirdArg.createValue();

					cf.addArgument(thirdArg);

					selectableVisitor.visitFunction(cf);
					if (!selectableVisitor.getStatus())
						{
						status = false;
						exception = selectableVisitor.getException();
						return;
						}

					inPredicate.setValue(cf);
					}
				}
			}
		else
			{
			// Have a list: check each element as an "=" leaf; elements needing a
			// cast on the LHS are split out into AND/OR connected leaf nodes

			Selectable array[] = inPredicate.getValueList();
			LeafWhereNode leaf;
			// Each removal shifts later elements down one place. For example, after removing index
			// 1 from [a, b, c], the original index 2 is at index 1, so the adjustment becomes 1.
			int adixadjust = 0;  // adjust when removing elements from list
			// Clears any replacement left from an earlier visit before building a new chain.
			replacement = null;

			for (int ix = 0; ix < array.length; ix++)
				{
				leaf = new LeafWhereNode();
				leaf.setOp("=");
				inPredicate.clone(leaf);

				leaf.setLeft(inPredicate.getValue());
				leaf.setRight(array[ix]);

				visitLeafWhereNode(leaf);
				if (!status)
				{
					return;
				}

				// Reference comparison: visitLeafWhereNode puts a new CastFunction on the left
				// only when the left side needed a cast.
				if(leaf.getLeft() == inPredicate.getValue())
					{
					// LHS unchanged; replace the list element if it was cast
					if (leaf.getRight() != array[ix])
						inPredicate.setValueListAt(ix-adixadjust, leaf.getRight());
					}
				else if (inPredicate.valueCount() == 1)
					{
					// single value: the cast LHS can replace the predicate value
					inPredicate.setValue(leaf.getLeft());
					if (leaf.getRight() != array[ix])
						inPredicate.setValueListAt(ix - adixadjust, leaf.getRight());
					}
				else
					{
					// move the element out of the list into a leaf connected with AND/OR
					inPredicate.removeValueListAt(ix-adixadjust);
					// Gives each split leaf its own copy of the cast left side instead of sharing
					// one object.
					leaf.setLeft((leaf.getLeft()).cloneSelectable());
					// IN becomes "=" leaves joined by OR, and NOT IN becomes "<>" leaves joined by
					// AND. For example, x IN (a, b) where b needs a cast on x becomes (x IN (a))
					// OR (CAST(x) = b).
					String leafOp = "=";
					if (inPredicate.isNot())
						leafOp = "<>";
					leaf.setOp(leafOp);
					adixadjust++;

					BinaryWhereNode binwhereNode = new BinaryWhereNode();
					inPredicate.clone(binwhereNode);
					if (inPredicate.isNot())
						binwhereNode.setAnd();
					else
						binwhereNode.setOr();

					// Builds a left-deep chain. The first split wraps the predicate itself, and
					// each later split wraps the chain built so far.
					if (replacement != null)
						binwhereNode.setLeft(replacement);
					else
						binwhereNode.setLeft(inPredicate);

					binwhereNode.setRight(leaf);
					replacement = binwhereNode;
					}
				}
			}
		}


	/**
	 * Visit the LIKE PREDICATE
	 *
	 * @param likePredicate
	 */
	@Override
	protected void visitLikePredicate(LikePredicate likePredicate)
		{
		// The left side, the pattern and the escape must all have the CHAR base type.
		DataType dt = JdbcDataTypes.CHAR;

		// LHS and Literals are data type Char
		DataType ldt = likePredicate.getLeft().getDataType();
		// While question-literal types are being guessed, these type checks are skipped.
		if (!resolver.guessingQuestionLiteralDataTypes())
			{
			if (ldt.getBaseType() != dt.getBaseType())
				{
				status = false;
				Object[] objects = { ParserUtil.getBestDataTypeName(ldt),
						ParserUtil.getBestDataTypeName(dt),
						new Integer(likePredicate.getParsedLineNumber()),
						new Integer(likePredicate.getParsedColumnNumber()) };
				status = false;
				exception = new
						ParserException(2902135,
										objects);
				return;
				}
			}

		ldt = likePredicate.getRight().getDataType();
		if (!resolver.guessingQuestionLiteralDataTypes())
			{
			if (ldt.getBaseType() != dt.getBaseType())
				{
				status = false;
				Object[] objects = { ParserUtil.getBestDataTypeName(ldt),
						ParserUtil.getBestDataTypeName(dt),
						new Integer(likePredicate.getParsedLineNumber()),
						new Integer(likePredicate.getParsedColumnNumber()) };

				status = false;
				exception = new
						ParserException(2902136,
										objects);

				return;
				}
			}

		if (likePredicate.hasEscapeCharacter())
			{
			// Skips all escape checks while types are being guessed.
			if (resolver.guessingQuestionLiteralDataTypes())
				return;

			ldt = likePredicate.getEscapeCharacter().getDataType();
			if (ldt.getBaseType() != dt.getBaseType())
				{
				status = false;
				Object[] objects = { ParserUtil.getBestDataTypeName(ldt),
						ParserUtil.getBestDataTypeName(dt),
						new Integer(likePredicate.getParsedLineNumber()),
						new Integer(likePredicate.getParsedColumnNumber()) };

				status = false;
				exception = new
						ParserException(2902137,
										objects);

				return;
				}

			Selectable s = likePredicate.getEscapeCharacter();
			// escape is a literal string of length 1 if not variable
			if (s instanceof QuestionLiteral)
				return;
			if ((s instanceof Literal))
				{
				Literal lit = (Literal)s;
				// A null escape, or one that is not exactly one character long (such as "ab"), is
				// rejected.
				if (lit.getIafValue().isNull() ||
						lit.getIafValue().toString().length() != 1)
					{
					status = false;
					Object[] objects = {new Integer(s.getParsedLineNumber()),
							new Integer(s.getParsedColumnNumber()) };

					exception =	new ParserException(2902138,
													  objects);
					}
				}
			}
		}


	/**
	 * Visit the Null Predicate
	 *
	 * @param nullPredicate
	 */
	@Override
	protected void visitNullPredicate(NullPredicate nullPredicate)
		{
		// Nothing to do
		}
	}
