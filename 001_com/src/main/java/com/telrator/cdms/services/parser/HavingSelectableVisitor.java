/*
 * Counts down how many collected columns of a HAVING operand are covered by GROUP BY entries, and
 * resolved() is true once the count reaches zero. A column equal to a group entry takes one off
 * the count. A non-aggregate function equal to a group entry takes off as many as the columns
 * collected inside it. Aggregate functions, keep-specification functions and scalar subqueries are
 * not descended into.
 */
package com.telrator.cdms.services.parser;

public class HavingSelectableVisitor extends SelectableVisitor {
    private Selectable[] groups;
    private int count;
    private CollectColumnsSelectableVisitor visitor = new CollectColumnsSelectableVisitor();

    public HavingSelectableVisitor(Column[] array, Selectable[] groups) {
       this.setDefaultWhereNodeVisitor();
       this.count = array.length;
       this.groups = groups;
    }

    public boolean resolved() {
       return (count == 0);
    }

    public void setGroups(Selectable[] groups) {
       this.groups = groups;
    }

    public void setColumns(Column[] columns) {
       this.count = columns.length;
    }

    /**
     * Leaves groups null, so setGroups must be called before the next visit.
     */
    public void reset() {
       this.groups = null;
       this.count = 0;
    }

    protected void traverseFunction(Function function) {
       if (function.isAggregate()) return;
       if(count == 0) return;
       int c = count;
       visitFunction(function);
       // The walk goes into the arguments only when the function itself matched no group, so
       // columns inside a matched function are not counted twice.
       if(c == count) {
          int size = function.argSize();
          for(int z = 0; z < size; ++z) {
             visit(function.getArgument(z));
          }
       }
    }

    protected void traverseKeepSpecificationFunction(KeepSpecificationFunction k)
    {

    }


    protected void visitColumn(Column c) {
       for(int k = 0; k < groups.length; ++k) {
          if(groups[k].equals(c)) {
             --count;
             break;
          }
       }
    }

    protected void visitFunction(Function function) {
       if(count == 0) return;
       for(int k = 0; k < groups.length; ++k) {
          if(groups[k].equals(function)) {
             visitor.visit(function);
             Column[] columns = visitor.getColumns();
             count -= columns.length;
             visitor.reset();
             break;
          }
       }
    }

    protected void visitScalarSubquery(SubquerySelectable sub) {
       return;
    }

}
