/*
 * Checks that the HAVING clause of a Select refers only to grouped or aggregated values, and
 * passes the command straight on when there is no HAVING node. Without GROUP BY, the HAVING tree
 * is checked against an empty group list, and then the select list and ORDER BY are scanned so
 * that any non-aggregate column stops the command with a ParserException. With GROUP BY, the
 * HAVING tree is checked against the GROUP BY selectables. During that check the bind positions of
 * the command's question literals are held at zero and restored afterwards.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ArrayList;
import java.util.List;

public class HavingFilter implements CommandFilter {
    /**
     * Shared zero-length group list, so no HAVING operand can match a group entry outright.
     */
    private static Selectable[] EMPTY_SELECTABLES = new Selectable[0];


    public void doFilter(Command command, Resolver resolver,
                         CommandChain chain) throws CompositeException {
        Select select = (Select)command;
        WhereNode where = select.getHavingnode();
        if(where == null) {
           chain.doFilter(command);
           return;
        }
        HavingWhereNodeVisitor havingVisitor = null;
        if(select.hasGroupBy() == false) { // without group by, non-aggregate columns are not allowed.
           havingVisitor = new HavingWhereNodeVisitor(EMPTY_SELECTABLES);
           havingVisitor.visit(where);
           // A failure recorded on the visitor is raised here, before the select list is looked
           // at.
           if(havingVisitor.hasException()) {
              throw havingVisitor.getException();
           }
           CollectColumnNonAggregateSelectableVisitor collectColumnVisitor = new CollectColumnNonAggregateSelectableVisitor();
           Column column;
           // Both loops share one collector, and the first selectable holding a non-aggregate
           // column ends the check. That column's text, line and column number become the error
           // arguments.
           for(int j = 0, size = select.selectableSize(); j < size; ++j) {
              Selectable selectable = select.getSelectable(j);
              collectColumnVisitor.visit(selectable);
              if(collectColumnVisitor.hasNonAggregateColumn()) {
                 column = collectColumnVisitor.getColumn();
                 Object[] args = { column.toString(), new Integer(column.getParsedLineNumber()),
                              new Integer(column.getParsedColumnNumber()) };
                 throw new ParserException(2906000, args);
              }
           }
           // now do order by
           for(int j = 0, size = select.getOrderBySize(); j < size; ++j ) {
              Selectable selectable = select.getOrderBySelectable(j);
              collectColumnVisitor.visit(selectable);
              if(collectColumnVisitor.hasNonAggregateColumn()) {
                 column = collectColumnVisitor.getColumn();
                 Object[] args = { column.toString(), new Integer(column.getParsedLineNumber()),
                                   new Integer(column.getParsedColumnNumber()) };
                 throw new ParserException(2906100, args);
              }
           }
        } else {
           QuestionLiteralCollectorCommandVisitor qvisitor = new QuestionLiteralCollectorCommandVisitor();
           command.accept(qvisitor);
           // save the off bind positions
           List<Integer> bindList = new ArrayList<Integer>(qvisitor.getQuestionLiterals().size());
           // Positions are copied in list order so the restore loop can match them back by index.
           for(QuestionLiteral q : qvisitor.getQuestionLiterals()) {
              bindList.add(q.getBindPosition());
           }

           // reset bind positions to account for aggregate resolution
           for(QuestionLiteral q : qvisitor.getQuestionLiterals()) {
              q.setBindPosition(0);
           }
           int groupsize = select.getGroupBySize();
           Selectable[] group = new Selectable[groupsize];
           for(int k = 0; k < groupsize; ++k) {
              group[k] = select.getGroupBySelectable(k);
           }
           havingVisitor = new HavingWhereNodeVisitor(group);
           havingVisitor.visit(where);
           if(havingVisitor.hasException()) {
              throw havingVisitor.getException();
           }
           // get back the bind positions
           int j = 0;
           // Restores by index: the j-th saved position goes back to the j-th literal of the same
           // collected list. For example, saved positions 3 and 5 return to the first and second
           // literal.
           for(Integer integer : bindList) {
              int position = integer;
              QuestionLiteral q = qvisitor.getQuestionLiterals().get(j);
              q.setBindPosition(position);
              j++;
           }
        }
        chain.doFilter(command);
    }
}
