/*
 * Assigns a best-guess data type, and in some places nullability, to each question literal in a
 * parsed command, taking it from what the literal is compared with, assigned to, cast to or passed
 * as. The outer visitor walks each statement kind and hands clauses to three shared inner
 * visitors: selectableVisitor for expressions, whereNodeVisitor for predicates and tableRefVisitor
 * for FROM items. The inner visitors re-enter the outer one for subqueries, EXISTS, IN subqueries
 * and derived tables, so nested queries get the same treatment. In comparisons and binary
 * functions a literal copies its partner's type only when a fresh
 * QuestionLiteralCollectorCommandVisitor finds no question literal inside that partner.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.util.List;

/**
 * Sets the datatypes of question literal objects so that they
 * can be resolved.
 */
public class QuestionLiteralDataTypeGuesserCommandVisitor extends CommandVisitor {

    /**
     * Read only by the stored procedure branch of tableRefVisitor, for parameter counts, types and
     * nullability, so it must be set before a command containing a stored procedure reference is
     * visited.
     */
    public Resolver resolver;

    @SuppressWarnings({"RawTypeCanBeGeneric"})
    public QuestionLiteralDataTypeGuesserCommandVisitor() {
        // Field initializers run before the constructor body, so both anonymous visitors already
        // exist when the predicate visitor is handed to the expression visitor here.
        selectableVisitor.setWhereVisitor(whereNodeVisitor);
    }

    @SuppressWarnings({"RefusedBequest"})
    @Override
    public void visitSelect(Select select) {
        // WITH elements are visited first by recursing into this outer visitor, so literals inside
        // common table expressions are guessed as full queries.
        if (select.hasWith()) {
            for (Object aWithList : select.getWithList()) {
                WithElement element = (WithElement) aWithList;
                element.getExpression().accept(this);
            }
        }
        // The clauses are visited in a fixed order: projections, FROM, WHERE, timeseries, ORDER
        // BY, GROUP BY, HAVING, then pagination.
        int size = select.selectableSize();
        for (int j = 0; j < size; j++) {
            Selectable selectable = select.getSelectable(j);
            selectableVisitor.visit(selectable);
            @SuppressWarnings({"UnusedDeclaration"})
            DataType dataType = selectable.getDataType();
        }

        // Derived tables recurse into this visitor and joined tables have their ON condition
        // visited, both through tableRefVisitor.
        int tablesize = select.tableSize();
        for (int r = 0; r < tablesize; r++) {
            TableRef tr = select.getTableRef(r);
            tableRefVisitor.visit(tr);
        }
        if (select.hasWherenode()) {
            WhereNode where = select.getWherenode();
            whereNodeVisitor.visit(where);
        }
        // The timeseries order is always visited once the clause exists; partition expressions are
        // visited only when a partition is present.
        if (select.hasTimeseriesClause()) {
            if (select.hasTimeseriesPartition()) {
                for (int j = 0; j < select.getTimeseriesPartitionSize(); j++) {
                    select.getTimeseriesPartition(j).accept(selectableVisitor);
                }
            }
            select.getTimeseriesOrder().accept(selectableVisitor);
        }

        size = select.getOrderBySize();
        for (int k = 0; k < size; k++) {
            Selectable selectable = select.getOrderBySelectable(k);
            selectableVisitor.visit(selectable);
        }
        size = select.getGroupBySize();
        for (int i = 0; i < size; i++) {
            Selectable selectable = select.getGroupBySelectable(i);
            selectableVisitor.visit(selectable);
        }
        if (select.hasHavingnode()) {
            WhereNode where = select.getHavingnode();
            whereNodeVisitor.visit(where);
        }
        // A placeholder row count is typed BIGINT, so in OFFSET ? ROWS FETCH NEXT ? ROWS ONLY both
        // literals become BIGINT.
        if (select.hasOffsetPagination() && select.getOffsetPagination() instanceof QuestionLiteral) {
            ((QuestionLiteral) select.getOffsetPagination()).setBestGuess(JdbcDataTypes.BIGINT);
        }
        if (select.hasFetchPagination() && select.getFetchPagination() instanceof QuestionLiteral) {
            ((QuestionLiteral) select.getFetchPagination()).setBestGuess(JdbcDataTypes.BIGINT);
        }
    }

