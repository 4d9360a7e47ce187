package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;

/**
 * [label:] WHILE condition DO statements END WHILE [label].
 */
public class WhileStatement extends LabeledStatement {

    private WhereNode where;

    public WhereNode getWhere() {
        return where;
    }

    public void setWhere(WhereNode where) {
        this.where = where;
    }
}
