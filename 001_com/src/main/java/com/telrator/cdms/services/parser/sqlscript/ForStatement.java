/*
 * Records a FOR loop, taking its label and body statements from LabeledStatement. The rows come
 * either from an inline query, set through setCursorSpecification, or from a named cursor with an
 * optional label, set through setCursor; hasCursorSpecification tells whether a query is present.
 * The loop variable's index and the hidden cursor index start at -1, and the cursor variable
 * starts null, all filled in by setters.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.VariableSelectable;

/**
 * [label:] FOR variable AS (query | [label.]cursor) DO statements END FOR [label]: runs the
 * statements for each row, the row in the loop variable.
 */
public class ForStatement extends LabeledStatement {

    private String loopVariableName;
    /**
     * Stays -1 until setLoopVariableIndex is called.
     */
    private int loopVariableIndex = -1;
    private QueryExpression cursorSpecification;
    private String cursorLabelName;
    private String cursorName;
    private VariableSelectable cursorSelectable;
    private int hiddenCursorIndex = -1;

    public ForStatement(String loopVariableName) {
        this.loopVariableName = loopVariableName;
    }

    public String getLoopVariableName() {
        return loopVariableName;
    }

    public int getLoopVariableIndex() {
        return loopVariableIndex;
    }

    public void setLoopVariableIndex(int loopVariableIndex) {
        this.loopVariableIndex = loopVariableIndex;
    }

    public QueryExpression getCursorSpecification() {
        return cursorSpecification;
    }

    public void setCursorSpecification(QueryExpression cursorSpecification) {
        this.cursorSpecification = cursorSpecification;
    }

    /**
     * False when the loop reads a named cursor instead of an inline query, or when no source has
     * been set.
     */
    public boolean hasCursorSpecification() {
        return cursorSpecification != null;
    }

    public String getCursorLabelName() {
        return cursorLabelName;
    }

    public String getCursorName() {
        return cursorName;
    }

    /**
     * Sets label and name together; a null label means the cursor was named without one.
     */
    public void setCursor(String cursorLabelName, String cursorName) {
        this.cursorLabelName = cursorLabelName;
        this.cursorName = cursorName;
    }

    public VariableSelectable getCursorSelectable() {
        return cursorSelectable;
    }

    public void setCursorSelectable(VariableSelectable cursorSelectable) {
        this.cursorSelectable = cursorSelectable;
    }

    /**
     * The index of the cursor the loop reads through.
     */
    public int getHiddenCursorIndex() {
        return hiddenCursorIndex;
    }

    public void setHiddenCursorIndex(int hiddenCursorIndex) {
        this.hiddenCursorIndex = hiddenCursorIndex;
    }
}
