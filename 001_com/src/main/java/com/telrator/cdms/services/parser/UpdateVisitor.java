/*
 * Callback that receives a whole Update statement through its single visit method.
 */
package com.telrator.cdms.services.parser;

public interface UpdateVisitor {

    void visit(Update update);
}
