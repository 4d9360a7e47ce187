package com.telrator.cdms.services.parser;

/**
 * XMLNAMESPACES(uri AS prefix, ...): arguments come in (uri, prefix) literal pairs.
 */
public class XmlNamespaces extends Function {

    public XmlNamespaces() {
        super("XMLNAMESPACES");
    }
}
