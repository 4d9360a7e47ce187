package com.telrator.cdms.services.parser.sqlscript;

/**
 * COMMIT of the transaction of the enclosing block.
 */
public class CommitStatement extends ProcedureStatement {
}
