/*
 * Models one web-service port as a decorator over a Metadata node. Every setting is stored as a
 * named attribute and read back with a cast, and numbers and flags fall back to a default when
 * unset. The port sits under a WsService, which sits under a WsDefinitions. The three child-change
 * overrides walk that chain upward and, unless ImpactApi.IS_DISABLE is set, register or unregister
 * the changed child as a dependency of the definitions. Three settings carry extra rules: an HTTP
 * binding type drops the SOAP settings, one user id takes transport security from server
 * configuration, and binding properties are rewritten as a whole map on each single-key write.
 */
package com.telrator.server.repository;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.ImpactApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract only through isDataServicePort; subclasses supply that one answer and inherit all
 * attribute handling and dependency bookkeeping.
 */
public abstract class WsPort extends ContainerDecorator {

    private static final Logger logger = Logger.getLogger(WsPort.class);

    /**
     * Type and subtype pair that WsService uses to create and list ports; WsService also compares
     * a child's subtype against SUBTYPE to decide whether to track it as a dependency.
     */
    public static final short TYPE = 1;
    public static final short SUBTYPE = -302;

    /**
     * Codes stored as a Short under ATTR_BINDING_TYPE; 0 is also what getBindingType reports when
     * nothing is stored, and 3 and 4 are the codes that make setBindingType drop the SOAP
     * attributes.
     */
    public static final short BINDING_TYPE_DOCUMENT_LITERAL = 0;
    public static final short BINDING_TYPE_RPC_SOAP = 1;
    public static final short BINDING_TYPE_RPC_LITERAL = 2;
    public static final short BINDING_TYPE_HTTP_POST = 3;
    public static final short BINDING_TYPE_HTTP_GET = 4;

    /**
     * Values meant for ATTR_BINDING_PROFILE_TYPE; WsService.createPort stamps the SOAP-over-HTTP
     * one on each port it creates, and setBindingProfileType accepts any string, not only these
     * three.
     */
    public static final String BINDING_PROFILE_TYPE_SOAP_HTTP = "http://schemas.xmlsoap.org/soap/http";
    public static final String BINDING_PROFILE_TYPE_JMS_WSIF = "http://schemas.xmlsoap.org/soap/jms";
    public static final String BINDING_PROFILE_TYPE_JMS_TIBCO = "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS";

    /**
     * Keys under which the accessors below store values on the wrapped metadata; renaming a key
     * string makes values already stored under the old key unreachable through these accessors.
     */
    public static final String ATTR_ENDPOINT_URL = "soapAddressLocation";
    public static final String ATTR_SOAP_BINDING_TRANSPORT = "soapBindingTransport";
    public static final String ATTR_SOAP_BINDING_STYLE = "soapBindingStyle";
    public static final String ATTR_AUTH_METHODS = "authMethods";
    public static final String ATTR_REQUIRE_ALL_AUTH_METHODS = "requireAllAuthMethods";
    public static final String ATTR_TRANSPORT_SECURITY = "transportSecurity";
    public static final String ATTR_BINDING_TYPE = "bindingType";
    public static final String ATTR_BINDING_PROFILE_TYPE = "bindingProfileType";
    public static final String ATTR_CORRELATION_TYPE = "correlationType";
    public static final String ATTR_CONNECTOR_GROUP = "connectorGroup";
    public static final String ATTR_CONNECTOR = "connector";
    public static final String ATTR_BINDING_PROPERTY = "bindingProperty";

