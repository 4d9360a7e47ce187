/*
 * Handles the updateSqlTable request: it reads the table path, SQL text, optional model, column
 * list, attributes, annotation and explicit-design flag from the request XML. It then calls
 * UpdateResourceApi.updateQuery in the caller's transaction and returns the updated resource.
 * path, detail and sqlText must be present; the other values default to null, or to false for the
 * design flag. The detail level and the resource travel from invokeInternal to writeResponse as a
 * two-element array, in that order.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiModel;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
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

import java.io.IOException;
import java.util.List;

public class UpdateSqlTableOperation
    extends ApiOperation {

    private final static String REQUEST_NAME =  "updateSqlTable";
    private final static String RESPONSE_NAME = "updateSqlTableResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    class Attribute {
        String name;
        String type;
        Object value;
    }

    class Column {
        String name;
        DataType dt;
        boolean isPrimaryKey;
        Attribute[] attributes;
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.UPDATE_SQL_TABLE_REQUEST, ResourceSchema.UPDATE_SQL_TABLE_RESPONSE,
            3);
    }


    @Override
    public int invokeInternal(
            final Request req,
            final TransactionContext tcontext,
            final Value[] params,
            final Value[] out)
    throws XmlException {

        String pathString = null;
        String detailString = null;
        String sqlString = null;
        byte[] model = null;
        String annotationString = null;
        List columnList = null;
        AttributeList attrList = null;
        // Starts false and can be set by two different elements, columns and isExplicitDesign;
        // whichever of them appears later in the request decides the final value.
        boolean explicitlyDesigned = false;

        // Read the input parameters.
        XmlReader in = params[0].getXmlReader();
        testDocumentElement(in, REQUEST_NAME, NAMESPACE);
        // Children are matched by local name within the service namespace. Their order is free,
        // and a repeated element overwrites the earlier value.
        for (boolean next = in.firstChildElement(); next; next = in.nextSiblingElement()) {
            if (NAMESPACE.equals(in.getNamespaceURI())) {
                if ("path".equals(in.getName())) {
                    pathString = in.getAllCharacters();
                }
                else if ("sqlModel".equals(in.getName())) {
                    String modelString = ResourceCoder.readModel(in, NAMESPACE).getModel();
                    try {
                        // Only non-empty model text is converted to bytes; empty or missing text
                        // leaves model null.
                        if ((modelString != null) && (modelString.length() > 0)) {
                            model = ApiModel.getModelBytes(modelString);
                        }
                    } catch (IOException io) {
                        in.close();
                        writeExceptionFault(out, io);
                        return 0;
                    }
                }
                else if ("sqlText".equals(in.getName())) {
                    sqlString = in.getAllCharacters();
                }
                else if ("detail".equals(in.getName())) {
                    detailString = in.getAllCharacters();
                }
                else if ("columns".equals(in.getName())) {
                    // Sending columns implies an explicit design. For example, columns followed by
                    // isExplicitDesign=false ends as false, while isExplicitDesign=false followed
                    // by columns ends as true.
                    explicitlyDesigned = true;
                    columnList = ResourceCoder.readColumns(in, NAMESPACE);
                }
                else if ("attributes".equals(in.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(in);
                }
                else if ("annotation".equals(in.getName())) {
                    annotationString = in.getAllCharacters();
                    // Null annotation text becomes the empty string, so an annotation that is
                    // present but empty differs from an absent one, which stays null.
                    if (annotationString == null)
                        annotationString = "";
                }
                else if ("isExplicitDesign".equals(in.getName())) {
                    String explicitlyDesignedString = in.getAllCharacters();
                    explicitlyDesigned = ConvertApi.convertBooleanStringToBoolean(explicitlyDesignedString);
                } else {
                    handleUnexpectedElement(in);
                }
            }
            else {
                handleUnexpectedElement(in);
            }
        }
        in.close();

        // path, detail and sqlText must all be present before anything is converted or updated.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        testNullObject(sqlString, "sql", NAMESPACE);

        ConvertApi.convertDetailStringToInt(detailString);

        Path path = ConvertApi.convertPathString(pathString);
        // Convert the detail string to an integer.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        // The design flag is always passed as a non-null Boolean, because this request defaults it
        // to false instead of leaving it unset. The last two arguments are passed as null.
        Resource resource = UpdateResourceApi.updateQuery(tcontext, path, sqlString, model, columnList,
            new Boolean(explicitlyDesigned), annotationString, attrList, null, null);

        // Write the response (does not spawn a new thread).
        writeResponseNoThread(out, new Object[] { detail, resource });

        return 0;
    }


    @Override
    public void writeResponse(final XmlWriter out, final Object data)
    throws XmlException {
        // objs holds the detail level at index 0 and the updated resource at index 1.
        Object[] objs = (Object[]) data;
        out.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Integer detail = (Integer) objs[0];
        Resource resource = (Resource) objs[1];
        // Writes the single updated resource at the requested detail level inside the response
        // element.
        ResourceCoder.writeResources(out, detail.intValue(), resource);
        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
