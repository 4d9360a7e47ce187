/*
 * Walks a WHERE tree and hands every operand of the supported predicates to selectableVisitor so
 * variable references get their values, while EXISTS and IN subqueries go to queryVisitor. No
 * constructor sets the two fields; the owner assigns them, as SetVariableSelectableUpdateVisitor
 * does, and selectableVisitor in turn holds this visitor.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.ExistsPredicate;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.LikePredicate;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.WhereNodeVisitor;

public class SetVariableSelectableWhereNodeVisitor extends WhereNodeVisitor {

    /**
     * SetVariableSelectableTableRefVisitor also reads this field to reach the selectable visitor
     * and its variable array.
     */
    SetVariableSelectableVisitor selectableVisitor;
    SetVariableSelectableQueryExpressionVisitor queryVisitor;

    protected void visitLeafWhereNode(LeafWhereNode leaf) {
        Selectable left = leaf.getLeft();
        Selectable right = leaf.getRight();
        selectableVisitor.visit(left);
        selectableVisitor.visit(right);
    }

    protected void visitExistsPredicate(ExistsPredicate existsPredicate) {
        existsPredicate.getSubquery().accept(queryVisitor);
    }

    protected void visitInPredicate(InPredicate inPredicate) {
        selectableVisitor.visit(inPredicate.getValue());
        // An IN predicate here has either a literal value list or a subquery; a null list sends
        // the subquery to queryVisitor instead.
        if(inPredicate.getValueList()!=null) {
        	Selectable[] array = inPredicate.getValueList();
        	int size = array.length;
        	for(int j=0;j<size;j++) {
				selectableVisitor.visit(array[j]);
			}
        } else {
            QueryExpression query = inPredicate.getSubquery();
            query.accept(queryVisitor);
        }
    }

    protected void visitLikePredicate(LikePredicate likePredicate) {
        selectableVisitor.visit(likePredicate.getMatchValue());
        selectableVisitor.visit(likePredicate.getPattern());
        // The escape character is optional, so it is visited only when present.
        if(likePredicate.getEscapeCharacter()!=null) {
            selectableVisitor.visit(likePredicate.getEscapeCharacter());
        }
    }

    protected void visitNullPredicate(NullPredicate nullPredicate) {
        selectableVisitor.visit(nullPredicate.getValue());
    }

}
