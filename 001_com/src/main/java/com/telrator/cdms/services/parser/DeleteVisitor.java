/*
 * Declares a callback that receives a parsed DELETE statement.
 */
package com.telrator.cdms.services.parser;

public interface DeleteVisitor {

    void visit(Delete delete);
}
