package com.telrator.cdms.services.parser.sqlscript;

/**
 * [label:] LOOP statements END LOOP [label].
 */
public class LoopStatement extends LabeledStatement {
}
