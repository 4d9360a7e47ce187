package com.telrator.cdms.services.parser.sqlscript;

public class FetchStatement extends ProcedureStatement {
}
