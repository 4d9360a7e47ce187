package com.telrator.cdms.services.parser.sqlscript;

/**
 * A statement that can stand in the body of a block.
 */
public abstract class ProcedureStatement extends ScriptStatement {
}
