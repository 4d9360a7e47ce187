package com.telrator.cdms.services.parser.sqlscript;

public abstract class ProcedureStatement extends ScriptStatement {
}
