package com.telrator.cdms.services.parser.sqlscript;

public abstract class LabeledStatement extends ProcedureStatement {
}
