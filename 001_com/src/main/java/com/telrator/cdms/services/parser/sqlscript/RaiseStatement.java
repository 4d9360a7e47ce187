package com.telrator.cdms.services.parser.sqlscript;

public class RaiseStatement extends ProcedureStatement {
}
