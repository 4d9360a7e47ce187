/*
 * Parses an XML request naming a path, a data source type and, optionally, a data source path. It
 * fetches the introspection attributes for that combination through the transaction's repository
 * connection and writes the resulting attribute list back as XML. invokeInternal collects the
 * three child values, converting path as soon as it is read and keeping the other two as text,
 * then checks and converts them. It passes the AttributeList to writeResponseNoThread, and
 * writeResponse receives that list as its result.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetIntrospectionAttributesOperation
    extends ApiOperation
{

    private static final String REQUEST_NAME = "getIntrospectionAttributes";
    private static final String RESPONSE_NAME = "getIntrospectionAttributesResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_DS_PATH      = "dsPath";
    private static final String E_PATH         = "path";
    private static final String E_DS_TYPE      = "dsType";

    @Override
    public BuiltInProcedureInfo
    getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.GET_INTROSPECTION_ATTRIBUTES_REQUEST,
                          ResourceSchema.GET_INTROSPECTION_ATTRIBUTES_RESPONSE,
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
        String dsPathStr = null;
        Path path = null;
        String dsTypeStr = null;

        XmlReader reader = argsIn[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Children are matched by name within NAMESPACE in any order. When an element repeats, the
        // later value replaces the earlier one.
        for (boolean found = reader.firstChildElement(); found; found = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_DS_PATH.equals(reader.getName())) {
                    dsPathStr = reader.getAllCharacters();
                } else if (E_PATH.equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if (E_DS_TYPE.equals(reader.getName())) {
                    dsTypeStr = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Only path and dsType are checked here. dsPath is not checked, so a request may leave it
        // out.
        testNullObject(path, E_PATH, NAMESPACE);
        testNullObject(dsTypeStr, E_DS_TYPE, NAMESPACE);

        // An absent dsPath is replaced by the empty string, so convertPathString is never handed
        // null.
        if (dsPathStr == null)
            dsPathStr = "";

        Path dsPath = ConvertApi.convertPathString(dsPathStr);
        // The type text is converted to a short metadata type code and passed to DataSourceApi
        // together with both paths. For example, a request with path and dsType but no dsPath
        // reaches this call with dsPath converted from "".
        short dsType = ConvertApi.convertTypeStringToMetadataType(dsTypeStr);
        AttributeList result =
            DataSourceApi.getIntrospectionAttributes(tcontext.getRepositoryConnection(),
                                                     path, dsPath, dsType);

        writeResponseNoThread(argsOut, result);

        return 0;
    }

    @Override
    public void
    writeResponse(XmlWriter writer,
                  Object result)
        throws XmlException
    {
        // The cast relies on invokeInternal having passed the AttributeList returned by
        // DataSourceApi.
        AttributeList attrList = (AttributeList)result;

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // The list is wrapped in an attributes element in the resource namespace, nested inside
        // the response element.
        ApiAttributeCoder.writeAttributeList(writer, "attributes", NAMESPACE, attrList);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