    /**
     * Only the WHERE condition can hold literals to guess for a delete.
     */
    public void visitDelete(Delete delete) {
        if (delete.hasWhereNode()) {
            WhereNode where = delete.getWherenode();
            whereNodeVisitor.visit(where);
        }
    }

    public void visitUpdate(Update update) {
        // SET targets and values are paired by index: in SET price = ?, qty = qty + ?, the first
        // literal takes price's type and nullability, while qty + ? goes through the expression
        // visitor, where the binary rule gives that literal qty's type.
        int size = update.getColumnSize();
        for (int j = 0; j < size; j++) {
            Selectable s = update.getValue(j);
            if (s instanceof QuestionLiteral) {
                QuestionLiteral q = (QuestionLiteral) s;
                q.setBestGuess(update.getColumn(j).getDataType());
                q.setNullable(update.getColumn(j).getNullable());
            } else {
                selectableVisitor.visit(s);
            }
        }

        if (update.hasWhereNode()) {
            whereNodeVisitor.visit(update.getWherenode());
        }
    }

    public void visitInsert(Insert insert) {
        // The query is guessed recursively first; then each bare literal in the top-level select
        // list is overwritten with the type and nullability of the insert column at the same
        // position.
        if (insert.hasQueryExpression()) {
            insert.getQueryExpression().accept(this);
            if (insert.getQueryExpression() instanceof Select) {
                Select select = (Select) insert.getQueryExpression();
                int size = select.selectableSize();
                for (int j = 0; j < size; j++) {
                    Selectable s = select.getSelectable(j);
                    if (s instanceof QuestionLiteral) {
                        QuestionLiteral q = (QuestionLiteral) s;
                        // Position j must exist in the insert column list, or get(j) throws.
                        Column c = insert.getColumns().get(j);
                        q.setBestGuess(c.getDataType());
                        q.setNullable(c.getNullable());
                    }
                }
            }
        } else if (!insert.isHasDefaultValuesClause()) {
            for (Object value1 : insert.getValues()) {
                // j restarts for each row, so in INSERT INTO t(a, b) VALUES (1, ?), (?, 2) the
                // first row's literal takes b's type and the second row's takes a's.
                int j = 0;
                for (Selectable s : (List<Selectable>) value1) {
                    if (s instanceof QuestionLiteral) {
                        QuestionLiteral q = (QuestionLiteral) s;
                        Column c = insert.getColumns().get(j);
                        q.setBestGuess(c.getDataType());
                        q.setNullable(c.getNullable());
                    } else {
                        selectableVisitor.visit(s);
                    }
                    j++;
                }
            }
        }

    }

    /**
     * Handles set operations: WITH elements, then both operands by recursion into this visitor,
     * then the ORDER BY of the combined result.
     */
    public void visitNonJoinQueryExpression(NonJoinQueryExpression expression) {
        if (expression.hasWith()) {
            for (Object aWithList : expression.getWithList()) {
                WithElement element = (WithElement) aWithList;
                element.getExpression().accept(this);
            }
        }
        expression.getLeft().accept(this);
        expression.getRight().accept(this);
        if (expression.hasOrderBy()) {
            int x = expression.getOrderBySize();
            for (int j = 0; j < x; j++) {
                Selectable s = expression.getOrderBySelectable(j);
                selectableVisitor.visit(s);
            }
        }
    }

