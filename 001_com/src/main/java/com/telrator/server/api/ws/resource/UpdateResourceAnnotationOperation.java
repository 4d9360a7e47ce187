/*
 * Handles an XML request that replaces the annotation of a resource of a given metadata type at a
 * path. Path, type, detail and annotation are all required. An annotation element whose text reads
 * as null is turned into an empty string, so only a missing element fails the check. The strings
 * are converted, CreateResourceApi.updateAnnotation applies the change, and the resulting resource
 * and detail level are packed into an array that writeResponse encodes.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateResourceAnnotationOperation extends ApiOperation {

    private static final String REQUEST_NAME = "updateResourceAnnotation";
    private static final String RESPONSE_NAME = "updateResourceAnnotationResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
 
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_RESOURCE_ANNOTATION_REQUEST, ResourceSchema.UPDATE_RESOURCE_ANNOTATION_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        String pathString = null;
        String typeString = null;
        String detailString = null;
        String annotation = null;

        // The first argument carries the request document. Its root element must match
        // REQUEST_NAME in NAMESPACE.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Any later duplicate of an element overwrites the earlier value. Foreign-namespace or
        // unknown elements go to handleUnexpectedElement.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("annotation".equals(reader.getName())) {
                    annotation = reader.getAllCharacters();
                    // If getAllCharacters yields null, the annotation becomes the empty string. A
                    // present but empty element therefore passes the later null test, while an
                    // absent one fails it.
                    if (annotation == null) {
                        annotation = "";
                    }
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(typeString, "type", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        // This check can fail only when the annotation element was missing entirely.
        testNullObject(annotation, "annotation", NAMESPACE);

        // Conversions run only after all four presence checks pass. The type string becomes a
        // short metadata type code.
        Path path = ConvertApi.convertPathString(pathString);
        int detail = ConvertApi.convertDetailStringToInt(detailString);
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);

        Resource resource = CreateResourceApi.updateAnnotation(tcontext, path, type, annotation);

        // The array order here is resource first, then detail, the reverse of the update-operation
        // response. writeResponse reads index 1 as the detail and index 0 as the resource.
        writeResponseNoThread(outValues, new Object[] { resource, new Integer(detail) });
        
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object arg) throws XmlException {
        writeNamespace(writer, NAMESPACE);// default namespace
        // Declares the common utility namespace alongside the default namespace before the
        // response element opens.
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

        Object[] array = (Object[]) arg;
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        
        ResourceCoder.writeResources(writer, ((Integer) array[1]).intValue(), (Resource) array[0]);
        
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
