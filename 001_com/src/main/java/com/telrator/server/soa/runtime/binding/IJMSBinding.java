/*
 * Gathers the string and qualified-name constants used to read and write SOAP-over-JMS bindings in
 * several dialects. These cover namespace URIs, TIBCO JNDI and target-address element names, JNDI
 * property names, and message property names with their fixed values. JMSAbstractMessageProcessor
 * implements the interface to use these names directly.
 */
package com.telrator.server.soa.runtime.binding;

import org.apache.xml.utils.QName;

public interface IJMSBinding {

    static final String NS_TIBCO = "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS";
    static final String NS_TIBCO_JNDI ="http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi";
    /**
     * NS_WSIF and NS_AXIS differ only by the trailing slash, and because namespaces are compared
     * as exact strings they are distinct.
     */
    static final String NS_WSIF = "http://schemas.xmlsoap.org/soap/jms/";
    static final String NS_AXIS = "http://schemas.xmlsoap.org/soap/jms";
    static final String NS_WSIF_DESC = "http://schemas.xmlsoap.org/wsdl/jms/";

    /**
     * These QNames use org.apache.xml.utils.QName rather than javax.xml.namespace.QName, so they
     * are only directly comparable with names of that type.
     */
    static final QName QN_TIBCO_JNDI_CONTEXT =
        new QName(NS_TIBCO_JNDI,"context");
    static final QName QN_TIBCO_JNDI_PROPERTY =
        new QName(NS_TIBCO_JNDI,"property");

    static final String ATT_TIBCO_JNDI_PROPERTY_NAME="name";
    static final String ATT_TIBCO_JNDI_PROPERTY_PROVIDER_URL="java.naming.provider.url";
    static final String ATT_TIBCO_JNDI_PROPERTY_CONTEXT_FACTORY="java.naming.factory.initial";
    static final String ATT_TIBCO_TARGET_ADDRESS_DESTINATION_TYPE="destination";
    static final QName QN_TIBCO_JMS_CONNECTION_FACTORY =
        new QName(NS_TIBCO,"connectionFactory");
    static final QName QN_TIBCO_JMS_TARGET_ADDRESS =
        new QName(NS_TIBCO,"targetAddress");

    /**
     * The TIBCO selector is "SoapAction" and the WSIF one is "SOAPAction"; JMS property names are
     * case-sensitive, so the two are read separately.
     */
    static final String TIBCO_ADDRESS_PROPERTY_OPERATION_SELECTOR="SoapAction";
    static final String TIBCO_MIME_VERSION_PROPERTY_NAME="Mime_Version";
    static final String TIBCO_MIME_VERSION_PROPERTY_VALUE="1.0";
    static final String TIBCO_CONTENT_TYPE_PROPERTY_NAME="Content_Type";
    /**
     * Content type value for plain SOAP messages; the SWA value below is only the multipart
     * prefix.
     */
    static final String TIBCO_CONTENT_TYPE_PROPERTY_VALUE_SOAP="application/xml;charset=\"utf-8\";agent=\"Composite\"";
    static final String TIBCO_CONTENT_TYPE_PROPERTY_VALUE_SWA="multipart/related;";

    /**
     * These WSIF names are the scheme and query keys written by URLUtils.getJMSURI.
     */
    static final String WSIF_ADDRESS_PROPERTY_JMS_SCHEME="jms:/";
    static final String WSIF_ADDRESS_PROPERTY_CONNECTION_FACTORY_JNDI_NAME="transport.jms.ConnectionFactoryJNDIName";
    static final String WSIF_ADDRESS_PROPERTY_INITIAL_CONTEXT_FACTORY="java.naming.factory.initial";
    static final String WSIF_ADDRESS_PROPERTY_JNDI_PROVIDER_URL="java.naming.provider.url";
    static final String WSIF_ADDRESS_PROPERTY_OPERATION_SELECTOR="SOAPAction";

    /**
     * Name of the message property that carries the authorization value.
     */
    static final String JMS_AUTHORIZATION_PROPERTY="Authorization";
}
