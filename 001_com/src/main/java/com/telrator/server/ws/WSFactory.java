/*
 * Static lookup that turns a binding style, or a contract style for contract-first factories, into
 * the matching fixed strings and newly created components. SOAP 1.1 and SOAP 1.2 share the
 * provider, dispatcher and endpoint configurator, but each gets its own metadata provider, encoder
 * and decoder. The XML and JSON REST styles share one class for every component and differ in the
 * context path, the binding URI and the style handed to the decoder. A style not listed in a
 * switch throws UnsupportedOperationException, and a null style makes the switch throw
 * NullPointerException.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSContractStyle;

public class WSFactory {

    /**
     * Returns the path segment for the style; for example, REST_JSON gives json and
     * WSDL11_SOAP12_HTTP gives soap12.
     */
    public static String getContextPath(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
                return "soap11";
            case WSDL11_SOAP12_HTTP:
                return "soap12";
            case REST_XML:
                return "xml";
            case REST_JSON:
                return "json";
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Both SOAP versions share one provider class, and so do both REST styles.
     */
    public static WSProvider newProvider(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
            case WSDL11_SOAP12_HTTP:
                return new SOAPProvider() ;
            case REST_XML:
            case REST_JSON:
                return new RestfulPayloadProvider();
            default:
                throw new UnsupportedOperationException() ;
        }
    }

    public static WSDispatcher newDispatcher(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
            case WSDL11_SOAP12_HTTP:
                return new SOAPDispatcher() ;
            case REST_XML:
            case REST_JSON:
                return new RestfulDispatcher();
            default:
                throw new UnsupportedOperationException() ;
        }
    }

    public static WSMetadataProvider newMetadataProvider(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
                return new SOAP11MetadataProvider();
            case WSDL11_SOAP12_HTTP:
                return new SOAP12MetadataProvider();
            case REST_XML:
            case REST_JSON:
                // Callers must check for null before fetching metadata for a REST endpoint.
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Each of the four listed styles maps to its own fixed URI string.
     */
    public static String newBindingURI(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
                return "http://schemas.xmlsoap.org/wsdl/soap/http" ;
            case WSDL11_SOAP12_HTTP:
                return "http://www.w3.org/2003/05/soap/bindings/HTTP/";
            case REST_XML:
                return "http://www.w3.org/2004/08/wsdl/http";
            case REST_JSON:
                return "https://www.vendor.example/json/";
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static WSEndpointConfigurator newEndpointConfigurator(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
            case WSDL11_SOAP12_HTTP:
                return new SOAPEndpointConfigurator();
            case REST_XML:
            case REST_JSON:
                return new RestfulEndpointConfigurator();
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static WSMessageEncoder getEncoderInstance(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
                return new SOAP11MessageEncoder();
            case WSDL11_SOAP12_HTTP:
                return new SOAP12MessageEncoder();
            case REST_XML:
            case REST_JSON:
                return new RestfulMessageEncoder();
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static WSMessageDecoder getDecoderInstance(WSBindingStyle bindingStyle) {
        switch (bindingStyle) {
            case WSDL11_SOAP11_HTTP:
                return new SOAP11SourceMessageDecoder();
            case WSDL11_SOAP12_HTTP:
                return new SOAP12SourceMessageDecoder();
            case REST_XML:
            case REST_JSON:
                // Only the REST decoder is given the style, since one class handles both XML and
                // JSON requests.
                return new RestfulMessageDecoder(bindingStyle);
            default:
                throw new UnsupportedOperationException();

        }
    }

    /**
     * Chooses by contract style rather than binding style, and both results are SOAP factories.
     */
    public static WSContractFirstBindingFactory getContractFirstBindingFactory(WSContractStyle contractStyle) {
        switch (contractStyle) {
            case ABSTRACT:
                return new SOAPAbstractContractFirstBindingFactory();
            case CONCRETE:
                return new SOAPConcreteContractFirstBindingFactory();
            default:
                throw new UnsupportedOperationException();
        }
    }

}
