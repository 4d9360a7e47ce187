package com.telrator.server.ws.json;

import java.math.BigDecimal;

import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONString;

/**
 * The JSON text of one value: null, numbers and booleans bare (decimals in plain notation, never
 * with an exponent), anything else as a quoted string.
 */
public class CisJSONString implements JSONString {

    private final Object value;

    public CisJSONString(Object value) {
        this.value = value;
    }

    public String toJSONString() {
        if (value == null) {
            return "null";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSONObject.quote(value.toString());
    }
}
