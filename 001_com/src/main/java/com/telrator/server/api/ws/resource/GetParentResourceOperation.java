/*
 * Parses an XML request with a path, a resource type and a detail level, looks up the parent
 * resource for that path and type through the transaction's repository connection, and writes it
 * back as XML. invokeInternal packs the detail level and the resource into a two-element array.
 * writeResponse reads index 0 as the Integer detail and index 1 as the Resource. This order is the
 * reverse of the array used by the locked-resources operation.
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

public class GetParentResourceOperation
    extends ApiOperation
{

    private static final String REQUEST_NAME = "getParentResource";
    private static final String RESPONSE_NAME = "getParentResourceResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    @Override
    public BuiltInProcedureInfo
    getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.GET_PARENT_RESOURCE_REQUEST,
                          ResourceSchema.GET_PARENT_RESOURCE_RESPONSE,
                          3);
    }

    @Override
    public int
    invokeInternal(Request request,
                   TransactionContext tcontext,
                   Value[] argsIn,
                   Value[] argsOut)
        throws XmlException
    {
        String pathStr   = null;
        String typeStr   = null;
        String detailStr = null;

        XmlReader reader = argsIn[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Element names are matched as literals here. All three values are read as text and
        // converted only after the loop.
        for (boolean found = reader.firstChildElement(); found; found = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathStr = reader.getAllCharacters();
                } else if ("type".equals(reader.getName())) {
                    typeStr = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailStr = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // All three elements are checked before any conversion is attempted, so the order of the
        // children in the request does not matter.
        testNullObject(pathStr, "path", NAMESPACE);
        testNullObject(typeStr, "type", NAMESPACE);
        testNullObject(detailStr, "detail", NAMESPACE);

        Path pathParent = ConvertApi.convertPathString(pathStr);
        // The type text becomes a short metadata type code. Together with the converted path, it
        // selects the parent resource.
        short typeParent = ConvertApi.convertTypeStringToMetadataType(typeStr);
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailStr));
        // The lookup's return value is cast to Resource, so writeResponse can rely on that type at
        // index 1.
        Resource resource = (Resource)ResourceApi.getParentResource(tcontext.getRepositoryConnection(),
                                                                    pathParent, typeParent);

        // Detail comes first and the resource second; writeResponse reads them in exactly this
        // order.
        writeResponseNoThread(argsOut, new Object[]{ detail, resource });

        return 0;
    }

    @Override
    public void
    writeResponse(XmlWriter writer,
                  Object result)
        throws XmlException
    {
        Object[] array = (Object[])result;

        // The XML Schema instance namespace is declared directly on the writer, before the
        // resource namespace. No common util namespace is declared for this response.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");

        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        final Integer detail = (Integer)array[0];
        final Resource resource = (Resource)array[1];
        // A single Resource is passed here rather than a collection, with the detail level as the
        // first argument.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
