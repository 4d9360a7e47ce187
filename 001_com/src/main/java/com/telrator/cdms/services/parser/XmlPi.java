package com.telrator.cdms.services.parser;

/**
 * XMLPI(NAME target [, value]): a processing instruction whose target is the name.
 */
public class XmlPi extends Function {

    private final String piName;

    public XmlPi(String piName) {
        super("XMLPI");
        this.piName = piName;
    }

    public String getName() {
        return piName;
    }

    /** Argument 0 is the name itself, as XmlPiFunction reads it; the value, if any, follows. */
    public String toString() {
        return "XMLPI(NAME " + piName + (argSize() > 1 ? ", " + getArgument(1) : "") + ")";
    }
}
