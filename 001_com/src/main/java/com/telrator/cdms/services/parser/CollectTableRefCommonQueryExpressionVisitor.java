/*
 * Runs one anonymous AST walker over a Select or set-operation query and fills two accumulators
 * from its pre-visit hooks: the table references written with a slashed path, and the plain names
 * of called functions. A function written with a slashed path is recorded as a stored procedure
 * instead of as a function name. Each hook returns true so that the walk goes on into children.
 * Results pile up across visit calls on the same instance.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects, from a query as parsed (not resolved), the tables and procedures it names by path and
 * the names of the functions it calls; the repository is not read.
 */
public class CollectTableRefCommonQueryExpressionVisitor implements QueryExpressionVisitor {

    private final List<TableRef> tables = new ArrayList<TableRef>();
    /**
     * The LinkedHashSet drops repeated names and keeps them in first-seen order.
     */
    private final Set<String> functionNames = new LinkedHashSet<String>();

    private final AbstractASTVisitor walker = new AbstractASTVisitor() {
        protected boolean preVisit(Table table) {
            // Cursors and WITH-expression names are left out even when they are slashed.
            if (table.hasSlashedName() && !table.isCursor() && !table.isWithExpression()) {
                tables.add(table);
            }
            return true;
        }

        protected boolean preVisit(StoredProcedure procedure) {
            if (procedure.hasSlashedName()) {
                tables.add(procedure);
            }
            return true;
        }

        protected boolean preVisit(Function function) {
            collect(function);
            return true;
        }

        protected boolean preVisit(AnalyticalFunction function) {
            collect(function);
            return true;
        }
    };

    private void collect(Function function) {
        String name = function.getFunctionName();
        if (function.hasSlashedName()) {
            tables.add(new StoredProcedure(function.getSlashedName()));
        } else if (name != null && ParserUtil.isValidIdentifier(name) && !(function instanceof SliceTimeSelectable)) {
            functionNames.add(name);
        }
    }

    public void visit(Select query) {
        query.accept(walker);
    }

    public void visit(NonJoinQueryExpression query) {
        query.accept(walker);
    }

    /**
     * The tables and procedures named by path.
     */
    public List<TableRef> getTables() {
        return tables;
    }

    public Set<String> getFunctionNames() {
        return functionNames;
    }
}
