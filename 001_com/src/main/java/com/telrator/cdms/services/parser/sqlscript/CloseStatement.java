package com.telrator.cdms.services.parser.sqlscript;

public class CloseStatement extends ProcedureStatement {
}
