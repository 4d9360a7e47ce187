package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * Gives the columns of both sides of a set operation the types they were unified to, where a
 * column has no type of its own (NULL, '?') or is itself a column of a set operation.
 */
public class DataTypeQueryExpressionVisitor extends AbstractQueryExpressionVisitor {

    private DataType[] dataTypes;

    public void setDataTypes(DataType[] dataTypes) {
        this.dataTypes = dataTypes;
    }

    private void apply(Selectable[] selectables) {
        for (int j = 0; j < selectables.length && j < dataTypes.length; j++) {
            Selectable s = selectables[j];
            if (s.getDataType() == null || s instanceof NullLiteral || s instanceof NonJoinQueryExpression.SetSelectable) {
                s.setDataType(dataTypes[j]);
            } else if (s instanceof QuestionLiteral) {
                ((QuestionLiteral) s).setBestGuess(dataTypes[j]);
            }
        }
    }

    public void visit(Select query) {
        apply(query.getSelectables());
    }

    public void visit(NonJoinQueryExpression query) {
        apply(query.getSelectables());
        query.getLeft().accept(this);
        query.getRight().accept(this);
    }
}
