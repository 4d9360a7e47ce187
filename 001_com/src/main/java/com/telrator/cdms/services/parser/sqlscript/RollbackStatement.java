package com.telrator.cdms.services.parser.sqlscript;

/**
 * ROLLBACK of the transaction of the enclosing block.
 */
public class RollbackStatement extends ProcedureStatement {
}
