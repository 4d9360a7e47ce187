/*
 * Holds a FROM-clause subquery with its alias, or a view replaced by its query together with the
 * view's qualified name and metadata id.
 */
package com.telrator.cdms.services.parser;

/**
 * A subquery in a FROM clause, or a view replaced by its query (then it keeps the view's path
 * and metadata id).
 */
public class DerivedTable extends TableRef {

    private QueryExpression queryExpression;
    private String qualifiedName;

    public DerivedTable(String alias, QueryExpression queryExpression) {
        // The alias doubles as the name, so getName and getQualifiedName return it when no
        // qualified name is given.
        setAlias(alias);
        setName(alias);
        this.queryExpression = queryExpression;
    }

    /**
     * Used for a view: the qualified name and metadata id keep the view's identity after its body
     * replaces it.
     */
    public DerivedTable(String alias, QueryExpression queryExpression, String qualifiedName, int metadataId) {
        this(alias, queryExpression);
        this.qualifiedName = qualifiedName;
        setMetadataId(metadataId);
    }

    public QueryExpression getQueryExpression() {
        return queryExpression;
    }

    public void setQueryExpression(QueryExpression queryExpression) {
        this.queryExpression = queryExpression;
    }

    /**
     * Falls back to the name, which is the alias set by the constructor, when no view name was
     * given.
     */
    public String getQualifiedName() {
        return qualifiedName != null ? qualifiedName : getName();
    }

    public void accept(TableRefVisitor visitor) {
        visitor.visitDerivedTable(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // Prints "(query)" followed by the converted alias when one is set.
        return "(" + queryExpression + ")" + (hasAlias() ? " " + ParserUtil.convert(getAlias()) : "");
    }
}