    public static final String ATTR_BINDING_PROPERTY_DESTINATION_TYPE = "bindingPropertyDestinationType";
    public static final String ATTR_BINDING_PROPERTY_REPLY_ADDRESS = "bindingPropertyReplyAddress";
    public static final String ATTR_BINDING_PROPERTY_TARGET_ADDRESS = "bindingPropertyTargetAddress";
    public static final String ATTR_BINDING_PROPERTY_FAULT_ADDRESS = "bindingPropertyFaultAddress";
    public static final String ATTR_BINDING_PROPERTY_MESSAGE_TYPE = "bindingPropertyMessageType";
    public static final String ATTR_BINDING_PROPERTY_ACK_MODE = "bindingPropertyAckMode";
    public static final String ATTR_BINDING_PROPERTY_PRIORITY = "bindingPropertyPriority";
    public static final String ATTR_BINDING_PROPERTY_EXPIRY = "bindingPropertyExpiry";
    public static final String ATTR_BINDING_PROPERTY_DELIEVERY_MODE = "bindingPropertyDelieveryMode";
    public static final String ATTR_BINDING_PROPERTY_INITIAL_CONTEXT_FACTORY = "bindingPropertyInitialContextFactory";
    public static final String ATTR_BINDING_PROPERTY_JNDI_CONNECTION_FACTORY_NAME = "bindingPropertyJndiConnectionFactoryName";
    public static final String ATTR_BINDING_PROPERTY_JNDI_PROVIDER_URL = "bindingPropertyJndiProviderUrl";
    public static final String ATTR_BINDING_PROPERTY_SECURITY_PRINCIPAL = "bindingPropertySecurityPrincipal";
    public static final String ATTR_BINDING_PROPERTY_SECURITY_CREDENTIALS = "bindingPropertySecurityCredentials";
    public static final String ATTR_BINDING_PROPERTY_CONNECTION_USER_NAME = "bindingPropertyConnectionUserName";
    public static final String ATTR_BINDING_PROPERTY_CONNECTION_PASSWORD = "bindingPropertyConnectionPassword";


    /**
     * Private, so the JMS address values can only be reached through the get/set pairs further
     * down.
     */
    private static final String ATTR_JMS_ADDRESS_DESTINATION_STYLE = "jmsAddressDestinationStyle";
    private static final String ATTR_JMS_ADDRESS_INITIAL_CONTEXT_FACTORY = "jmsAddressInitialContextFactory";
    private static final String ATTR_JMS_ADDRESS_JNDI_CONNECTION_FACTORY_NAME = "jmsAddressJndiConnectionFactoryName";
    private static final String ATTR_JMS_ADDRESS_JNDI_DESTINATION_NAME = "jmsAddressJndiDestinationName";
    private static final String ATTR_JMS_ADDRESS_JNDI_PROVIDER_URL = "jmsAddressJndiProviderUrl";
    private static final String ATTR_JMS_ADDRESS_SECURITY_PRINCIPAL = "jmsAddressSecurityPrincipal";
    private static final String ATTR_JMS_ADDRESS_SECURITY_CREDENTIALS = "jmsAddressSecurityCredentials";
    private static final String ATTR_JMS_ADDRESS_CONNECTION_USER_NAME = "jmsAddressConnectionUserName";
    private static final String ATTR_JMS_ADDRESS_CONNECTION_PASSWORD = "jmsAddressConnectionPassword";
    private static final String ATTR_JMS_ADDRESS_MESSAGE_TYPE = "jmsAddressMessageType";
    private static final String ATTR_JMS_TARGET_SERVICE = "targetService";
    private static final String ATTR_JMS_PORT_STYLE = "jmsPortStyle";

    /**
     * No accessor in this class reads or writes these operation keys.
     */
    public static final String ATTR_OPERATION_PROPERTIES = "operationProperties";
    public static final String ATTR_OPERATIONS = "operations";
    public static final String ATTR_OPERATION_NAME = "operationName";
    public static final String ATTR_OPERATION_STYLE = "operationStyle";
    public static final String ATTR_OPERATION_SOAP_ACTION = "operationSoapAction";
    public static final String ATTR_OPERATION_MESSAGE_TYPE = "operationMessageType";
    public static final String ATTR_OPERATION_ACK_MODE = "operationAckMode";
    public static final String ATTR_OPERATION_TIMEOUT = "operationTimeout";
    public static final String ATTR_OPERATION_PRIORITY = "operationPriority";
    public static final String ATTR_OPERATION_EXPIRY = "operationExpiry";
    public static final String ATTR_OPERATION_DELIEVERY_MODE = "operationDelieveryMode";


