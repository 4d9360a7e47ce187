package com.telrator.cdms.services.parser.sqlscript;

public class UpdateStatement extends ProcedureStatement {
}
