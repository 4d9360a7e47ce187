package com.telrator.server.api.ws.resource;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.client.data.admin.resource.CaJmsConnector;
import com.telrator.client.data.admin.resource.CaJmsPortBindingProperties;
import com.telrator.client.data.admin.resource.CaPortBindingProperties;
import com.telrator.client.data.admin.resource.CaPortOperationProperty;
import com.telrator.client.data.util.common.CaDataType;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.coder.XmlDataTypeCoder;
import com.telrator.server.api.core.ApiConnector;
import com.telrator.server.api.core.ApiJmsConnector;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.repository.Connector;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Converts connectors, JMS port binding properties and client data types between the XML wire
 * form, client API objects and plain maps. JMS is the only connector and binding kind handled; any
 * other kind ends in an exception rather than a partial result.
 */
public class ResourceCoder extends AbstractCoder {

    private static final Collection<String> CONNECTOR_ATTRS_TO_HIDE = new ArrayList<>();

    //////////////////////////////////////////
    // Writers

    public static void writeJmsConnector(XmlWriter writer, Connector connector) throws XmlException {

        // Every element goes through writeElementUnlessNull, so a null string field is left out.
        // jmsPassword and jndiPassword are accepted by readJmsConnector but are not written by
        // this method.
        writeElementUnlessNull(writer, "jmsClientID", "http://www.telrator.com/services/system/admin/resource", connector.getJMSClientid());
        writeElementUnlessNull(writer, "jmsConnectionUrl", "http://www.telrator.com/services/system/admin/resource", connector.getJMSConnectionUrl());
        if (connector.getJMSProperties() != null)
            ApiAttributeCoder.writeAttributeList(writer, "jmsProperties", "http://www.telrator.com/services/system/admin/resource",
                new AttributeList(connector.getJMSProperties()));  //$NON-NLS-1$
        writeElementUnlessNull(writer, "jmsUser", "http://www.telrator.com/services/system/admin/resource", connector.getJMSUser());
        writeElementUnlessNull(writer, "jndiContextFactory", "http://www.telrator.com/services/system/admin/resource", connector.getJndiContextFactory());
        if (connector.getJndiProperties() != null)
            ApiAttributeCoder.writeAttributeList(writer, "jndiProperties", "http://www.telrator.com/services/system/admin/resource",
                new AttributeList(connector.getJndiProperties()));  //$NON-NLS-1$
        writeElementUnlessNull(writer, "jndiProviderUrl", "http://www.telrator.com/services/system/admin/resource", connector.getJndiProviderUrl());
        writeElementUnlessNull(writer, "jndiUser", "http://www.telrator.com/services/system/admin/resource", connector.getJndiUser());
        // Integer.toString never returns null, so the pool elements are always written, including
        // the value 0.
        writeElementUnlessNull(writer, "maxPool", "http://www.telrator.com/services/system/admin/resource", Integer.toString(connector.getMaxpool()));
        writeElementUnlessNull(writer, "minPool", "http://www.telrator.com/services/system/admin/resource", Integer.toString(connector.getMinpool()));
        writeElementUnlessNull(writer, "poolTimeout", "http://www.telrator.com/services/system/admin/resource", Integer.toString(connector.getPoolTimeout()));
        writeElementUnlessNull(writer, "queueConnectionFactory", "http://www.telrator.com/services/system/admin/resource", connector.getQueueConnectionFactory());
        writeElementUnlessNull(writer, "topicConnectionFactory", "http://www.telrator.com/services/system/admin/resource", connector.getTopicConnectionFactory());
        // useJNDI is always written as "true" or "false". That keeps the reader's default of false
        // from applying to output produced here.
        writeElementUnlessNull(writer, "useJNDI", "http://www.telrator.com/services/system/admin/resource", Boolean.toString(connector.useJNDI()));

    }