    /**
     * Both looked up once per instance, when the field initializers run at construction;
     * getTransportSecurity reads their boolean value on each call.
     */
    private ConfigValue HTTP_DISABLED = ConfigValue.get("/server/webservices/communications/http/disable");
    private ConfigValue HTTPS_ENABLED = ConfigValue.get("/server/webservices/communications/https/enabled");


    public WsPort(Metadata metadata) { super(metadata); }

    /**
     * Return true if this port corresponds to data service port.
     *
     * @return true if this port is data service port.
     */
    public abstract boolean isDataServicePort();

    /**
     * Attaches the child through the wrapped container first, then records it as a dependency of
     * the definitions two levels up. If the port has no service yet, or the service has no
     * definitions, only the attach happens.
     */
    @Override
    public void acceptMetadata(Metadata child, String name) {
        super.acceptMetadata(child, name);
        // With impact tracking switched off globally, the child is still attached; only the
        // dependency bookkeeping is skipped.
        if (ImpactApi.IS_DISABLE)
            return;
        WsService service = getService();
        if (service != null) {
            WsDefinitions defs = service.getDefinition();
            if (defs != null)
                defs.addDefinitionSetDependency(child);
        }
    }

    /**
     * Same bookkeeping as acceptMetadata, but for a child built here: the new node is registered
     * before it is returned. Callers therefore receive a child already tracked by the definitions
     * whenever a service and definitions exist.
     */
    @Override
    public Metadata createMetadata(String name, short type, short subtype) {
        Metadata m = super.createMetadata(name, type, subtype);
        if (ImpactApi.IS_DISABLE)
            return m;
        WsService service = getService();
        if (service != null) {
            WsDefinitions defs = service.getDefinition();
            if (defs != null)
                defs.addDefinitionSetDependency(m);
        }
        return m;
    }

    /**
     * Mirror of acceptMetadata: detaches through the container, then unregisters from the
     * definitions found at removal time. Add and remove therefore pair up only while the port
     * stays under the same service and definitions.
     */
    @Override
    public void removeMetadata(Metadata child) {
        super.removeMetadata(child);
        if (ImpactApi.IS_DISABLE)
            return;
        WsService service = getService();
        if (service != null) {
            WsDefinitions defs = service.getDefinition();
            if (defs != null)
                defs.removeDefinitionSetDependency(child);
        }
    }

    /**
     * Parent cast to WsService; a detached port yields null, which the three overrides above check
     * before tracking anything.
     */
    public WsService getService() {
        return (WsService) getParent();
    }

    public String getEndpointURL() {
        return (String) getAttribute(ATTR_ENDPOINT_URL);
    }

    public void setEndpointURL(String locationURI) {
        setAttribute(ATTR_ENDPOINT_URL, locationURI);
    }

    public String getSoapBindingTransport() {
        return (String) getAttribute(ATTR_SOAP_BINDING_TRANSPORT);
    }

    public void setSoapBindingTransport(String transport) {
        setAttribute(ATTR_SOAP_BINDING_TRANSPORT, transport);
    }

    public String getSoapBindingStyle() {
        return (String) getAttribute(ATTR_SOAP_BINDING_STYLE);
    }

    public void setSoapBindingStyle(String style) {
        setAttribute(ATTR_SOAP_BINDING_STYLE, style);
    }

    /**
     * Unset reads as BINDING_TYPE_DOCUMENT_LITERAL, so a fresh port and one explicitly set to 0
     * report the same value.
     */
    public short getBindingType() {
        Short bindingType = (Short)getAttribute(ATTR_BINDING_TYPE);
        if (bindingType != null) {
            return bindingType.shortValue();
        }
        return BINDING_TYPE_DOCUMENT_LITERAL;
    }

    public void setBindingType(short bindingType) {
        setAttribute(ATTR_BINDING_TYPE, new Short(bindingType));
        // Choosing HTTP POST (3) or HTTP GET (4) clears the SOAP transport and style; other codes
        // leave them as they are, and switching back to a SOAP code later does not restore cleared
        // values.
        if (bindingType == BINDING_TYPE_HTTP_POST || bindingType == BINDING_TYPE_HTTP_GET) {
            clearAttribute(ATTR_SOAP_BINDING_TRANSPORT);
            clearAttribute(ATTR_SOAP_BINDING_STYLE);
        }
    }

