/*
 * Double-dispatch target for the two query kinds, selects and set operations.
 */
package com.telrator.cdms.services.parser;

public interface QueryExpressionVisitor {

    void visit(Select query);

    void visit(NonJoinQueryExpression query);
}
