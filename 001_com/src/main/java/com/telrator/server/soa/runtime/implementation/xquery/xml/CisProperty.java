package com.telrator.server.soa.runtime.implementation.xquery.xml;

/**
 * A property that an XQuery implementation declares in its annotations: of type "java" (typed by
 * a class) or "xml" (typed by a schema type QName in "{namespace}local" form).
 */
public class CisProperty {

    private final String name;
    private final String type;
    private final String className;
    private final String qname;

    public CisProperty(String name, String type, String className, String qname) {
        this.name = name;
        this.type = type;
        this.className = className;
        this.qname = qname;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public String getQname() {
        return qname;
    }
}
