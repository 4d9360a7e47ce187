/*
 * Builds three linked visitors that stamp parse-tree nodes with alias ids taken from a Resolver.
 * The selectable visitor sets the id on functions, columns, literals and case expressions, and the
 * where visitor sends predicate operands to it. The table-ref visitor sets the id on tables,
 * stored procedures and derived tables, and sends join conditions to the where visitor. Subclasses
 * build them in that order because each factory takes the previous visitor, and
 * getWhereNodeVisitor also links itself back into the selectable visitor.
 */
package com.telrator.cdms.services.parser;

public abstract class AbstractAliasFilter implements CommandFilter {

    protected SelectableVisitor getSelectableVisitor(final Resolver resolver) {
        SelectableVisitor selectableVisitor = new SelectableVisitor() {
            protected void visitFunction(Function function) {
                function.setAliasId(resolver.getAliasId());
            }

            protected void visitColumn(Column column) {
                column.setAliasId(resolver.getAliasId());

            }

            protected void visitLiteral(Literal literal) {
                literal.setAliasId(resolver.getAliasId());
            }

            // Stamps the case expression itself, then lets the base visitor descend so the
            // expressions inside it are stamped too.
            protected void visitCase(CaseExpression caseExpression) {
                caseExpression.setAliasId(resolver.getAliasId());
                super.visitCase(caseExpression);
            }
        };
        return selectableVisitor;
    }

    protected WhereNodeVisitor getWhereNodeVisitor(Resolver resolver,
                                                   final SelectableVisitor selectableVisitor) {
        WhereNodeVisitor whereVisitor = new WhereNodeVisitor() {

            protected void visitLeafWhereNode(LeafWhereNode node) {
                selectableVisitor.visit(node.getLeft());
                selectableVisitor.visit(node.getRight());
            }

            protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
                // subqueries are not aliased here
            }

            protected void visitInPredicate(InPredicate inPredicate) {
                selectableVisitor.visit(inPredicate.getValue());
                // With a subquery only the tested value is stamped; the value list is visited only
                // when there is no subquery.
                if (inPredicate.hasSubquery() == false) {
                    Selectable[] array = inPredicate.getValueList();
                    for (int k = 0; k < array.length; k++) {
                        selectableVisitor.visit(array[k]);
                    }
                }
            }

            protected void visitLikePredicate(LikePredicate likePredicate) {
                selectableVisitor.visit(likePredicate.getMatchValue());
                selectableVisitor.visit(likePredicate.getPattern());
                if (likePredicate.getEscapeCharacter() != null) {
                    selectableVisitor.visit(likePredicate.getEscapeCharacter());
                }
            }

            protected void visitNullPredicate(NullPredicate nullPredicate) {
                selectableVisitor.visit(nullPredicate.getValue());
            }
        };

        // Registering the where visitor lets the selectable visitor hand any where nodes it meets
        // to this one.
        selectableVisitor.setWhereVisitor(whereVisitor);
        return whereVisitor;
    }

    protected TableRefVisitor getTableRefVisitor(final Resolver resolver,
                                                 final WhereNodeVisitor whereVisitor) {

        TableRefVisitor tableVisitor = new TableRefVisitor() {

            // The joined table itself gets no alias id; only its optional search condition is
            // walked.
            protected void visitJoinedTable(JoinedTable joinedTable) {

                if (joinedTable.getSearchCondition() != null) {
                    whereVisitor.visit(joinedTable.getSearchCondition());
                }

            }

            protected void visitStoredProcedure(StoredProcedure storedProcedure) {
                storedProcedure.setAliasId(resolver.getAliasId());
            }

            protected void visitTable(Table table) {
                table.setAliasId(resolver.getAliasId());
            }
            
            // Only the derived table is stamped; the query inside it is not walked here.
            protected void visitDerivedTable(DerivedTable derivedTable) {
                derivedTable.setAliasId(resolver.getAliasId());
            }
        };
        return tableVisitor;
    }
}
