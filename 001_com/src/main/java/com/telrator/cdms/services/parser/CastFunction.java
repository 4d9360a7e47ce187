package com.telrator.cdms.services.parser;

/**
 * CAST(value AS type): the first argument is the value, the second a literal of the target type.
 */
public class CastFunction extends Function {

    public CastFunction() {
        super("CAST");
    }

    public String toString() {
        return "CAST(" + getArgument(0) + " AS " + (argSize() > 1 ? ParserUtil.getBestDataTypeName(getArgument(1).getDataType()) : "") + ")";
    }
}
