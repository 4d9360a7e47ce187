package com.telrator.cdms.services.parser.sqlscript;

public class CaseStatement extends ProcedureStatement {
}
