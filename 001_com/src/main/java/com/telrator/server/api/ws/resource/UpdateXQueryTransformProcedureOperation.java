/*
 * Handles the update-XQuery-transform-procedure request. The children of the request are read into
 * locals, path and detail are required, and UpdateResourceApi.updateXQueryTransform receives the
 * decoded model, parameters, explicit-design flag, annotation, attributes and query text. A model
 * whose bytes cannot be obtained ends the request at once with a fault written to outValues,
 * before any required-field check or update. On success, the detail level and the updated resource
 * go out as a two-element array that writeResponse unpacks in the same order.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiModel;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiParameter;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class UpdateXQueryTransformProcedureOperation 
        extends ApiOperation {

    private static final String  REQUEST_NAME  = "updateXQueryTransformProcedure";
    private static final String  RESPONSE_NAME = "updateXQueryTransformProcedureResponse";
    private static final String  NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";


    public UpdateXQueryTransformProcedureOperation() {
        super();
    }

    // implement virtual methods

    /** {@inheritDoc} */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_XQUERY_TRANSFORM_PROCEDURE_REQUEST,
                ResourceSchema.UPDATE_XQUERY_TRANSFORM_PROCEDURE_RESPONSE,
                3);
    }

    /** {@inheritDoc} */
    @Override
    public int invokeInternal(
                Request requestId,
                TransactionContext tcontext,
                Value[] args, Value[] outValues)
            throws XmlException {

        String pathString = null;
        String detailString = null;
        String annotationString = null;
        String explicitlyDesignedString = null;
        String xqueryText = null;
        AttributeList attrList = null;
        String modelString = null;
        // Typed list filled by ResourceCoder.readParameters; it stays null when no parameters
        // element is sent.
        List<ApiParameter> parameters = null;

        XmlReader reader = args[0].getXmlReader();

        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // read input
        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            // A foreign namespace or an unknown name goes to handleUnexpectedElement. A repeated
            // element overwrites the earlier value, so the last occurrence wins.
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("xqueryText".equals(reader.getName())) {
                    xqueryText = reader.getAllCharacters();
                } else if ("xqueryModel".equals(reader.getName())) {
                    // The nested model element is read through ResourceCoder. An element with no
                    // model content is treated the same as a missing required field.
                    ApiModel model = ResourceCoder.readModel(reader, NAMESPACE);
                    modelString = model.getModel();
                    testNullObject(modelString, "xqueryModel", NAMESPACE);
                    // modelString is overwritten with the decoded text, so after a successful read
                    // it holds the model bytes reread as UTF-8 rather than the raw model content.
                    try {
                        byte[] transformModel = ApiModel.getModelBytes(modelString);
                        modelString = new String(transformModel, "UTF-8");
                    } catch (Exception e) {
                        // The reader is closed here because this early return skips the close
                        // after the loop. The exception itself is written as the fault and 0 is
                        // returned, so neither the path and detail checks nor the update run.
                        reader.close();
                        writeExceptionFault(outValues, e);
                        return 0;
                    }
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    if (annotationString == null) {
                        annotationString = "";
                    }
                } else if ("isExplicitDesign".equals(reader.getName())) {
                    // Kept as text and converted only after the required fields have been checked.
                    explicitlyDesignedString = reader.getAllCharacters();
                } else if ("attributes".equals(reader.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else if ("parameters".equals(reader.getName())) { 
                    parameters = ResourceCoder.readParameters(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // The reader is closed once every child has been consumed, before any validation.
        reader.close();

        // check for missing values
        testNullObject(pathString, "path", NAMESPACE);
        // Only path and detail are required; the model, query text and parameters may all still be
        // null here.
        testNullObject(detailString, "detail", NAMESPACE);

        // convert path and detail
        Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailString));
        Path path = ConvertApi.convertPathString(pathString);

        // The explicit-design flag stays null when it is not sent; otherwise its text is converted
        // and boxed.
        Boolean explicitlyDesignedBool = null;
        if (explicitlyDesignedString != null) {
            explicitlyDesignedBool = Boolean.valueOf(ConvertApi.convertBooleanStringToBoolean(explicitlyDesignedString));
        }
        // modelString is null when no xqueryModel was sent. The final short argument is a fixed
        // constant passed on every call.
        Resource resource = UpdateResourceApi.updateXQueryTransform(tcontext, path, modelString, parameters, explicitlyDesignedBool, annotationString, attrList, xqueryText, (short)-127);

        // response with fields
        writeResponseNoThread(outValues, new Object[] {detail, resource});
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeResponse(XmlWriter writer, Object responseObject) throws XmlException {
        // Both namespaces are declared before the response root is opened.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);

        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

        // params:
        //   Integer detail
        //   Resource resources

        Object[] objects = (Object[]) responseObject;
        // Index 0 is the detail level and index 1 the updated resource, which matches the array
        // built in invokeInternal; any other shape fails with a ClassCastException.
        Integer detail   = (Integer)objects[0];
        Resource resource = (Resource)objects[1];

        ResourceCoder.writeResources(writer, detail.intValue(), resource);

        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
