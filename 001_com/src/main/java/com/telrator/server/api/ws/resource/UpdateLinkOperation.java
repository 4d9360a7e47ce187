/*
 * Handles an updateLink request. It reads the path, detail, target path, target type and
 * annotation from the request XML and converts the path strings and type string. It then calls
 * UpdateResourceApi.updateLink and sends the resource with the detail level to
 * writeResponseNoThread as {detail, resource}. writeResponse reads that array by position and
 * writes the resource inside the response element.
 */
package com.telrator.server.api.ws.resource;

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

/**
 * UpdateLinkOperation implements the updateLink API.
 */
public class UpdateLinkOperation extends ApiOperation {
    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------

    private static final String REQUEST_NAME = "updateLink";
    private static final String RESPONSE_NAME = "updateLinkResponse";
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
                ResourceSchema.UPDATE_LINK_REQUEST,
                ResourceSchema.UPDATE_LINK_RESPONSE,
				3);
    }

    /** {@inheritDoc} */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        String pathString = null;
        String detailString = null;
        String targetPathString = null;
        String targetTypeString = null;
        String annotationString = null;
        // A target type of 0 is the value used when no targetType element is sent.
        short targetType = 0;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // A repeated child element replaces the earlier value, so the last one wins.
        for (boolean next=reader.firstChildElement(); next; next=reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            } else if ("path".equals(reader.getName())) {
                pathString = reader.getAllCharacters();
            } else if ("detail".equals(reader.getName())) {
                detailString = reader.getAllCharacters();
            } else if ("targetPath".equals(reader.getName())) {
                targetPathString = reader.getAllCharacters();
            } else if ("targetType".equals(reader.getName())) {
                targetTypeString = reader.getAllCharacters();
            } else if ("annotation".equals(reader.getName())) {
                annotationString = reader.getAllCharacters();
                // An empty annotation element becomes "", while an absent one stays null, so the
                // two cases reach updateLink differently.
                if (annotationString == null) {
                    annotationString = "";
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Only path and detail are required. Target path, target type and annotation are optional.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);

        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
        Path path = ConvertApi.convertPathString(pathString);

        // A missing target path is passed as null and a missing target type as 0. A supplied type
        // string is converted to its numeric metadata type.
        Path targetPath = targetPathString == null ? null : ConvertApi.convertPathString(targetPathString);
        targetType = targetTypeString == null ? 0 : ConvertApi.convertTypeStringToMetadataType(targetTypeString);

        // This operation supplies only the path, target path, target type and annotation. Every
        // remaining updateLink argument is fixed to null or false.
        Resource resource = UpdateResourceApi.updateLink(tcontext, path, targetPath, targetType, annotationString,
                null, false, null, false, null, null);

        writeResponseNoThread(outValues, new Object[] {detail, resource});
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeResponse(XmlWriter writer, Object responseObject) throws XmlException {
        // Both namespaces are declared before the response root element opens.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);

        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Object[] response = (Object[]) (Object[])responseObject;
        Integer detail = (Integer)response[0];
        Resource resource = (Resource)response[1];

        // The resource is written at the requested detail level, with index 0 of the array holding
        // that level and index 1 the resource.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
