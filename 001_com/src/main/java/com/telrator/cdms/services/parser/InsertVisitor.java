/*
 * Callback for code that handles an INSERT, given its Insert node.
 */
package com.telrator.cdms.services.parser;

public interface InsertVisitor {

    void visit(Insert insert);
}
