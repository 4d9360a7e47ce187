/*
 * Handles the updateBasicTransformProcedure web-service request. invokeInternal reads the request
 * XML in the resource admin namespace and collects the path, detail, transform source path and
 * type, annotation and attributes. It converts them with ConvertApi and hands them to
 * UpdateResourceApi.updateBasicTransform within the caller's transaction. The detail level and the
 * returned resource travel as a two-element array through writeResponseNoThread to writeResponse.
 * writeResponse then encodes the resource through ResourceCoder at that detail level, inside the
 * response element.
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

public class UpdateBasicTransformProcedureOperation extends ApiOperation {

    private static final String REQUEST_NAME     = "updateBasicTransformProcedure";
    private static final String RESPONSE_NAME    =  REQUEST_NAME + "Response";
    private static final String NAMESPACE        = "http://www.telrator.com/services/system/admin/resource";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        // Registers the request and response element names with their ResourceSchema schemas;
        // parsing and writing use the same name constants, so changing one changes both sides.
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.UPDATE_BASIC_TRANSFORM_PROCEDURE_REQUEST,
                          ResourceSchema.UPDATE_BASIC_TRANSFORM_PROCEDURE_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request request,
                              TransactionContext tcontext,
                              Value[] values,
                              Value[] outValues) throws XmlException {

        // Every value starts as null so that a missing child element can still be detected after
        // the loop; children may come in any order, and a repeated child overwrites the earlier
        // value.
        String pathString   = null;
        String detailString = null;
        String sourcePathString  = null;
        String sourceTypeString  = null;
        String annotationString = null;
        AttributeList attrList  = null;
        List parameters = null;

        XmlReader xr = values[0].getXmlReader();

        testDocumentElement(xr, REQUEST_NAME, NAMESPACE);
        // Only the direct children of the request element are visited; a child outside the
        // namespace, or with an unknown name, goes to handleUnexpectedElement.
        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement()) {
            if (NAMESPACE.equals(xr.getNamespaceURI())) {
                if ("path".equals(xr.getName())) {
                    pathString = xr.getAllCharacters();
                } else if ("detail".equals(xr.getName())) {
                    detailString = xr.getAllCharacters();
                } else if ("transformSourcePath".equals(xr.getName())) {
                    sourcePathString= xr.getAllCharacters();
                } else if ("transformSourceType".equals(xr.getName())) {
                    sourceTypeString = xr.getAllCharacters();
                } else if ("annotation".equals(xr.getName())) {
                    // An absent annotation element leaves this value null, while a present one
                    // always yields a string, so the two cases reach updateBasicTransform
                    // differently.
                    annotationString = xr.getAllCharacters();
                    if (annotationString == null) {
                        // an empty annotation element clears the annotation to an empty string
                        annotationString = "";
                    }
                } else if ("attributes".equals(xr.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(xr);
                } else if ("parameters".equals(xr.getName())) {
                    parameters = ResourceCoder.readParameters(xr);
                } else {
                    handleUnexpectedElement(xr);
                }
            } else {
                handleUnexpectedElement(xr);
            }
        }
        xr.close();

        // Path, detail, transform source path and source type are required; annotation and
        // attributes may be left out and are then passed on as null.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        testNullObject(sourcePathString, "sourcePath", NAMESPACE);
        testNullObject(sourceTypeString, "sourceType", NAMESPACE);

        // Boxed so the detail level can share one Object array with the updated resource when it
        // is handed on to writeResponse.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        short sourceType  = ConvertApi.convertTypeStringToMetadataType(sourceTypeString);

        Path path = ConvertApi.convertPathString(pathString);
        Path sourcePath = ConvertApi.convertPathString(sourcePathString);

        Resource resource  = UpdateResourceApi.updateBasicTransform(tcontext, path, sourcePath, sourceType,
                                                                    annotationString, attrList);

        // writeResponse unpacks this array by position, so the order, detail first and then
        // resource, must stay as built here.
        writeResponseNoThread(outValues, new Object[] { detail, resource });
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter xw, Object o) throws XmlException {

        Object[] response = (Object[]) o;

        // The XML Schema instance namespace is declared before the response element is opened,
        // next to the resource namespace.
        xw.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(xw, NAMESPACE);
        xw.writeStartElement(RESPONSE_NAME, NAMESPACE);

        Integer detail = (Integer) response[0];
        Resource resource = (Resource) response[1];
        ResourceCoder.writeResources(xw, detail.intValue() , resource);

        xw.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
