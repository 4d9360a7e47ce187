/*
 * Handles the update-transform-procedure request. invokeInternal walks the children of the request
 * document and collects path, detail, a transform model, an annotation and attributes, then passes
 * them to UpdateResourceApi.updateTransform within the caller's transaction context. The detail
 * level and the updated resource are handed to writeResponseNoThread as a two-element array, and
 * writeResponse casts that same array back, so the two shapes must stay in step. A model that
 * cannot be turned into bytes is not reported at once: the error is held until path and detail
 * have been checked, then written as a fault instead of running the update.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiModel;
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

public class UpdateTransformProcedureOperation
        extends ApiOperation {

    /**
     * Names of the request and response root elements and their shared namespace; a child element
     * is matched by name only when it is in this same namespace.
     */
    private static final String  REQUEST_NAME  = "updateTransformProcedure";
    private static final String  RESPONSE_NAME = "updateTransformProcedureResponse";
    private static final String  NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";


    public UpdateTransformProcedureOperation() {
        super();
    }

    // implement virtual methods

    /** {@inheritDoc} */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_TRANSFORM_PROCEDURE_REQUEST,
                ResourceSchema.UPDATE_TRANSFORM_PROCEDURE_RESPONSE,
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
        String encodedTransformModel = null;
        String annotationString = null;
        AttributeList attrList = null;
        String modelParseString = null;
        Throwable modelParseException = null;

        XmlReader reader = args[0].getXmlReader();

        // The root element's name and namespace are checked before any child is walked.
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // read update document

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            // A child from a foreign namespace, or an unknown name in this namespace, goes to
            // handleUnexpectedElement. A repeated element overwrites the earlier value, so the
            // last occurrence wins.
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("transformModel".equals(reader.getName())) {
                    ApiModel model = ResourceCoder.readModel(reader, NAMESPACE);
                    modelParseString = model.getModel();
                    // A transformModel element with no model content is treated the same as a
                    // missing required field.
                    testNullObject(modelParseString, "transformModel", NAMESPACE);
                    // A decoding failure is caught and stored rather than thrown, so the loop
                    // still consumes the rest of the document. On success the model bytes are
                    // reread as UTF-8 text for the update call.
                    try {
                        byte[] transformModel = ApiModel.getModelBytes(modelParseString);
                        encodedTransformModel = new String(transformModel, "UTF-8");
                    } catch (Exception e) {
                        modelParseException = e;
                    }
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    // The reader gives null for an empty annotation element. Mapping it to an
                    // empty string keeps it distinct from an annotation that was never sent, which
                    // stays null.
                    if (annotationString == null) {
                        annotationString = "";
                    }
                } else if ("attributes".equals(reader.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // The reader is closed once every child has been consumed, before any validation.
        reader.close();

        // check for missing but required values

        testNullObject(pathString, "path", NAMESPACE);
        // Only path and detail are required; every other field reaches the update call as null
        // when it is absent.
        testNullObject(detailString, "detail", NAMESPACE);

        // convert path and detail to appropriate API types

        Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailString));
        Path path = ConvertApi.convertPathString(pathString);

        // This check runs only after path and detail pass, so a missing path is reported ahead of
        // a bad model. The fault carries pathString as its message argument, and the method
        // returns 0 without calling the update.
        if (modelParseException != null) {
            ApiException aex = new ApiException(modelParseException,
                    "IllegalArgument", 9901557, new Object[] {pathString});
            aex.fillInStackTrace();
            writeExceptionFault(outValues, aex);
            return 0;
        }
        // encodedTransformModel is still null here when the request carried no transformModel
        // element.
        Resource resource = UpdateResourceApi.updateTransform(tcontext,
                                                        path, encodedTransformModel, annotationString, attrList);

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
