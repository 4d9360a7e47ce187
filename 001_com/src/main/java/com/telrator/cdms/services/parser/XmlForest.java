package com.telrator.cdms.services.parser;

/**
 * XMLFOREST(value AS name, ...): arguments come in (value, name) pairs after the namespaces argument.
 */
public class XmlForest extends Function {

    public XmlForest() {
        super("XMLFOREST");
    }
}
