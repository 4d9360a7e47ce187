package com.telrator.cdms.services.parser;

/**
 * An optimizer hint written after SELECT as a comment (slash-star-plus ... star-slash), passed on to Oracle.
 */
public class OracleQueryHint {

    private final String hint;

    public OracleQueryHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public String toString() {
        return "/*+ " + hint + " */";
    }
}
