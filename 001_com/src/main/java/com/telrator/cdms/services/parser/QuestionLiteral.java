package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * A '?' parameter of a prepared statement. Its type is guessed from the context it is used in;
 * its bind position is its 1-based place among the parameters (0 until set).
 */
public class QuestionLiteral extends Literal {

    private int bindPosition;
    private int nullable = 1;
    private boolean trueQuestionLiteral = true;

    public QuestionLiteral() {
    }

    /**
     * A parameter put in by the server rather than written in the statement.
     */
    public QuestionLiteral(DataType dataType) {
        super(dataType);
        this.trueQuestionLiteral = false;
    }

    public int getBindPosition() {
        return bindPosition;
    }

    public void setBindPosition(int bindPosition) {
        this.bindPosition = bindPosition;
    }

    public void setBestGuess(DataType dataType) {
        if (dataType != null) {
            this.dataType = dataType;
        }
    }

    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public boolean isTrueQuestionLiteral() {
        return trueQuestionLiteral;
    }

    protected boolean equals(Literal literal) {
        return literal == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String toString() {
        return "?";
    }
}
