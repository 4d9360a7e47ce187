package com.telrator.cdms.services.parser.sqlscript;

public abstract class DeclarationStatement extends ProcedureStatement {
}
