package com.telrator.server.ws.json;

import java.io.Writer;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONString;
import org.codehaus.jettison.json.JSONWriter;

/**
 * Extends {@link org.codehaus.jettison.json.JSONWriter} to wrap every written
 * value in a {@link CisJSONString}.
 */
public class CisJSONWriter extends JSONWriter {

    public CisJSONWriter(Writer w) {
        super(w);
    }

    @Override
    public JSONWriter value(Object o) throws JSONException {
        // Every value, null included, is wrapped, so CisJSONString decides the JSON text the base
        // writer emits.
        JSONString jsonString = new CisJSONString(o);
        return super.value(jsonString);
    }
}
