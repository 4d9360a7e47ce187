package com.telrator.server.ws.json;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.BindingIDFactory;

import javax.xml.ws.WebServiceException;

/**
 * Returns a new JsonBindingID for the JSON binding's URI, and null (the other bindings' turn) for
 * any other lexical string.
 */
public class JsonBindingIDFactory extends BindingIDFactory {
    @Override
    public BindingID parse(String lexical) throws WebServiceException {
        return new JsonBindingID().toString().equals(lexical) ? new JsonBindingID() : null;
    }
}
