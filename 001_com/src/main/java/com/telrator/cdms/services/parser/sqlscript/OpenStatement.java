/*
 * Carries one parsed OPEN of a cursor as plain state. The constructor fixes the label name, the
 * cursor name, the query written after FOR and whether the cursor scrolls. The value expression
 * and the cursor variable can still be replaced or filled in later through their setters.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;

/**
 * OPEN [label.]cursor [FOR query | FOR value]: the value is the text of a query.
 */
public class OpenStatement extends ProcedureStatement {

    private final String labelName;
    private final String cursorName;
    private final QueryExpression queryExpression;
    /**
     * Not final: setValueExpression can replace the value given to the constructor, and
     * hasValueExpression tests this field directly, so setting it to null makes the statement read
     * as having no value.
     */
    private Selectable valueExpression;
    private final boolean scrolling;
    /**
     * The constructor never sets this field, so it stays null until setCursorVariable is called.
     */
    private VariableSelectable cursorVariable;

    public OpenStatement(String labelName, String cursorName, QueryExpression queryExpression, Selectable valueExpression, boolean scrolling) {
        this.labelName = labelName;
        this.cursorName = cursorName;
        this.queryExpression = queryExpression;
        this.valueExpression = valueExpression;
        this.scrolling = scrolling;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getCursorName() {
        return cursorName;
    }

    public QueryExpression getQueryExpression() {
        return queryExpression;
    }

    /**
     * A null query means the OPEN was built without one; hasValueExpression is the matching test
     * for the value form.
     */
    public boolean hasQueryExpression() {
        return queryExpression != null;
    }

    public Selectable getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(Selectable valueExpression) {
        this.valueExpression = valueExpression;
    }

    public boolean hasValueExpression() {
        return valueExpression != null;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public VariableSelectable getCursorVariable() {
        return cursorVariable;
    }

    public void setCursorVariable(VariableSelectable cursorVariable) {
        this.cursorVariable = cursorVariable;
    }
}
