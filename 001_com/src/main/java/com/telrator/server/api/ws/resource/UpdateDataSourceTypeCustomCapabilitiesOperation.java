/*
 * Handles the updateDataSourceTypeCustomCapabilities request. It reads a required data source type
 * name and an optional customCapabilities attribute list from the request XML. Both are then
 * passed, with the transaction's repository connection, to
 * DataSourceApi.updateDataSourceTypeCustomCapabilities, and the boolean that call returns is sent
 * back inside an updated element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateDataSourceTypeCustomCapabilitiesOperation extends ApiOperation
{
    private static final String REQUEST_NAME =  "updateDataSourceTypeCustomCapabilities";
    private static final String RESPONSE_NAME = "updateDataSourceTypeCustomCapabilitiesResponse";
    /**
     * Shared by the request root, its recognised children and the response elements; children in
     * other namespaces are rejected.
     */
    private static final String NAMESPACE =     "http://www.telrator.com/services/system/admin/resource";


    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.UPDATE_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_REQUEST, ResourceSchema.UPDATE_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_RESPONSE,
                          3);
    }


    public int invokeInternal(
        Request request,
        TransactionContext tcontext,
        Value [] args,
        Value [] outValues)
            throws XmlException
    {
        String dataSourceTypeNameString = null;
        // Stays null when customCapabilities is absent, and null is then what DataSourceApi
        // receives.
        AttributeList attrList = null;

        // get the request inputs
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean next = reader.firstChildElement();
             next;
             next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("dataSourceTypeName".equals(reader.getName())) {
                    dataSourceTypeNameString = reader.getAllCharacters();
                }
                else if ("customCapabilities".equals(reader.getName())) {
                    // The capabilities element is decoded as a nested attribute list rather than
                    // read as text.
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                }
                else {
                    // unknown incoming node
                    handleUnexpectedElement(reader);
                }
            } else {
                // unknown incoming node
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Only the type name is required; it is checked after reader.close, once the whole request
        // has been read.
        testNullObject( dataSourceTypeNameString, "dataSourceTypeName", NAMESPACE );


        // get the metadata repo connection
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        // perform the update
        boolean updated = DataSourceApi.updateDataSourceTypeCustomCapabilities(repoConn, dataSourceTypeNameString, attrList);

        // Write the response (just send back a true or false under a "updated" xml start/end marker)
        writeResponseNoThread(outValues, updated);

        return 0;
    }


    @Override
    protected void writeResponse(
        XmlWriter writer,
        Object obj)
            throws XmlException
    {
        writeNamespace(writer, NAMESPACE);

        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

        writer.writeStartElement("updated", NAMESPACE);
        // obj is the boolean from invokeInternal, autoboxed to Boolean, so toString writes true or
        // false as the text of updated.
        writer.writeCharacters(obj.toString());
        writer.writeEndElement("updated", NAMESPACE);

        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
