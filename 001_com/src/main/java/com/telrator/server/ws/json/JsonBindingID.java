package com.telrator.server.ws.json;

import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.server.ws.WSFactory;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.SOAPVersion;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.pipe.Codec;

/**
 * The binding of RESTful JSON endpoints: plain XML over HTTP on the wire of JAX-WS, which the
 * RESTful encoder and decoder turn into and from JSON.
 */
public class JsonBindingID extends BindingID {

    @Override
    public SOAPVersion getSOAPVersion() {
        return SOAPVersion.SOAP_11;
    }

    @Override
    public Codec createEncoder(WSBinding binding) {
        return BindingID.XML_HTTP.createEncoder(binding);
    }

    @Override
    public String toString() {
        return WSFactory.newBindingURI(WSBindingStyle.REST_JSON);
    }
}
