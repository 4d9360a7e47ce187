package com.telrator.cdms.services.parser;

/**
 * XMLATTRIBUTES(value AS name, ...): arguments come in (value, name) pairs.
 */
public class XmlAttributes extends Function {

    public XmlAttributes() {
        super("XMLATTRIBUTES");
    }
}
