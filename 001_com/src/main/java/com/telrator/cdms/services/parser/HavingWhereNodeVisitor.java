/*
 * Walks a HAVING condition and checks each operand of comparisons, IN lists, LIKE and IS NULL
 * predicates. An operand passes when it equals a group entry outright. Otherwise its columns are
 * collected, and any non-correlated column equal to no group entry sends the operand through
 * HavingSelectableVisitor, which must find every collected column covered by a matching group
 * expression. A failure raises a ParserRuntimeException naming the column. EXISTS predicates and
 * IN subqueries are not checked.
 */
package com.telrator.cdms.services.parser;

public class HavingWhereNodeVisitor extends WhereNodeVisitor {
    private Selectable[] groups;
    private ParserException exception;
    /**
     * Collector that skips aggregate and keep-specification function bodies, so a column used only
     * inside an aggregate never needs grouping. It rejects an analytical function as soon as it
     * reaches one.
     */
    private CollectColumnsSelectableVisitor visitor = new CollectColumnsSelectableVisitor() {
       {
          this.setDefaultWhereNodeVisitor();
       }

       protected void traverseFunction(Function function) {
          if (function.isAggregate()) return;
          super.traverseFunction(function);
       }

       protected void traverseKeepSpecificationFunction(KeepSpecificationFunction k)
       {

       }

       protected void traverseAnalyticalFunction(AnalyticalFunction function)
       {
          throw new ParserRuntimeException(2930560,
             new Object[] { function.getFunctionName(),
                new Integer(function.getParsedLineNumber()),
                new Integer(function.getParsedColumnNumber())
                });

       }
    };
    /**
     * Created on the first ungrouped column, then reused through reset, setColumns and setGroups.
     */
    private HavingSelectableVisitor havingSelectableVisitor;

    public HavingWhereNodeVisitor(Selectable[] groups) {
       this.groups = groups;
    }

    public boolean hasException() {
       return exception != null;
    }

    public ParserException getException() {
       return exception;
    }

    private void processSelectable(Selectable matchValue) {
       boolean found = false;
       for (int j = 0; j < groups.length; ++j) {
          if (matchValue.equals(groups[j])) {
             found = true;
             break;
          }
       }

       // Example: with GROUP BY upper(name), the operand upper(name) matches outright. With
       // length(upper(name)), name matches no group entry, so HavingSelectableVisitor starts at a
       // count of one. It finds upper(name) equal to a group and drops the count to zero, and the
       // operand passes.
       if(found) return;

       visitor.reset();
       visitor.visit(matchValue);
       Column[] columns = visitor.getColumns();
       for(Column col : columns) {
          found = false;
          // Correlated columns belong to an outer query and are exempt from grouping.
          if(col.isCorrelated()) continue;
          for(int j = 0; j < groups.length; ++j) {
             if(col.equals(groups[j])) {
                found = true;
                break;
             }
          }
          if(!found) {
             if(havingSelectableVisitor == null) {
                havingSelectableVisitor = new HavingSelectableVisitor(columns, groups);
             } else {
                havingSelectableVisitor.reset();
                havingSelectableVisitor.setColumns(columns);
                havingSelectableVisitor.setGroups(groups);
             }
             havingSelectableVisitor.visit(matchValue);
             // The error names the ungrouped column, but the position reported is that of the
             // whole operand.
             if(!havingSelectableVisitor.resolved()) {
                throw new ParserRuntimeException(2906200,
                      new Object[] { col,
                                     new Integer(matchValue.getParsedLineNumber()),
                                     new Integer(matchValue.getParsedColumnNumber()) });
             }
          }
       }
    }

    protected void visitLeafWhereNode(LeafWhereNode node) {
       // Each visit method returns early once an exception is recorded.
       if(hasException()) return;
       Selectable left = node.getLeft();
       processSelectable(left);
       if(hasException()) return;
       Selectable right = node.getRight();
       processSelectable(right);
    }

    protected void visitInPredicate(InPredicate inPredicate) {
       if(hasException()) return;
       Selectable value = inPredicate.getValue();
       processSelectable(value);
       if(hasException()) return;
       if(inPredicate.hasSubquery()) {
          return;  // outer references ok so don't do anything
       }
       Selectable[] array = inPredicate.getValueList();
       for(int j = 0; j < array.length; ++j) {
          processSelectable(array[j]);
          if(hasException()) return;
       }
    }

    protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
       // nothing to do.
       // outer references ok so don't do anything
    }

    protected void visitLikePredicate(LikePredicate likePredicate) {
       if(hasException()) return;
       Selectable matchValue = likePredicate.getMatchValue();
       processSelectable(matchValue);
       if(hasException()) return;
       Selectable pattern = likePredicate.getPattern();
       processSelectable(pattern);
       if(hasException()) return;
       Selectable escapeCharacter = likePredicate.getEscapeCharacter();
       if(escapeCharacter != null) {
          processSelectable(escapeCharacter);
          if(hasException()) return;
       }
    }

    protected void visitNullPredicate(NullPredicate nullPredicate) {
       if(hasException()) return;
       Selectable left = nullPredicate.getValue();
       processSelectable(left);
    }
}
