package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

/**
 * A variable declared by a parameterized query (DECLARE name type [DEFAULT expr]) and used by
 * name in it; a prepared statement binds it to a parameter.
 */
public class DeclaredSelectable extends Literal {

    private final String variableName;
    private Selectable defaultExpression;

    public DeclaredSelectable(String variableName, DataType dataType) {
        super(dataType);
        this.variableName = variableName;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getName() {
        return variableName;
    }

    public Selectable getDefaultExpression() {
        return defaultExpression;
    }

    public void setDefaultExpression(Selectable defaultExpression) {
        this.defaultExpression = defaultExpression;
    }

    public boolean hasDefaultExpression() {
        return defaultExpression != null;
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    protected boolean equals(Literal o) {
        return variableName.equalsIgnoreCase(((DeclaredSelectable) o).variableName);
    }

    public int hashCode() {
        return variableName.toUpperCase().hashCode();
    }

    public String toString() {
        return variableName;
    }
}
