/*
 * Handles the updateDataServicePort request: it reads the request's child elements into optional
 * fields, converts the textual ones to typed values, and passes everything to
 * UpdateResourceApi.updateDataServicePort. The updated resource is then written back at the
 * requested detail level. invokeInternal requires only path and detail; every other field may be
 * absent and then reaches the update call as null. invokeInternal hands writeResponseNoThread a
 * two-element array of detail then resource, which is the layout writeResponse casts back.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Map;

public class UpdateDataServicePortOperation
        extends ApiOperation {

    /**
     * Root element names checked on input and written on output; NAMESPACE is also the namespace
     * every recognised child element must carry.
     */
    private static final String REQUEST_NAME = "updateDataServicePort";
    private static final String RESPONSE_NAME = "updateDataServicePortResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    public UpdateDataServicePortOperation() {
        super();
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Ties the operation names to the request and response schema constants from
        // ResourceSchema.
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_DATA_SERVICE_PORT_REQUEST, ResourceSchema.UPDATE_DATA_SERVICE_PORT_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
        String pathString = null;
        String detailString = null;
        String annotationString = null;
        // Records that an annotation element appeared at all, kept apart from its text, so the
        // update call still learns the element was sent even when annotationString ends up null.
        boolean hasAnnotation = false;
        AttributeList attrList = null;
        String implementation = null;
        String correlationType = null;
        String connector = null;
        String bindingTypeString = null;
        String bindingProfileTypeString = null;
        // A Boolean object rather than a primitive, so null can mean the element was not sent.
        Boolean isConnectorGroup = null;
        Map bindingProperty = null;
        String authMethodsString = null;
        String requireAllAuthMethodsString = null;
        String transportSecurityString = null;
        String alternateURL = null;
        // The request document arrives as the first argument value.
        XmlReader reader = args[0].getXmlReader();
        // Rejects a request whose root is not updateDataServicePort in NAMESPACE before any child
        // is read.
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // One forward pass over direct children; if an element repeats, its last occurrence
        // overwrites earlier ones.
        for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement()) {
            // Elements from another namespace are never matched by name; they go to
            // handleUnexpectedElement like unknown names do.
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    hasAnnotation = true;
                } else if ("attributes".equals(reader.getName())) {
                    // The attributes and bindingProperty elements hold nested content, so they are
                    // decoded by their coders instead of being read as plain text.
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else if ("authMethods".equals(reader.getName())) {
                    authMethodsString = reader.getAllCharacters();
                } else if ("requireAllAuthMethods".equals(reader.getName())) {
                    requireAllAuthMethodsString = reader.getAllCharacters();
                } else if ("transportSecurity".equals(reader.getName())) {
                    transportSecurityString = reader.getAllCharacters();
                } else if ("bindingType".equals(reader.getName())) {
                    bindingTypeString = reader.getAllCharacters();
                } else if ("bindingProfileType".equals(reader.getName())) {
                    bindingProfileTypeString = reader.getAllCharacters();
                } else if ("bindingProperty".equals(reader.getName())) {
                    bindingProperty = ResourceCoder.readBindingProperty(reader);
                } else if ("correlationType".equals(reader.getName())) {
                    correlationType = reader.getAllCharacters();
                } else if ("connector".equals(reader.getName())) {
                    connector = reader.getAllCharacters();
                } else if ("implementation".equals(reader.getName())) {
                    implementation = reader.getAllCharacters();
                } else if ("alternateURL".equals(reader.getName())) {
                    alternateURL = reader.getAllCharacters();
                } else if ("isConnectorGroup".equals(reader.getName())) {
                    // Unlike the other textual fields, this one is converted inside the loop, so
                    // the Boolean is built the moment its element is read.
                    isConnectorGroup = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()) ? Boolean.TRUE : Boolean.FALSE;
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // The reader is closed before validation, so the checks and conversions below work only on
        // the captured values.
        reader.close();

        // Only path and detail are mandatory; testNullObject is applied to nothing else.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);

        // ensure all the correct types are created for the update
        final Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
        final Path path = ConvertApi.convertPathString(pathString);
        // Each optional string is converted only when present; for example, a missing bindingType
        // element leaves bindingType null instead of passing null to the converter.
        Short bindingType = null;
        if (bindingTypeString != null) {
            bindingType = ConvertApi.convertFromBindingTypeString(bindingTypeString);
        }
        Integer authMethods = null;
        if (authMethodsString != null) {
            authMethods = new Integer(ConvertApi.convertAuthMethodsStringToInt(authMethodsString));
        }
        Boolean requireAllAuthMethods = null;
        if (requireAllAuthMethodsString != null) {
            requireAllAuthMethods = ConvertApi.convertBooleanStringToBoolean(requireAllAuthMethodsString);
        }
        Integer transportSecurity = null;
        if (transportSecurityString != null) {
            transportSecurity = new Integer(ConvertApi.convertTransportSecurityStringToInt(transportSecurityString));
        }

        // Arguments are positional, and many share the String type, so the order here must match
        // the update method's parameter order exactly; a swap would still compile.
        final Resource resource = UpdateResourceApi.updateDataServicePort(tcontext,
                path, attrList, hasAnnotation, annotationString, authMethods,
                requireAllAuthMethods, transportSecurity, bindingType,
                bindingProfileTypeString, bindingProperty, correlationType,
                isConnectorGroup, connector, implementation, alternateURL);

        // result
        writeResponseNoThread(outValues, new Object[]{detail, resource});
        return 0;
    }

    @Override
    public void writeResponse(final XmlWriter writer, final Object o) throws XmlException {
        // The schema-instance namespace is declared before the start element, so it is in scope
        // for the resource elements written inside it.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

        final Object[] response = (Object[]) o;
        final Integer detail = (Integer) response[0];
        final Resource resource = (Resource) response[1];
        // Serialises the updated resource at the detail level decoded from the request.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
