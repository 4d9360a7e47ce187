/*
 * Handles the updateStreamTransformProcedure request: it reads the procedure path, transform
 * source path and source type, stream model, parameters, attributes, annotation and
 * explicit-design flag from the request XML. It converts these values and calls
 * UpdateResourceApi.updateStreamTransform in the caller's transaction. The stream model is decoded
 * to bytes and then passed on as a UTF-8 string, not as bytes. The detail level and the updated
 * resource reach writeResponse as a two-element array, in that order.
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

public class UpdateStreamTransformProcedureOperation
extends ApiOperation {

    private final static String REQUEST_NAME =  "updateStreamTransformProcedure";
    private final static String RESPONSE_NAME = "updateStreamTransformProcedureResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_STREAM_TRANSFORM_PROCEDURE_REQUEST, ResourceSchema.UPDATE_STREAM_TRANSFORM_PROCEDURE_RESPONSE,
                3);
    }


    @Override
    public int invokeInternal(
            final Request req,
            final TransactionContext tcontext,
            final Value[] params,
            final Value[] out)
    throws XmlException {

        // Each value stays null unless its element appears. path, detail, transformSourcePath and
        // transformSourceType are checked for presence after the loop.
        String pathString = null;
        String detailString = null;
        String sourcePathString = null;
        String sourceTypeString = null;
        String annotationString = null;
        String explicitlyDesignedString = null;
        AttributeList attrList = null;
        String modelString = null;
        List<ApiParameter> parameters = null;

        XmlReader in = params[0].getXmlReader();
        testDocumentElement(in, REQUEST_NAME, NAMESPACE);
        // Element order is free, and a repeated element replaces the earlier value.
        for (boolean next = in.firstChildElement(); next; next = in.nextSiblingElement()) {
            if (NAMESPACE.equals(in.getNamespaceURI())) {
                if ("path".equals(in.getName())) {
                    pathString = in.getAllCharacters();
                }
                else if ("detail".equals(in.getName())) {
                    detailString = in.getAllCharacters();
                }
                else if ("transformSourcePath".equals(in.getName())) {
                    sourcePathString = in.getAllCharacters();
                }
                else if ("transformSourceType".equals(in.getName())) {
                    sourceTypeString = in.getAllCharacters();
                }
                else if ("streamModel".equals(in.getName())) {
                    ApiModel model = ResourceCoder.readModel(in, NAMESPACE);
                    modelString = model.getModel();
                    // Inside this branch the model text is required: a streamModel element is
                    // checked at once, while the other optional elements are not checked at all.
                    testNullObject(modelString, "streamModel", NAMESPACE);
                    try {
                        // The text is converted to bytes with ApiModel.getModelBytes and then read
                        // back as a UTF-8 string, so updateStreamTransform receives text.
                        byte[] array = ApiModel.getModelBytes(modelString);
                        modelString = new String(array,"UTF-8");
                    } catch (Exception e) {
                        in.close();
                        writeExceptionFault(out, e);
                        return 0;
                    }
                }
                else if ("annotation".equals(in.getName())) {
                    annotationString = in.getAllCharacters();
                    // Null annotation text is stored as the empty string, so a present annotation
                    // never reaches the update as null.
                    if (annotationString == null)
                        annotationString = "";
                }
                else if ("isExplicitDesign".equals(in.getName())) {
                    explicitlyDesignedString = in.getAllCharacters();
                }
                else if ("attributes".equals(in.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(in);
                }
                else if ("parameters".equals(in.getName())) {
                      parameters = ResourceCoder.readParameters(in);
                }
                else {
                    handleUnexpectedElement(in);
                }
            }
            else {
                handleUnexpectedElement(in);
            }
        }
        in.close();

        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        testNullObject(sourcePathString, "sourcePath", NAMESPACE);
        testNullObject(sourceTypeString, "sourceType", NAMESPACE);

        // Conversion happens only after all elements are read. detail becomes an integer level,
        // the source type becomes a short metadata type code, and both path strings become Path
        // objects.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
        short sourceType = ConvertApi.convertTypeStringToMetadataType(sourceTypeString);
        Path path = ConvertApi.convertPathString(pathString);
        Path sourcePath = ConvertApi.convertPathString(sourcePathString);
        // Null when isExplicitDesign was absent, otherwise the converted boolean, so three states
        // can reach the update.
        Boolean explicitlyDesignedBool = (explicitlyDesignedString == null) ? null : new Boolean(ConvertApi.convertBooleanStringToBoolean(explicitlyDesignedString));

        // modelString is null when no streamModel element was sent; otherwise it holds the UTF-8
        // text of the decoded model.
        Resource resource = UpdateResourceApi.updateStreamTransform(tcontext, path, sourcePath, sourceType, modelString, parameters, explicitlyDesignedBool, annotationString, attrList);

        // Write the response (does not spawn a new thread).
        writeResponseNoThread(out, new Object[] { detail, resource });

        return 0;
    }


    @Override
    public void writeResponse(final XmlWriter out, final Object data)
    throws XmlException {
        // objs[0] is the detail level and objs[1] the updated resource, matching the array built
        // in invokeInternal.
        Object[] objs = (Object[]) data;
        out.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Integer detail = (Integer) objs[0];
        Resource resource = (Resource) objs[1];
        // Writes the one updated resource at the requested detail level, between the response
        // start and end elements.
        ResourceCoder.writeResources(out, detail.intValue(), resource);
        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
