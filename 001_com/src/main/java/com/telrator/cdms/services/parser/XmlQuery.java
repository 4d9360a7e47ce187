package com.telrator.cdms.services.parser;

/**
 * XMLQUERY(xquery PASSING args) as a function.
 */
public class XmlQuery extends Function {

    public XmlQuery() {
        super("XMLQUERY");
    }
}
