package com.telrator.cdms.services.parser.sqlscript;

public class WhileStatement extends LabeledStatement {
}