    public static void writeConnector(XmlWriter writer, int detailCode, Connector connector) throws XmlException {

        String resourceXsdType = null;
        final String type = connector.getConnectorType();

        // Only "JMS" is accepted. Any other type throws before anything is written for this
        // connector.
        if ("JMS".equals(type)) {
            resourceXsdType = writer.getPrefixedName("jmsConnector", "http://www.telrator.com/services/system/admin/resource");
            writer.writeAttribute("type", "http://www.w3.org/2001/XMLSchema-instance", resourceXsdType);
        }
        else {
            throw new IllegalArgumentException("Uknown connector type: " + type); //$NON-NLS-1$
        }

        writer.writeStartElement("connector", "http://www.telrator.com/services/system/admin/resource");
        writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", connector.getName()); //$NON-NLS-1$
        // Detail code 2 adds the annotation, written as an empty element when it is null. The
        // reader then sees "" rather than a missing annotation.
        if (detailCode == 2) {
            writer.writeElement("annotation", "http://www.telrator.com/services/system/admin/resource", (connector.getAnnotation() == null) ? "" : connector.getAnnotation()); //$NON-NLS-1$   //$NON-NLS-2$
        }
        writer.writeElement("connectorType", "http://www.telrator.com/services/system/admin/resource", connector.getConnectorType()); //$NON-NLS-1$
        writeElementUnlessNull(writer, "groupName", "http://www.telrator.com/services/system/admin/resource", connector.getGroupname());

        // Always true at this point, because any other type has already thrown above.
        if ("JMS".equals(connector.getConnectorType())) {
            writeJmsConnector(writer, connector);
        }

        // Generic attributes follow the JMS fields inside the connector element. The reader takes
        // them from the "attributes" element.
        writeAttributes(writer, connector, CONNECTOR_ATTRS_TO_HIDE);
        writer.writeEndElement("connector", "http://www.telrator.com/services/system/admin/resource");
    }

    /**
     * A null input gives null so callers can pass an optional value through. Any binding type
     * other than jmsPortBindingProperties throws IllegalStateException.
     */
    public static Map convertCaBindingProperty(CaPortBindingProperties ca) {
        if (ca == null) {
            return null;
        }
        // The XML type name is compared as a fixed local name, with no namespace involved.
        if (ca.getXsTypeName().equals("jmsPortBindingProperties")) {
            return convertCaJmsBindingProperty((CaJmsPortBindingProperties)ca);
        }
        else {
            throw new IllegalStateException();
        }
    }

