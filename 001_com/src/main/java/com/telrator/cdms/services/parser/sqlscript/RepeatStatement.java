package com.telrator.cdms.services.parser.sqlscript;

public class RepeatStatement extends LabeledStatement {
}