    public int getTransportSecurity() {
        // for this user the setting comes from the server configuration
        if ( metadata.getUserId() == -1974 ) {
            // Both flags must line up: HTTP disabled and HTTPS enabled gives 1, any other
            // combination gives 0. The stored attribute is never consulted for this user id.
            if ( HTTP_DISABLED.getBoolean() && HTTPS_ENABLED.getBoolean() ) {
                return 1;
            } else {
                return 0;
            }
        }

        // For every other user the stored Integer is returned, and unset means 0.
        Integer i = (Integer)getAttribute(ATTR_TRANSPORT_SECURITY);
        return i == null ? 0 : i.intValue();
    }

    public void setTransportSecurity(int transportSecurity) {
        setAttribute(ATTR_TRANSPORT_SECURITY, new Integer(transportSecurity));
    }

    public int getAuthMethods() {
        Integer i = (Integer)getAttribute(ATTR_AUTH_METHODS);
        // Unset reads as 0.
        return i == null ? 0 : i.intValue();
    }

    public void setAuthMethods(int authMethods) {
        setAttribute(ATTR_AUTH_METHODS, new Integer(authMethods));
    }

    public boolean getRequireAllAuthMethods() {
        Boolean b = (Boolean)getAttribute(ATTR_REQUIRE_ALL_AUTH_METHODS);
        return b == null ? false : b.booleanValue();
    }

    public void setRequireAllAuthMethods(boolean requireAllAuthMethods) {
        // The boolean is autoboxed to Boolean, which is the type getRequireAllAuthMethods casts
        // back to; unset reads as false.
        setAttribute(ATTR_REQUIRE_ALL_AUTH_METHODS, requireAllAuthMethods);
    }

    public Map<String, Object> getBindingProperty() {
        // Null when no map has been stored; the generic cast is unchecked, so a wrongly typed
        // value only fails where its entries are used.
        return (Map<String, Object>) getAttribute(ATTR_BINDING_PROPERTY);
    }

    public void setBindingProperty(Map properties) {
        setAttribute(ATTR_BINDING_PROPERTY, properties);
    }

