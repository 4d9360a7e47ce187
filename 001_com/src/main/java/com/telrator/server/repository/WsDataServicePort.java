package com.telrator.server.repository;

/**
 * A port with alternate URL, namespace and implementation attributes. It reports itself as a data
 * service port, unlike WsDataSourcePort.
 */
public class WsDataServicePort extends WsPort {

    /**
     * The alternate URL (can be null) if none is set.
     */
    public static final String ATTR_ALTERNATE_URL = "alternateUrl";

    /**
     * The namespace associated with this port (can be null).
     */
    public static final String ATTR_NAMESPACE = "namespace";

    /**
     * The implementation the definition port.
     */
    public static final String ATTR_IMPLEMENTATION = "implementation";

    public WsDataServicePort( Metadata resource ) {
        super( resource );
    }

    /**
     * Return true if this WSDL port describes a Data Service port.
     */
    @Override
    public boolean isDataServicePort() {
        return true;
    }

    /**
     * Get the implementation identifier
     * @return String
     */
    public String getImplementation() {
        return (String) getAttribute( ATTR_IMPLEMENTATION );
    }

    /**
     * Set the implmentation identifier
     * @param implementation String is the value to set
     */
    public void setImplementation( String implementation ) {
        setAttribute( ATTR_IMPLEMENTATION, implementation );
    }

    /**
     * Sets the alternate url for the port.
     * @param value of the alternate URL
     */
    public void setAlternateURL(String value) {
        setAttribute( ATTR_ALTERNATE_URL, value );
    }

    /**
     * Get the alternate url for the port
     * @return String
     */
    public String getAlternateURL() {
        // Returns null when no alternate URL is set. The key is "alternateUrl", which is not the
        // key WsImplementation uses.
        return (String) getAttribute( ATTR_ALTERNATE_URL );
    }

    public void setNamespace(String value) {
        setAttribute( ATTR_NAMESPACE, value );
    }

    public String getNamespace() {
        return (String) getAttribute( ATTR_NAMESPACE );
    }

}