    public static Map convertCaJmsBindingProperty(CaJmsPortBindingProperties ca) {
        // Only non-null properties become keys, so a missing key means the property is unset. The
        // key names match the element names read by readJmsBindingProperty.
        Map<Object,Object> map = new HashMap<>();

        if (ca.getBindingPropertyDestinationType() != null) {
            map.put("bindingPropertyDestinationType", ca.getBindingPropertyDestinationType()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyReplyAddress() != null) {
            map.put("bindingPropertyReplyAddress", ca.getBindingPropertyReplyAddress()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyTargetAddress() != null) {
            map.put("bindingPropertyTargetAddress", ca.getBindingPropertyTargetAddress()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyFaultAddress() != null) {
            map.put("bindingPropertyFaultAddress", ca.getBindingPropertyFaultAddress()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyMessageType() != null) {
            map.put("bindingPropertyMessageType", ca.getBindingPropertyMessageType()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyAckMode() != null) {
            map.put("bindingPropertyAckMode", ca.getBindingPropertyAckMode()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyPriority() != null) {
            map.put("bindingPropertyPriority", ca.getBindingPropertyPriority()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyExpiry() != null) {
            map.put("bindingPropertyExpiry", ca.getBindingPropertyExpiry()); //$NON-NLS-1$
        }
        if (ca.getBindingPropertyDelieveryMode() != null) {
            map.put("bindingPropertyDelieveryMode", ca.getBindingPropertyDelieveryMode()); //$NON-NLS-1$
        }

        // The "operations" key is added only for a non-empty list, so null and empty both leave it
        // out.
        if (ca.getOperations() != null && !ca.getOperations().isEmpty()) {
            List list = new ArrayList();
            map.put("operations", list); //$NON-NLS-1$

            List<CaPortOperationProperty> portList = ca.getOperations();
            for (CaPortOperationProperty prop : portList) {
                Map mapop = new HashMap();
                list.add(mapop);

                // operationName is always put, even when null. The other operation fields are put
                // only when set.
                mapop.put("operationName", prop.getOperationName()); //$NON-NLS-1$
                if (prop.getOperationAckMode() != null) {
                    mapop.put("operationAckMode", prop.getOperationAckMode()); //$NON-NLS-1$
                }
                if (prop.getOperationDelieveryMode() != null) {
                    mapop.put("operationDelieveryMode", prop.getOperationDelieveryMode());
                }
                if (prop.getOperationExpiry() != null) {
                    mapop.put("operationExpiry", prop.getOperationExpiry()); //$NON-NLS-1$
                }
                if (prop.getOperationMessageType() != null) {
                    mapop.put("operationMessageType", prop.getOperationMessageType()); //$NON-NLS-1$
                }
                if (prop.getOperationPriority() != null) {
                    mapop.put("operationPriority", prop.getOperationPriority());
                }
                if (prop.getOperationStyle() != null) {
                    mapop.put("operationStyle", prop.getOperationStyle()); //$NON-NLS-1$
                }
                if (prop.getOperationSoapAction() != null) {
                    mapop.put("operationSoapAction", prop.getOperationSoapAction()); //$NON-NLS-1$
                }
                if (prop.getOperationTimeout() != null) {
                    mapop.put("operationTimeout", prop.getOperationTimeout()); //$NON-NLS-1$
                }
            }
        }

        return map;
    }

    //////////////////////////////////////////
    // Readers

    public static Map readBindingProperty(XmlReader reader) throws XmlException {
        String type = reader.getAttributeValue("type", "http://www.w3.org/2001/XMLSchema-instance");
        // The xsi:type value is matched by suffix ":" plus the local part, so any namespace prefix
        // is accepted. An unprefixed value does not match and falls to the error branch.
        if (type.endsWith(":" + CaJmsPortBindingProperties.XS_TYPE.getLocalPart())) {
            return readJmsBindingProperty(reader);
        }
        else {
            // The exception after handleUnexpectedElement makes sure an unknown type never returns
            // normally, even if the handler itself does not throw.
            handleUnexpectedElement(reader);
            throw new IllegalStateException();
        }
    }

    public static Map readJmsBindingProperty(XmlReader reader) throws XmlException {
        String name;

        Map bindingProperty = new HashMap();
        List list = null;

        for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                name = reader.getName();
                if ("bindingPropertyDestinationType".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyReplyAddress".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyTargetAddress".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyFaultAddress".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyMessageType".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyAckMode".equals(name)) {
                    bindingProperty.put(name, reader.getAllCharacters());
                }
                else if ("bindingPropertyPriority".equals(name)) {
                    // Priority, expiry and delivery mode are stored as Integer, Long and Integer.
                    // The other top-level binding properties stay strings, so readers of the map
                    // must expect mixed value types.
                    final String temp = reader.getAllCharacters();
                    if (temp != null) {
                        bindingProperty.put(name, ConvertApi.convertIntegerStringToInteger(temp));
                    }
                }
                else if ("bindingPropertyExpiry".equals(name)) {
                    final String temp = reader.getAllCharacters();
                    if (temp != null) {
                        bindingProperty.put(name, ConvertApi.convertLongStringToLong(temp));
                    }
                }
                else if ("bindingPropertyDelieveryMode".equals(name)) {
                    final String temp = reader.getAllCharacters();
                    if (temp != null) {
                        bindingProperty.put(name, ConvertApi.convertIntegerStringToInteger(temp));
                    }

                }
                else if ("operations".equals(name)) {
                    // Each "operations" element read adds one new map to a single shared list. The
                    // list is created on first use, so the key is absent when no operations
                    // element appears. All portOperationProperty children inside one operations
                    // element write into that element's one map.
                    if (list == null) {
                        list = new ArrayList();
                        bindingProperty.put(name, list);
                    }
                    Map map = new HashMap();
                    list.add(map);

                    for (boolean next3 = reader.firstChildElement(); next3; next3 = reader.nextSiblingElement()) {
                        if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                            name = reader.getName();
                            if ("portOperationProperty".equals(name)) {
                                for (boolean next4 = reader.firstChildElement(); next4; next4 = reader.nextSiblingElement()) {
                                    if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                                        name = reader.getName();
                                        if ("operationName".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationAckMode".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationDelieveryMode".equals(name)) {
                                            // The operation numeric fields go to conversion
                                            // without the null check used for the top-level
                                            // numeric properties above.
                                            map.put(name, ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters()));
                                        }
                                        else if ("operationExpiry".equals(name)) {
                                            map.put(name, ConvertApi.convertLongStringToLong(reader.getAllCharacters()));
                                        }
                                        else if ("operationMessageType".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationPriority".equals(name)) {
                                            map.put(name, ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters()));
                                        }
                                        else if ("operationStyle".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationSoapAction".equals(name)) {
                                            map.put(name, reader.getAllCharacters());
                                        }
                                        else if ("operationTimeout".equals(name)) {
                                            map.put(name, ConvertApi.convertLongStringToLong(reader.getAllCharacters()));
                                        }
                                        else {
                                            handleUnexpectedElement(reader);
                                        }
                                    }
                                    else {
                                        handleUnexpectedElement(reader);
                                    }
                                }
                            }
                            else {
                                handleUnexpectedElement(reader);
                            }
                        }
                        else {
                            handleUnexpectedElement(reader);
                        }
                    }
                }
                else {
                    handleUnexpectedElement(reader);
                }
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        return bindingProperty;
    }

    public static ApiConnector readConnector(XmlReader reader) throws XmlException {

        String type = reader.getAttributeValue("type", "http://www.w3.org/2001/XMLSchema-instance");
        // The xsi:type matching rule is the same as in readBindingProperty: any prefix followed by
        // the JMS connector local part.
        if (type.endsWith(":" + CaJmsConnector.XS_TYPE.getLocalPart())) {  //$NON-NLS-1$
            return readJmsConnector(reader);
        }
        else {
            handleUnexpectedElement(reader);
            throw new IllegalStateException();
        }
    }

    public static ApiJmsConnector readJmsConnector(XmlReader reader) throws XmlException {

        String nameString = null;
        String annotationString = null;
        String connectorType = null;
        String groupName = null;
        boolean useJndi = false;
        String jmsConnectionUrl = null;
        String jmsUser = null;
        String jmsPassword = null;
        String jmsClientid = null;
        AttributeList jmsProperties = null;
        String queueConnectionFactory = null;
        String topicConnectionFactory = null;
        String jndiContextFactory = null;
        String jndiProviderUrl = null;
        String jndiUser = null;
        String jndiPassword = null;
        AttributeList jndiProperties = null;
        Integer minpool = null;
        Integer maxpool = null;
        Integer pooltimeout = null;
        AttributeList attrList = null;

        // Child elements may come in any order. A repeated element overwrites the earlier value,
        // and elements outside the resource namespace go to handleUnexpectedElement.
        for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("name".equals(reader.getName())) {  //$NON-NLS-1$
                    nameString = reader.getAllCharacters();
                }
                else if ("annotation".equals(reader.getName())) {  //$NON-NLS-1$
                    annotationString = reader.getAllCharacters();
                }
                else if ("groupName".equals(reader.getName())) {  //$NON-NLS-1$
                    groupName = reader.getAllCharacters();
                }
                else if ("connectorType".equals(reader.getName())) {  //$NON-NLS-1$
                    connectorType = reader.getAllCharacters();
                }
                else if ("jmsClientID".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsClientid = reader.getAllCharacters();
                }
                else if ("jmsConnectionUrl".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsConnectionUrl = reader.getAllCharacters();
                }
                else if ("jmsPassword".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsPassword = reader.getAllCharacters();
                }
                else if ("jmsProperties".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsProperties = ApiAttributeCoder.readAttributeList(reader);
                }
                else if ("jmsUser".equals(reader.getName())) {  //$NON-NLS-1$
                    jmsUser = reader.getAllCharacters();
                }
                else if ("jndiContextFactory".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiContextFactory = reader.getAllCharacters();
                }
                else if ("jndiPassword".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiPassword = reader.getAllCharacters();
                }
                else if ("jndiProperties".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiProperties = ApiAttributeCoder.readAttributeList(reader);
                }
                else if ("jndiProviderUrl".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiProviderUrl = reader.getAllCharacters();
                }
                else if ("jndiUser".equals(reader.getName())) {  //$NON-NLS-1$
                    jndiUser = reader.getAllCharacters();
                }
                else if ("maxPool".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    maxpool = ConvertApi.convertIntegerStringToInteger(s);
                }
                else if ("minPool".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    minpool = ConvertApi.convertIntegerStringToInteger(s);
                }
                else if ("poolTimeout".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    pooltimeout = ConvertApi.convertIntegerStringToInteger(s);
                }
                else if ("queueConnectionFactory".equals(reader.getName())) {  //$NON-NLS-1$
                    queueConnectionFactory = reader.getAllCharacters();
                }
                else if ("topicConnectionFactory".equals(reader.getName())) {  //$NON-NLS-1$
                    topicConnectionFactory = reader.getAllCharacters();
                }
                else if ("useJNDI".equals(reader.getName())) {  //$NON-NLS-1$
                    String s = reader.getAllCharacters();
                    useJndi = ConvertApi.convertBooleanStringToBoolean(s);
                }
                else if ("attributes".equals(reader.getName())) {  //$NON-NLS-1$
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                }
                else {
                    handleUnexpectedElement(reader);
                }
            }
            else {
                handleUnexpectedElement(reader);
            }
        }

        // Validate parameters

        testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
        // useJNDI defaults to false when absent. The queue connection factory and the JNDI context
        // factory and provider URL are checked only when it is true, while the name is always
        // checked.
        if (useJndi) {
            testNullObject(queueConnectionFactory, "queueConnectionFactory", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
            testNullObject(jndiContextFactory, "jndiContextFactory", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
            testNullObject(jndiProviderUrl, "jndiProviderUrl", "http://www.telrator.com/services/system/admin/resource"); //$NON-NLS-1$
        }

        ApiJmsConnector jms = new ApiJmsConnector();

        jms.setName(nameString);
        jms.setAnnotation(annotationString);
        jms.setGroupName(groupName);

        // connectorType is copied as read and is not validated here.
        jms.setConnectorType(connectorType);
        jms.setUseJndi(useJndi);
        jms.setJmsConnectionUrl(jmsConnectionUrl);
        jms.setJmsUser(jmsUser);
        jms.setJmsPassword(jmsPassword);
        jms.setJmsClientid(jmsClientid);
        jms.setJmsProperties(jmsProperties);
        jms.setQueueConnectionFactory(queueConnectionFactory);
        jms.setTopicConnectionFactory(topicConnectionFactory);
        jms.setJndiContextFactory(jndiContextFactory);
        jms.setJndiProviderUrl(jndiProviderUrl);
        jms.setJndiUser(jndiUser);
        jms.setJndiPassword(jndiPassword);
        jms.setJndiProperties(jndiProperties);
        // Pool settings that are missing from the XML become 0 instead of staying null.
        jms.setMinpool((minpool == null) ? 0 : minpool);
        jms.setMaxpool((maxpool == null) ? 0 : maxpool);
        jms.setPooltimeout((pooltimeout == null) ? 0 : pooltimeout);
        
        return jms;
    }

    public static DataType convertCaDataType(CaDataType in) {
        // When both an SQL type and an XML type are set, the SQL type takes precedence and the XML
        // type is ignored.
        if (in.getSqlType() != null) {
            CaDataType.SqlType sql = in.getSqlType();
            if (sql.getProprietaryModel() != null) {
                try {
                    // The SQL proprietary model is UTF-8 XML text. The reader is moved to its
                    // first child element because the decoder expects to start on the type element
                    // itself. Any failure in decoding, whatever its cause, is reported as the same
                    // ServerError code.
                    String modelString = new String(sql.getProprietaryModel(), "UTF-8"); //$NON-NLS-1$
                    XmlReader tempReader = new StreamReader(null, null, new StringReader(modelString));
                    tempReader.firstChildElement();
                    // The decoded type is returned as is. The name, native type and reference
                    // settings below are not applied to it.
                    return XmlDataTypeCoder.decode(tempReader);
                }
                catch (Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
            // SQL types go down two paths. A proprietary model, when present, wins and returns
            // above, so nothing below applies to it. Otherwise the type is parsed from its text
            // definition and then adjusted.
            DataType data = ParserImpl.parseDataType(sql.getDefinition(), null);
            if (sql.getNativeType() != null) {
                data.setExtendedName(sql.getNativeType());
            }
            data.setName(sql.getName());
            if (sql.getTrailingSpaces() != null) {
                ((PrimitiveDataType)data).setTrailingSpaces(sql.getTrailingSpaces());
            }
            // The reference path and type name are applied only as a pair. One without the other
            // is silently dropped.
            if (sql.getReferencePath() != null && sql.getReferenceTypeName() != null) {
                data.setReferenceDefinitionSet(sql.getReferencePath());
                data.setReferenceType(sql.getReferenceTypeName());
            }
            return data;
        }
        else if (in.getXmlType() != null) {
            CaDataType.XmlType xml = in.getXmlType();
            if (xml.getProprietaryModel() != null) {
                try {
                    byte [] array =  xml.getProprietaryModel();
                    // The XML proprietary model is a compressed binary form, unlike the SQL one.
                    // Failures surface under the same ServerError code as the SQL path.
                    return CommonCoder.uncompressDataType(array);
                }
                catch (Exception e) {
                    throw new ApiException(e, "ServerError", 9901211);
                }
            }
            // An XML type built from parts needs a non-empty name. Both null and "" are rejected,
            // and the error carries the QName of the missing name element.
            if (xml.getName() == null || xml.getName().length() == 0) {
                throw new ApiException("IllegalArgument", 9901203,
                    new Object[] {new QName("http://www.telrator.com/services/system/admin/resource", "name")});  //$NON-NLS-1$
            }
            // Only the name, schema, namespace and an optional reference path are used for an XML
            // type that has no proprietary model.
            DataType datatype = DataTypeFactory.createXmlType(xml.getName(), null, xml.getSchema());
            datatype.setNamespace(xml.getNamespace());
            if (xml.getReferencePath() != null) {
                datatype.setReferenceDefinitionSet(xml.getReferencePath());
            }
            return datatype;
        }
        else {
            // A data type with neither an SQL nor an XML form is rejected.
            throw new IllegalArgumentException();
        }
    }
}