    /**
     * Expression rules; each branch sets guesses only on literals that are direct arguments of the
     * function being visited.
     */
    SelectableVisitor selectableVisitor = new SelectableVisitor() {

        @Override
        protected void visitFunction(Function function) {
            // In CAST(? AS type) the literal takes the data type of the second argument.
            if (function instanceof CastFunction) {
                Selectable arg = function.getArgument(0);
                if (arg instanceof QuestionLiteral) {
                    QuestionLiteral q = (QuestionLiteral) arg;
                    q.setBestGuess(function.getArgument(1).getDataType());
                }
            } else if (function instanceof BinaryFunction) {
                Selectable left = function.getArgument(0);
                Selectable right = function.getArgument(1);
                if (left instanceof QuestionLiteral) {
                    if (!(right instanceof QuestionLiteral)) {
                        QuestionLiteralCollectorCommandVisitor v = new QuestionLiteralCollectorCommandVisitor();
                        v.visitor.visit(right);
                        if (v.getQuestionLiterals().isEmpty()) {
                            QuestionLiteral l = (QuestionLiteral) left;
                            l.setBestGuess(right.getDataType());
                        }
                    }
                } else if (right instanceof QuestionLiteral && !(left instanceof QuestionLiteral)) {
                    QuestionLiteralCollectorCommandVisitor v = new QuestionLiteralCollectorCommandVisitor();
                    v.visitor.visit(left);
                    if (v.getQuestionLiterals().isEmpty()) {
                        QuestionLiteral r = (QuestionLiteral) right;
                        r.setBestGuess(left.getDataType());
                    }
                }
            } else if (function instanceof NegateFunction) {
                Selectable arg = function.getArgument(0);
                if (arg instanceof QuestionLiteral) {
                    QuestionLiteral l = (QuestionLiteral) arg;
                    l.setBestGuess(JdbcDataTypes.INTEGER);
                }
            } else {
                // Argument types are gathered into array in argument order, and each argument that
                // is not a literal is visited so its nested literals are handled.
                int size = function.argSize();
                DataType[] array = new DataType[size];
                boolean hasQuestions = false;
                boolean hasNonQuestion = false;
                for (int z = 0; z < size; z++) {
                    Selectable arg = function.getArgument(z);
                    DataType dt = arg.getDataType();
                    array[z] = dt;
                    if (arg instanceof QuestionLiteral) {
                        hasQuestions = true;
                    } else {
                        visit(arg);
                        hasNonQuestion = true;
                    }
                }

                // A function with no literal arguments needs no guessing.
                if (!hasQuestions) {
                    return;
                }

                FunctionMetaData[] f = null;
                // Looks up the function's metadata by name alone.
                f = FunctionEngine.getInstance().getFunction(function.getFunctionName());

                if (f == null) {
                    try {
                        FunctionEngine.getInstance().getFunction(function.getFunctionName(), array);
                    } catch (FunctionException e) {
                        throw new CompositeRuntimeException(e);
                    }
                }
                // The first overload in the Custom category whose input count matches the argument
                // count supplies types by position; with f(?, 5) and a custom overload (VARCHAR,
                // INTEGER) the literal becomes VARCHAR, and array is updated so the later typed
                // lookup sees it.
                for (int j = 0; j < f.length; j++) {
                    if (f[j].getCatagory().equals("Custom")) {
                        DataType[] inputs = f[j].getInputDataTypes();
                        if (inputs.length == array.length) {
                            for (int z = 0; z < size; z++) {
                                Selectable arg = function.getArgument(z);
                                if (arg instanceof QuestionLiteral) {
                                    QuestionLiteral q = (QuestionLiteral) arg;
                                    q.setBestGuess(inputs[z]);
                                    array[z] = inputs[z];
                                }
                            }
                            break;
                        }
                    }
                }
                // A NULLIF whose datatype is faked is not resolved here.
                if (!function.isDatatypeFaked() || !function.getFunctionName().equalsIgnoreCase("NULLIF")) {
                    // Runs the typed lookup with the final argument types; a FunctionException is
                    // rethrown unchecked as CompositeRuntimeException.
                    try {
                        FunctionEngine.getInstance().getFunction(function.getFunctionName(), array);

                    } catch (FunctionException e) {
                        throw new CompositeRuntimeException(e);
                    }
                }
            }
        }

        @Override
        protected void visitAnalyticalFunction(AnalyticalFunction function) {
            // Literal window frame bounds, as in ROWS ? PRECEDING, are guessed as INTEGER.
            if (function.hasWindowFrameStartSelectable() && function.getWindowFrameStartSelectable() instanceof QuestionLiteral) {
                QuestionLiteral q = (QuestionLiteral) function.getWindowFrameStartSelectable();
                q.setBestGuess(JdbcDataTypes.INTEGER);
            }
            if (function.hasWindowFrameEndSelectable() && function.getWindowFrameEndSelectable() instanceof QuestionLiteral) {
                QuestionLiteral q = (QuestionLiteral) function.getWindowFrameEndSelectable();
                q.setBestGuess(JdbcDataTypes.INTEGER);
            }
        }
    };

