package com.telrator.cdms.services.parser.sqlscript;

public class LeaveStatement extends ProcedureStatement {
}
