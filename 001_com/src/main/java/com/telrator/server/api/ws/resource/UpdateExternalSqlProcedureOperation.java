/*
 * Handles an updateExternalSqlProcedure request. It reads the path, detail, optional data-source
 * path, SQL text, isFunction flag, annotation, attributes and parameters from the request XML. It
 * then checks the required values and passes everything to
 * UpdateResourceApi.updateExternalSqlProcedure in a single call. The resource it returns goes to
 * writeResponseNoThread as {detail, resource}, and writeResponse unpacks that array by position to
 * write the response element.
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

import java.util.List;

/**
 * UpdateExternalSqlProcedureOperation implements the updateExternalSqlProcedure API.
 */
public class UpdateExternalSqlProcedureOperation extends ApiOperation {
    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------

    private static final String REQUEST_NAME = "updateExternalSqlProcedure";
    private static final String RESPONSE_NAME = "updateExternalSqlProcedureResponse";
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
                ResourceSchema.UPDATE_EXTERNAL_SQL_PROCEDURE_REQUEST,
                ResourceSchema.UPDATE_EXTERNAL_SQL_PROCEDURE_RESPONSE,
				3);
    }

    /** {@inheritDoc} */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        String pathString = null;
        String datasourcePathString = null;
        String detailString = null;
        String annotationString = null;
        String sqlString = null;
        // attrList starts as an empty list, not null, so the update call gets an empty list when
        // no attributes element is sent. An attributes element replaces the list outright rather
        // than adding to it.
        AttributeList attrList = new AttributeList();
        List parameters = null;
        // A Boolean object is used so that null can stand for an isFunction element that never
        // appeared, as distinct from true or false.
        Boolean isFunction = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Repeated child elements overwrite earlier values, so the last one wins.
        for (boolean next=reader.firstChildElement(); next; next=reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            } else if ("path".equals(reader.getName())) {
                pathString = reader.getAllCharacters();
            } else if ("detail".equals(reader.getName())) {
                detailString = reader.getAllCharacters();
            } else if ("externalDataSourcePath".equals(reader.getName())) {
                datasourcePathString = reader.getAllCharacters();
            } else if ("externalSqlText".equals(reader.getName())) {
                sqlString = reader.getAllCharacters();
            } else if ("isFunction".equals(reader.getName())) {
                isFunction = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
            } else if ("annotation".equals(reader.getName())) {
                // An empty annotation element becomes "", while an absent one stays null.
                annotationString = reader.getAllCharacters();
                if (annotationString == null) {
                    annotationString = "";
                }
            } else if ("attributes".equals(reader.getName())) {
                attrList = ApiAttributeCoder.readAttributeList(reader);
            } else if ("parameters".equals(reader.getName())) {
                parameters = ResourceCoder.readParameters(reader);
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // path, detail and externalSqlText are required. The data-source path, isFunction,
        // annotation and parameters are optional and are passed on as null when missing.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        testNullObject(sqlString, "externalSqlText", NAMESPACE);

        // Unlike some sibling operations, detail is converted only after its null check has
        // passed.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        Path path = ConvertApi.convertPathString(pathString);
        // The data-source path stays null unless it was supplied; it is converted only when
        // present.
        Path datasourcePath = null;
        if (datasourcePathString != null)
            datasourcePath = ConvertApi.convertPathString(datasourcePathString);

        Resource resource = UpdateResourceApi.updateExternalSqlProcedure(tcontext, path, datasourcePath, sqlString,
                annotationString, parameters, attrList, isFunction);
        writeResponseNoThread(outValues, new Object[] {detail, resource});
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeResponse(XmlWriter writer, Object responseObject) throws XmlException {
        // The namespaces are declared before the root element opens, and the response array is
        // unpacked only after that.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);

        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Object[] response = (Object[]) (Object[])responseObject;
        Integer detail = (Integer)response[0];
        // Index 1 holds the resource built by invokeInternal; index 0 holds its detail level.
        Resource resource = (Resource)response[1];

        ResourceCoder.writeResources(writer, detail.intValue(), resource);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
