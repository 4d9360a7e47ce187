/*
 * Handles the unlockResource request. It reads a path, a metadata type, a detail level and an
 * optional comment from the request XML, unlocks the resource through ResourceApi, and writes the
 * resource it gets back into the response. The detail value plays no part in the unlock; it only
 * tells ResourceCoder how much of the resource to write. invokeInternal passes the resource and
 * the detail as a two-element array that writeResponse unpacks by position.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UnlockResourceOperation extends ApiOperation {
    private static final String REQUEST_NAME = "unlockResource";
    private static final String RESPONSE_NAME = "unlockResourceResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.UNLOCK_RESOURCE_REQUEST, ResourceSchema.UNLOCK_RESOURCE_RESPONSE,
            3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
        Value[] args, Value[] outValues) throws XmlException {

        // All four stay null until read, and a repeated element replaces the earlier value.
        String pathString = null;
        String typeString = null;
        String detailString = null;
        // The comment is optional and gets no null check, so null is passed to unlockResource when
        // the element is absent.
        String comment = null;

        // Parse request element
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        boolean goNext = reader.firstChildElement();
        while (goNext) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("comment".equals(reader.getName())) {
                    comment = reader.getAllCharacters();
                } else
                    handleUnexpectedElement(reader);
            } else
                handleUnexpectedElement(reader);
            goNext = reader.nextSiblingElement();
        }
        reader.close();

        // Handle required simple elements
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(typeString, "type", NAMESPACE);
        // path, type and detail are required and are checked only after the whole request has been
        // read.
        testNullObject(detailString, "detail", NAMESPACE);

        // Convert remaining string elements
        Path path = ConvertApi.convertPathString(pathString);
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);
        // detail is boxed as an Integer so that it can travel to writeResponse in the Object
        // array.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        Resource resource = ResourceApi.unlockResource(tcontext, path, type, comment);

        // Write response
        writeResponseNoThread(outValues, new Object[] { resource, detail });
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object arg) throws XmlException {
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

        Object[] array = (Object[]) arg;
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // Index 1 holds the detail level and index 0 the unlocked resource, matching the array
        // built in invokeInternal.
        ResourceCoder.writeResources(writer, ((Integer) array[1]).intValue(), (Resource) array[0]);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