    /**
     * Copy-on-write: the current map is copied, or a new one is started when none exists, the key
     * is put into the copy, and the whole copy is stored. Example: with {a=1} stored,
     * setBindingProperty("b", 2) stores a new map {a=1, b=2}, and repeating key "a" would
     * overwrite its value in the copy. A map obtained earlier from getBindingProperty is not
     * altered by this call.
     */
    public void setBindingProperty(String key, Object value) {
        Map<String, Object> map = getBindingProperty();
        map = map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map);
        map.put(key,value);
        setBindingProperty(map);
    }

    /**
     * Null both when no map is stored and when the key is absent; a key mapped to null also yields
     * null, which only hasBindingProperty can tell apart.
     */
    public Object getBindingproperty(String key) {
        Map map = getBindingProperty();
        return (map == null) ? null : map.get(key);
    }

    public boolean hasBindingProperty(String key) {
        Map<String, Object> map = getBindingProperty();
        // containsKey counts a key stored with a null value as present.
        return (map == null) ? false : map.containsKey(key);
    }


    public String getConnector() {
        return (String) getAttribute(ATTR_CONNECTOR);
    }

    public void setConnector(String connector) {
        setAttribute(ATTR_CONNECTOR, connector);
    }

    public boolean isConnectorGroup() {
        // Unset reads as false; setConnectorGroup autoboxes to the Boolean cast here.
        Boolean b = (Boolean) getAttribute(ATTR_CONNECTOR_GROUP);
        return b == null ? false : b.booleanValue();
    }

    public void setConnectorGroup(boolean b) {
        setAttribute(ATTR_CONNECTOR_GROUP, b);
    }

    public String getCorrelationType() {
        return (String) getAttribute(ATTR_CORRELATION_TYPE);
    }

    public void setCorrelationType(String correlationType) {
        setAttribute(ATTR_CORRELATION_TYPE, correlationType);
    }

    public String getBindingProfileType() {
        return (String) getAttribute(ATTR_BINDING_PROFILE_TYPE);
    }

    public void setBindingProfileType(String s) {
        setAttribute(ATTR_BINDING_PROFILE_TYPE, s);
    }


    /* jms address properties start */
    public String getJmsAddressDestinationStyle () {
        // Each JMS address getter below returns null when its value was never set; the setters
        // store plain Strings under the private keys declared above.
        return (String) getAttribute(ATTR_JMS_ADDRESS_DESTINATION_STYLE);
    }

    public void setJmsAddressDestinationStyle (String destinationStyle) {
        setAttribute(ATTR_JMS_ADDRESS_DESTINATION_STYLE, destinationStyle);
    }

    public String getJmsAddressInitialContextFactory () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_INITIAL_CONTEXT_FACTORY);
    }

    public void setJmsAddressInitialContextFactory (String contextFactory) {
        setAttribute(ATTR_JMS_ADDRESS_INITIAL_CONTEXT_FACTORY, contextFactory);
    }

    public String getJmsAddressJndiConnectionFactoryName () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_JNDI_CONNECTION_FACTORY_NAME);
    }

    public void setJmsAddressJndiConnectionFactoryName (String factoryName) {
        setAttribute(ATTR_JMS_ADDRESS_JNDI_CONNECTION_FACTORY_NAME, factoryName);
    }

    public String getJmsAddressJndiDestinationName () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_JNDI_DESTINATION_NAME);
    }

    public void setJmsAddressJndiDestinationName (String d) {
        setAttribute(ATTR_JMS_ADDRESS_JNDI_DESTINATION_NAME, d);
    }

    public String getJmsAddressJndiProviderUrl () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_JNDI_PROVIDER_URL);
    }

    public void setJmsAddressJndiProviderUrl (String providerUrl) {
        setAttribute(ATTR_JMS_ADDRESS_JNDI_PROVIDER_URL, providerUrl);
    }

    public String getJmsAddressSecurityPrincipal () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_SECURITY_PRINCIPAL);
    }

    public void setJmsAddressSecurityPrincipal (String securityPrincipal) {
        setAttribute(ATTR_JMS_ADDRESS_SECURITY_PRINCIPAL, securityPrincipal);
    }

    public String getJmsAddressSecurityCredentials () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_SECURITY_CREDENTIALS);
    }

    public void setJmsAddressSecurityCredentials (String securityCredentials) {
        setAttribute(ATTR_JMS_ADDRESS_SECURITY_CREDENTIALS, securityCredentials);
    }

    public String getJmsAddressConnectionUserName () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_CONNECTION_USER_NAME);
    }

    public void setJmsAddressConnectionUserName (String userName) {
        setAttribute(ATTR_JMS_ADDRESS_CONNECTION_USER_NAME, userName);
    }

    public String getJmsAddressConnectionPassword () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_CONNECTION_PASSWORD);
    }

    public void setJmsAddressConnectionPassword (String password) {
        setAttribute(ATTR_JMS_ADDRESS_CONNECTION_PASSWORD, password);
    }

    public String getJmsAddressMessageType () {
        return (String) getAttribute(ATTR_JMS_ADDRESS_MESSAGE_TYPE);
    }

    public void setJmsAddressMessageType (String messageType) {
        setAttribute(ATTR_JMS_ADDRESS_MESSAGE_TYPE, messageType);
    }

    /* jms address properties end */

    public String getJmsTargetService() {
        return (String) getAttribute(ATTR_JMS_TARGET_SERVICE);
    }

    public void setJmsTargetService(String targetService) {
        setAttribute(ATTR_JMS_TARGET_SERVICE, targetService);
    }

    public String getJmsPortStyle() {
        return (String) getAttribute(ATTR_JMS_PORT_STYLE);
    }

    public void setJmsPortStyle(String jmsPortStyle) {
        setAttribute(ATTR_JMS_PORT_STYLE, jmsPortStyle);
    }


}
