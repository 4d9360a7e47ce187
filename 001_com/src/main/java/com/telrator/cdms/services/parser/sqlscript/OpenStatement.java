package com.telrator.cdms.services.parser.sqlscript;

public class OpenStatement extends ProcedureStatement {
}