    /**
     * Predicate rules; subqueries found in predicates are handed back to the outer visitor.
     */
    WhereNodeVisitor whereNodeVisitor = new WhereNodeVisitor() {
        @Override
        protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
            existsPredicate.getSubquery().accept(QuestionLiteralDataTypeGuesserCommandVisitor.this);
        }

        @SuppressWarnings({"FeatureEnvy"})
        @Override
        protected void visitInPredicate(InPredicate inPredicate) {
            // The tested value is visited first, then checked for literals; only when it has none
            // do bare list entries take its type, so x IN (?, ?, 3) types both literals from x,
            // while ? IN (1, 2) guesses nothing from the list.
            QuestionLiteralCollectorCommandVisitor v = new QuestionLiteralCollectorCommandVisitor();
            selectableVisitor.visit(inPredicate.getValue());
            v.visitor.visit(inPredicate.getValue());
            boolean b = !v.getQuestionLiterals().isEmpty();
            if (!inPredicate.hasSubquery()) {
                Selectable[] array = inPredicate.getValueList();
                for (int j = 0; j < array.length; j++) {
                    selectableVisitor.visit(array[j]);
                    if (!b && array[j] instanceof QuestionLiteral) {
                        QuestionLiteral q = (QuestionLiteral) array[j];
                        q.setBestGuess(inPredicate.getValue().getDataType());
                    }
                }
            } else {
                inPredicate.getSubquery().accept(QuestionLiteralDataTypeGuesserCommandVisitor.this);
            }
        }

        @Override
        protected void visitLeafWhereNode(LeafWhereNode node) {
            // Both sides are visited before guessing, so literals nested in either side are
            // handled first; if both sides are bare literals, the collector finds one on the right
            // and neither gets a guess.
            selectableVisitor.visit(node.getLeft());
            selectableVisitor.visit(node.getRight());
            if (node.getLeft() instanceof QuestionLiteral) {
                QuestionLiteralCollectorCommandVisitor v = new QuestionLiteralCollectorCommandVisitor();
                v.visitor.visit(node.getRight());
                if (v.getQuestionLiterals().isEmpty()) {
                    QuestionLiteral left = (QuestionLiteral) node.getLeft();
                    left.setBestGuess(getDataType(node.getRight()));
                }
            } else if (node.getRight() instanceof QuestionLiteral) {
                QuestionLiteralCollectorCommandVisitor v = new QuestionLiteralCollectorCommandVisitor();
                v.visitor.visit(node.getLeft());
                if (v.getQuestionLiterals().isEmpty()) {
                    QuestionLiteral right = (QuestionLiteral) node.getRight();
                    right.setBestGuess(getDataType(node.getLeft()));
                }
            }
        }

        protected void visitLikePredicate(LikePredicate likePredicate) {
            // The comparison rule runs first and its guess for a literal operand is then replaced
            // by CHAR.
            visitLeafWhereNode(likePredicate);
            if (likePredicate.getRight() instanceof QuestionLiteral) {
                QuestionLiteral q = (QuestionLiteral) likePredicate.getRight();
                q.setBestGuess(JdbcDataTypes.CHAR);
            }
            if (likePredicate.getLeft() instanceof QuestionLiteral) {
                QuestionLiteral q = (QuestionLiteral) likePredicate.getLeft();
                q.setBestGuess(JdbcDataTypes.CHAR);
            }
            if (likePredicate.hasEscapeCharacter()) {
                Selectable escape = likePredicate.getEscapeCharacter();
                if (escape instanceof QuestionLiteral) {
                    QuestionLiteral q = (QuestionLiteral) escape;
                    // A literal escape character gets a CHAR type whose minimum and maximum length
                    // are both 1.
                    PrimitiveDataType dt = (PrimitiveDataType) DataTypeFactory.createDataType(JdbcDataTypes.CHAR.getName(), JdbcDataTypes.CHAR);
                    dt.setMaxLength(1L);
                    dt.setMinLength(1L);
                    q.setBestGuess(dt);
                } else {

                    selectableVisitor.visit(escape);
                }
            }
        }

