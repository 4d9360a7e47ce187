package com.telrator.cdms.services.parser;

/**
 * The DEFAULT keyword used as a value of INSERT or UPDATE.
 */
public class DefaultLiteral extends Literal {

    public String toString() {
        return "DEFAULT";
    }
}
