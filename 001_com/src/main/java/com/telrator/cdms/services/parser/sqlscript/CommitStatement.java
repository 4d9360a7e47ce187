package com.telrator.cdms.services.parser.sqlscript;

public class CommitStatement extends ProcedureStatement {
}
