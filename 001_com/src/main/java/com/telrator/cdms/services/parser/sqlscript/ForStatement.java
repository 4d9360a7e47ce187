package com.telrator.cdms.services.parser.sqlscript;

public class ForStatement extends LabeledStatement {
}
