package com.telrator.cdms.services.parser.sqlscript;

public class IfStatement extends ProcedureStatement {
}
