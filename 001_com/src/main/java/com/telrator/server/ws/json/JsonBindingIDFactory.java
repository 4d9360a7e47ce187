package com.telrator.server.ws.json;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.BindingIDFactory;

import javax.xml.ws.WebServiceException;

/**
 * Returns a new JsonBindingID on every call, whatever lexical string is passed.
 */
public class JsonBindingIDFactory extends BindingIDFactory {
    @Override
    public BindingID parse(String lexical) throws WebServiceException {
        // every lexical form maps to the JSON binding
        return new JsonBindingID();
    }
}
