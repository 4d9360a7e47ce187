/*
 * Handles an updateDefinitionSet request. invokeInternal reads the request XML and collects the
 * path, detail, annotation and attributes. The request may also carry either a SQL definitions
 * block or an XSD sourceDocument block, and which of the two appeared picks one of three update
 * calls. The updated resource and the numeric detail level go to writeResponseNoThread as a
 * two-element Object array. writeResponse unpacks that array by position and serializes the
 * resource with ResourceCoder. One namespace constant is used both to match incoming elements and
 * to write the response, so request children in any other namespace go to handleUnexpectedElement.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

/**
 * UpdateDefinitionSetOperation implements the updateDefinitionSet API.
 */
public class UpdateDefinitionSetOperation extends ApiOperation {
    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------

    private static final String REQUEST_NAME = "updateDefinitionSet";
    private static final String RESPONSE_NAME = "updateDefinitionSetResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    //-------------------------------------------------------------------------
    // ApiOperation Methods
    //-------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
                REQUEST_NAME,
                RESPONSE_NAME,
                ResourceSchema.UPDATE_DEFINITION_SET_REQUEST,
                ResourceSchema.UPDATE_DEFINITION_SET_RESPONSE,
				3);
    }

    /** {@inheritDoc} */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        String pathString = null;
        String detailString = null;
        String annotationString = null;
        List definitions = null;
        // These flags record only that the element appeared, separately from its parsed value. The
        // branch below tests the flags, so a sourceDocument block with no contents child still
        // selects the XSD path and then fails the contents check there.
        boolean definitionsProvided = false;
        boolean sourceDocumentProvided = false;
        AttributeList attrList = null;

        String xsdContents = null;
        String xsdCharset = null;
        String xsdNamespace = null;
        String xsdUri = null;
        String xsdLocation = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Each child element overwrites its variable, so when an element is repeated the last
        // occurrence wins.
        for (boolean next=reader.firstChildElement(); next; next=reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            } else if ("path".equals(reader.getName())) {
                pathString = reader.getAllCharacters();
            } else if ("detail".equals(reader.getName())) {
                detailString = reader.getAllCharacters();
            } else if ("annotation".equals(reader.getName())) {
                annotationString = reader.getAllCharacters();
                // An annotation element with no text becomes "" rather than staying null. This
                // lets the update calls tell a present-but-empty annotation apart from an absent
                // one.
                if (annotationString == null) {
                    annotationString = "";
                }
            } else if ("attributes".equals(reader.getName())) {
                attrList = ApiAttributeCoder.readAttributeList(reader);
            } else if ("definitions".equals(reader.getName())) {
                definitions = ResourceCoder.readDefinition(reader);
                definitionsProvided = true;
            } else if ("sourceDocument".equals(reader.getName())) {
                sourceDocumentProvided = true;
                // The sourceDocument children are read in a nested pass over the same reader. When
                // this pass finishes, the outer loop resumes with the sibling after
                // sourceDocument.
                for (boolean nextChild=reader.firstChildElement(); nextChild; nextChild=reader.nextSiblingElement())
                    if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                        // child elements from other namespaces are skipped silently
                    } else if ("contents".equals(reader.getName())) {
                        xsdContents = reader.getAllCharacters();
                    } else if ("charset".equals(reader.getName())) {
                        xsdCharset = reader.getAllCharacters();
                    } else if ("targetNamespace".equals(reader.getName())) {
                        xsdNamespace = reader.getAllCharacters();
                    } else if ("locationURI".equals(reader.getName())) {
                        xsdUri = reader.getAllCharacters();
                    } else if ("schemaLocation".equals(reader.getName())) {
                        xsdLocation = reader.getAllCharacters();
                    } else {
                        handleUnexpectedElement(reader);
                    }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // The detail level is boxed as an Integer so it can travel in the Object[] response next
        // to the resource.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        // By this point path has passed the null check, so the conversion always gets a string.
        Path path = ConvertApi.convertPathString(pathString);

        Resource resource = null;
        // The definitions block and the sourceDocument block are mutually exclusive. A request
        // with both is rejected with an IllegalArgumentException that has no message.
        if (sourceDocumentProvided && definitionsProvided)
            throw new IllegalArgumentException();
        else if (sourceDocumentProvided) {
            // contents is required only on the XSD path. The location, URI and namespace values
            // are passed on as read, including null when their elements were absent.
            testNullObject(xsdContents, "contents", NAMESPACE);
            resource = UpdateResourceApi.updateDefinitionSet(tcontext, path, annotationString, xsdLocation, xsdUri,
                    xsdContents, xsdNamespace, attrList);
        } else if (definitionsProvided) {
            // On the SQL path the parsed definitions list and the attribute list go straight into
            // the update call.
            resource = UpdateResourceApi.updateSqlDefinitionSet(tcontext, path, annotationString, definitions, attrList);
        } else {
            // With neither block present, only the annotation is updated. Attributes are then
            // merged into the returned resource, unlike the other two paths, where attrList goes
            // into the update call itself.
            resource = CreateResourceApi.updateAnnotation(tcontext, path, (short) 10,
                    annotationString);
            if (attrList != null)
                ResourceCoder.mergeAttributes(resource, attrList);
        }
        // The order {detail, resource} must match the indexes that writeResponse reads.
        writeResponseNoThread(outValues, new Object[] {detail, resource});
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeResponse(XmlWriter writer, Object responseObject) throws XmlException {
        // The double cast is redundant but harmless. The array layout is fixed by invokeInternal:
        // index 0 holds the detail level and index 1 holds the resource.
        final Object[] response = (Object[]) (Object[])responseObject;
        // Both namespaces are declared before the response root element is started.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Integer detail = (Integer)response[0];
        Resource resource = (Resource)response[1];

        // The resource is written at the detail level the caller requested.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
