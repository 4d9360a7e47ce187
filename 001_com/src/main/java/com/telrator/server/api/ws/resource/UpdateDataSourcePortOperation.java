/*
 * Handles the updateDataSourcePort web-service request. The request XML is read element by element
 * into local strings and a few decoded values, path and detail are checked as required, and the
 * other supplied strings are converted to typed values. Everything is then passed to
 * UpdateResourceApi.updateDataSourcePort within the caller's transaction. The returned Resource is
 * paired with the requested detail level in a two-element array, handed to writeResponseNoThread,
 * and unpacked again by writeResponse, which renders it through ResourceCoder.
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

public class UpdateDataSourcePortOperation extends ApiOperation
{
    private static final String REQUEST_NAME = "updateDataSourcePort";
    private static final String RESPONSE_NAME = "updateDataSourcePortResponse";
    /**
     * The request root, every recognised child and the response element all use this namespace;
     * children in any other namespace go to handleUnexpectedElement.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    public UpdateDataSourcePortOperation()
    {
    }

    /**
     * Registers the operation's request and response element names together with their schemas
     * from ResourceSchema.
     */
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.UPDATE_DATA_SOURCE_PORT_REQUEST, ResourceSchema.UPDATE_DATA_SOURCE_PORT_RESPONSE,
            3);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public int invokeInternal(
        Request request,
        TransactionContext tcontext,
        Value [] args,
        Value [] outValues)
            throws XmlException
    {
        // Every input starts null, so an element missing from the request stays distinguishable
        // from one that was given, and null is what reaches the update API for it.
        String pathString = null;
        String detailString = null;
        String authMethodsString = null;
        String requireAllAuthMethodsString = null;
        String transportSecurityString = null;
        String correlationType = null;
        String connector = null;
        String bindingTypeString = null;
        String bindingProfileTypeString = null;
        Boolean isConnectorGroup = null;
        Map bindingProperty = null;
        Long timeout = null;
        // The pipelines and the annotation also carry a flag, because the flag records that the
        // element appeared at all, whatever text it held.
        boolean hasInputPipelineXml = false;
        String inputPipelineXml = null;
        String inputMappingTypeString = null;
        String inputMappingOptionsString = null;
        boolean hasOutputPipelineXml = false;
        String outputPipelineXml = null;
        String outputMappingTypeString = null;
        String outputMappingOptionsString = null;
        String annotationString = null;
        boolean hasAnnotation = false;
        AttributeList attrList = null;

        // The request document is the first argument; testDocumentElement checks its root name and
        // namespace before the children are walked.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Children are matched by local name in any order; if a name repeats, the later element
        // overwrites the earlier value.
        for (boolean next = reader.firstChildElement();
             next;
             next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                        pathString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    hasAnnotation = true;
                } else if ("attributes".equals(reader.getName())) {
                    // The attributes element is decoded as a whole by ApiAttributeCoder, including
                    // its nested children, rather than read as plain text.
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
                    // bindingProperty is likewise decoded as a nested structure, here into a raw
                    // Map by ResourceCoder.
                    bindingProperty = ResourceCoder.readBindingProperty(reader);
                } else if ("correlationType".equals(reader.getName())) {
                    correlationType = reader.getAllCharacters();
                } else if ("connector".equals(reader.getName())) {
                    connector = reader.getAllCharacters();
                } else if ("isConnectorGroup".equals(reader.getName())) {
                    // Converted at once to a boxed Boolean, so text that converts to true yields
                    // Boolean.TRUE, while an absent element leaves isConnectorGroup null.
                    isConnectorGroup = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters()) ? Boolean.TRUE : Boolean.FALSE;
                } else if ("timeout".equals(reader.getName())) {
                    String temp = reader.getAllCharacters();
                    // Unlike most values, timeout is parsed inside the loop; null text leaves it
                    // null instead of being converted.
                    timeout = (temp == null)? null : ConvertApi.convertLongStringToLong(temp);
                } else if ("inputMappingType".equals(reader.getName())) {
                    inputMappingTypeString = reader.getAllCharacters();
                } else if ("inputMappingOptions".equals(reader.getName())) {
                    inputMappingOptionsString = reader.getAllCharacters();
                } else if ("inputPipeline".equals(reader.getName())) {
                    hasInputPipelineXml = true;
                    inputPipelineXml = reader.getAllCharacters();
                } else if ("outputMappingType".equals(reader.getName())) {
                    outputMappingTypeString = reader.getAllCharacters();
                } else if ("outputMappingOptions".equals(reader.getName())) {
                    outputMappingOptionsString = reader.getAllCharacters();
                } else if ("outputPipeline".equals(reader.getName())) {
                	hasOutputPipelineXml = true;
                    outputPipelineXml = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // The reader is closed once all children have been read, so the required-value checks
        // below run only after the whole request has been consumed.
        reader.close();

        // Some arguments are required
        testNullObject(pathString, "path", NAMESPACE);
        // path and detail are checked before conversion, so the conversions below never receive
        // null for them.
        testNullObject(detailString, "detail", NAMESPACE);

        // Convert arguments from string type to their proper types
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
        // Each remaining conversion runs only for a string that was supplied; an absent one stays
        // null rather than taking a default.
        Path path = ConvertApi.convertPathString(pathString);
        Integer authMethods =
            (authMethodsString == null)
            ? null
            : new Integer(ConvertApi.convertAuthMethodsStringToInt(authMethodsString));
        Boolean requireAllAuthMethods =
            (requireAllAuthMethodsString == null)
            ? null
            : ConvertApi.convertBooleanStringToBoolean(requireAllAuthMethodsString);
        Integer transportSecurity =
            (transportSecurityString == null)
            ? null
            : new Integer(ConvertApi.convertTransportSecurityStringToInt(transportSecurityString));

        Integer inputMappingType =
            (inputMappingTypeString == null)
            ? null
            : new Integer(ConvertApi.convertMessageMappingTypeStringToInt(inputMappingTypeString));
        Integer inputMappingOptions =
            (inputMappingOptionsString == null)
            ? null
            : new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(inputMappingOptionsString));
        Integer outputMappingType =
            (outputMappingTypeString == null)
            ? null
            : new Integer(ConvertApi.convertMessageMappingTypeStringToInt(outputMappingTypeString));
        Integer outputMappingOptions =
            (outputMappingOptionsString == null)
            ? null
            : new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(outputMappingOptionsString));

        // bindingType follows the same rule with an explicit if: it stays null unless bindingType
        // was sent.
        Short bindingType = null;
        if (bindingTypeString != null) {
            bindingType = ConvertApi.convertFromBindingTypeString(bindingTypeString);
        }

        // Invoke the service
        Resource resource = UpdateResourceApi.updateDataSourcePort(
                tcontext,
                path,
                attrList,
                hasAnnotation,
                annotationString,
                authMethods,
                requireAllAuthMethods,
                transportSecurity,
                bindingType,
                bindingProfileTypeString,
                bindingProperty,
                correlationType,
                isConnectorGroup,
                connector,
                timeout,
                inputMappingType,
                inputMappingOptions,
                outputMappingType,
                outputMappingOptions,
                hasInputPipelineXml,
                inputPipelineXml,
                hasOutputPipelineXml,
                outputPipelineXml);

        // Write the response
        writeResponseNoThread(outValues, new Object [] { detail, resource });

        // The response travels through outValues, so the int result carries no data here.
        return 0;
    }

    public void writeResponse(XmlWriter writer, Object obj)
        throws XmlException
    {
        // Declares the XML Schema instance namespace as well as the operation's own namespace
        // before the root element is opened.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

        // obj is the array built in invokeInternal, with index 0 the Integer detail level and
        // index 1 the Resource; changing the order on either side breaks these casts.
        Object [] response = (Object [])obj;
        Integer detail = (Integer) response[0];
        Resource resource = (Resource) response[1];
        // The detail level is unboxed and passed with the resource to ResourceCoder, which writes
        // the body between the start and end tags.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);

        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
