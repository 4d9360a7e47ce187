package com.telrator.cdms.services.parser.sqlscript;

public class DeleteStatement extends ProcedureStatement {
}