        @Override
        protected void visitNullPredicate(NullPredicate nullPredicate) {
            // IS NULL gives no type to compare with, so a bare literal here gets no guess; only
            // nested expressions are visited.
            selectableVisitor.visit(nullPredicate.getValue());
        }
    };

    TableRefVisitor tableRefVisitor = new TableRefVisitor() {
        @Override
        protected void visitDerivedTable(DerivedTable dt) {
            dt.getQueryExpression().accept(QuestionLiteralDataTypeGuesserCommandVisitor.this);
        }


        protected void visitJoinedTable(JoinedTable joinedTable) {
            if (joinedTable.hasSearchCondition()) {
                whereNodeVisitor.visit(joinedTable.getSearchCondition());
            }
        }

        protected void visitStoredProcedure(StoredProcedure procedure) {

            // The argument count must equal the resolver's input parameter count; otherwise a
            // ParserRuntimeException with code 2900900 carries the expected count, actual count
            // and the parsed line and column.
            int trueSize = resolver.parameterInputCount(procedure);
            int size = procedure.argSize();
            if (size != trueSize) {
                Object[] objects = new Object[]{new Integer(trueSize), new Integer(size), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber())};
                throw new ParserRuntimeException(2900900, objects);
            }

            for (int j = 0; j < size; j++) {
                Selectable s = procedure.getSelectable(j);
                if (s instanceof QuestionLiteral) {
                    QuestionLiteral q = (QuestionLiteral) s;
                    try {
                        // A literal argument takes the type and nullability of the parameter at
                        // the same position; a CompositeException from the resolver is rethrown
                        // unchecked.
                        q.setBestGuess(resolver.getParameterInputDataType(j, procedure));
                        q.setNullable(resolver.getParameterInputNullable(j, procedure));

                    } catch (CompositeException ce) {
                        throw new CompositeRuntimeException(ce);
                    }
                } else {
                    selectableVisitor.visit(s);
                }

            }
        }
    };

    /**
     * For a column of a derived table that is a Select, finds the projection whose alias, or name
     * when it has no alias, matches the column name ignoring case, and recurses into it, so nested
     * derived tables resolve through each level. It returns null when that projection is a literal
     * or a CASE expression with base type 266, and null for such a CASE expression in general. Any
     * other input, or a column with no matching projection, yields its own data type.
     */
    private static DataType getDataType(Selectable s) {


        if (s instanceof Column) {
            Column c = (Column) s;
            String alias = c.getName();
            if (c.getTableRef() instanceof DerivedTable) {
                QueryExpression q = ((DerivedTable) c.getTableRef()).getQueryExpression();
                if (q instanceof Select) {
                    Select select = (Select) q;
                    Selectable[] projections = select.getSelectables();
                    for (int j = 0; j < projections.length; j++) {

                        if (alias.equalsIgnoreCase(projections[j].hasAlias() ? projections[j].getAlias() : projections[j].getName())) {
                            if (projections[j] instanceof QuestionLiteral) {
                                return null;
                            } else if (projections[j] instanceof CaseExpression && projections[j].getDataType().getBaseType() == 266) {
                                return null;
                            } else {
                                return getDataType(projections[j]);
                            }
                        }
                    }
                }
            }
        } else {
            if (s instanceof CaseExpression && s.getDataType().getBaseType() == 266) {
                return null;
            }
        }
        return s.getDataType();
    }
}
