/*
 * Parses an XML request holding a repository path, looks up the introspection attribute
 * definitions for that path through the transaction's repository connection, and writes them back
 * as an XML response. invokeInternal reads and checks the request, calls DataSourceApi, and hands
 * the resulting map to writeResponseNoThread. writeResponse later receives that same map as its
 * untyped result. Both methods therefore rely on the result being a Map from TypeSubtypePair to
 * AttributeDefList.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Map;

public class GetIntrospectionAttributeDefsOperation
    extends ApiOperation
{

    private static final String REQUEST_NAME = "getIntrospectionAttributeDefs";
    private static final String RESPONSE_NAME = "getIntrospectionAttributeDefsResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_PATH = "path";

    @Override
    public BuiltInProcedureInfo
    getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.GET_INTROSPECTION_ATTRIBUTE_DEFS_REQUEST,
                          ResourceSchema.GET_INTROSPECTION_ATTRIBUTE_DEFS_RESPONSE,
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
        Path path = null;

        // Only the first input argument is read. It must hold the request document, and its root
        // is checked against REQUEST_NAME and NAMESPACE before any child is visited.
        XmlReader reader = argsIn[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Children may come in any order, and a repeated path element overwrites the earlier one,
        // so the last path wins. Any element outside NAMESPACE, or with another name, goes to
        // handleUnexpectedElement.
        for (boolean found = reader.firstChildElement(); found; found = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_PATH.equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // The path check runs after the loop because path can only be known to be absent once
        // every child has been seen.
        testNullObject(path, E_PATH, NAMESPACE);

        Map<TypeSubtypePair,AttributeDefList> result =
            DataSourceApi.getIntrospectionAttributeDefs(tcontext.getRepositoryConnection(), path);

        writeResponseNoThread(argsOut, result);

        return 0;
    }

    @Override
    public void
    writeResponse(XmlWriter writer,
                  Object result)
        throws XmlException
    {
        // The unchecked cast works because invokeInternal passed exactly the map returned by
        // DataSourceApi.getIntrospectionAttributeDefs.
        Map<TypeSubtypePair,AttributeDefList> attrDefListMapByTypeSubtypePair =
            (Map<TypeSubtypePair,AttributeDefList>)result;

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // The whole map is written inside the response element, after both namespace declarations.
        ResourceCoder.writeAttributeDefListMapByTypeSubtypePair(writer, attrDefListMapByTypeSubtypePair);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
