package com.telrator.cdms.services.parser;

import antlr.CommonToken;

/**
 * A token that stands for a resource path written with slashes; it keeps the parts of the path.
 */
public class CustomToken extends CommonToken {

    private String[] array;

    public CustomToken(int type, String text, String[] array) {
        super(type, text);
        this.array = array;
    }

    public String[] getArray() {
        return array;
    }

    public void setArray(String[] array) {
        this.array = array;
    }
}
