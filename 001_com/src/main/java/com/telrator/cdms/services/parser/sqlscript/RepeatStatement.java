package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.WhereNode;

/**
 * [label:] REPEAT statements UNTIL condition END REPEAT [label].
 */
public class RepeatStatement extends LabeledStatement {

    private WhereNode where;

    public WhereNode getWhere() {
        return where;
    }

    public void setWhere(WhereNode where) {
        this.where = where;
    }
}
