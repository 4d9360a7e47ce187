/*
 * Walks the composite view behind an update and rejects shapes it cannot update. These are
 * non-join query expressions, DISTINCT, GROUP BY, HAVING, timeseries clauses, scalar subqueries,
 * nested queries in where clauses, joined tables, stored procedures, and derived tables stored
 * under services/databases/system. A stack of derived-table metadata ids records which stored view
 * is being inspected. Errors therefore name either the updated table alone or also the innermost
 * view's path. If no check throws, the command continues down the chain.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Metadata;

import java.util.Iterator;
import java.util.LinkedList;

public class UpdateCommandUnionFilter implements CommandFilter {

    /**
     * Always throws. With an empty stack it uses code1 with the table path and parse position.
     * Otherwise it uses code2 and adds the innermost view's path. Example: an update through view
     * A that reads stored view B, whose select has DISTINCT, throws 2902213 with B's path.
     */
    private static void createException(final Update update, final LinkedList stack, final int code1, final int code2, final Resolver resolver) {

        int code = -1;
        Object[] objects = null;

        if (stack.isEmpty()) {
            code = code1;
            objects = new Object[] {
                      ParserUtil.toPath(update.getTable().getSlashedName()),
                      Integer.toString(update.getTable().getParsedLineNumber()),
                      Integer.toString(update.getTable().getParsedColumnNumber()) };
        }
        else {
            code = code2;
            // The most recently pushed id belongs to the derived table currently being walked.
            final int id = ((Integer)stack.getLast()).intValue();
            final Metadata m = ((ResolverImpl)resolver).getRepository().getResource(id);
            final Path p = m.getPath();
            objects = new Object[] {
                      ParserUtil.toPath(update.getTable().getSlashedName()),
                      p,
                      Integer.toString(update.getTable().getParsedLineNumber()),
                      Integer.toString(update.getTable().getParsedColumnNumber()) };
        }
        throw new ParserRuntimeException(code,objects);
    }

    @Override
    public void doFilter(final Command c, final Resolver resolver, final CommandChain chain)
        throws CompositeException {

        final Update update = (Update)c;
        final LinkedList stack = new LinkedList();

        // The visitor and tableVisitor fields are filled in after construction. visitSelect reads
        // them only once the walk starts, so both must be set before the accept call at the end.
        final DefaultCommandVisitor commandVisitor = new DefaultCommandVisitor() {

            public void visitNonJoinQueryExpression(final NonJoinQueryExpression query) {
                createException(update,stack,2902210,2902211,resolver);
            }

            public void visitSelect(final Select select) {

                if (select.getDistinct()) {
                    createException(update,stack,2902212,2902213,resolver);
                }

                final Iterator it = select.getTableRefList().iterator();
                while (it.hasNext()) {
                    final TableRef tr =(TableRef)it.next();
                    tableVisitor.visit(tr);
                }

                if (select.hasGroupBy()) {
                    createException(update,stack,2902223,2902224,resolver);
                }

                if (select.hasHavingnode()) {
                    createException(update,stack,2902225,2902226,resolver);
                }

                if (select.hasWherenode()) {
                    final WhereNode where = select.getWherenode();
                    where.accept(visitor.getWhereVisitor());
                }

                if (select.hasTimeseriesClause()) {
                    createException(update,stack,2902227,2902228,resolver);
                }
            }
        };

        // visitor for all selectables
        commandVisitor.visitor = new SelectableVisitor() {

            protected void visitScalarSubquery(final SubquerySelectable sub) {
                createException(update,stack,2902214,2902215,resolver);
            }
        };

        // visitor for all where nodes
        commandVisitor.visitor.setDefaultWhereNodeVisitor( new DefaultCommandVisitor() {

            public void visitNonJoinQueryExpression(final NonJoinQueryExpression query) {
                createException(update,stack,2902219,2902220,resolver);
            }

            public void visitSelect(final Select select) {
                createException(update,stack,2902219,2902220,resolver);
            }
        });

        // visitor for all table refs
        commandVisitor.tableVisitor = new TableRefVisitor() {

            protected void visitJoinedTable(final JoinedTable joinedTable) {
                createException(update,stack,2902216,2902217,resolver);
            }

            protected void visitStoredProcedure(final StoredProcedure sp) {
                createException(update,stack,2902221,2902222,resolver);
            }

            protected void visitDerivedTable(final DerivedTable dt) {
                // A derived table without a metadata id is still walked, but the stack stays
                // unchanged, so errors inside it report the enclosing view.
                if ( dt.hasMetadataId() ) {

                    final Metadata m = ((ResolverImpl)resolver).getRepository().getResource(dt.getMetadataId());
                    final Path p = m.getPath();
                    if (p.getNumParts() >= 3) {
                        if (p.getPart(0).equalsIgnoreCase("services") &&
                            p.getPart(1).equalsIgnoreCase("databases") &&
                            p.getPart(2).equalsIgnoreCase("system")) {
                            createException(update,stack,2909001,2909002,resolver);
                        }
                    }
                    stack.add( new Integer(dt.getMetadataId()));
                }

                // Recursing through the shared command visitor applies every select rule to the
                // derived query at any depth.
                dt.getQueryExpression().accept(commandVisitor);

                // The pop mirrors the conditional push, so the stack depth tracks nesting.
                if ( dt.hasMetadataId()) {
                    stack.removeLast();
                }
            }
        };

        // The composite view must already be set; UpdateCommandViewFilter sets it before running
        // this filter.
        update.getCompositeView().accept(commandVisitor);
        chain.doFilter(c);
    }
}
