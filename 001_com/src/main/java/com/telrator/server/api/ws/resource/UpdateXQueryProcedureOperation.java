/*
 * Handles the update-XQuery-procedure request. The children of the request document are read into
 * locals, path and detail are required, the explicit-design flag is converted when it is present,
 * and UpdateResourceApi.updateXQuery performs the change within the caller's transaction context.
 * The query text, parameters, function flag, annotation and attributes pass through as null when
 * they are not sent. writeResponse unpacks the same two-element array of detail level and resource
 * that invokeInternal builds.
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

public class UpdateXQueryProcedureOperation
        extends ApiOperation {

    private static final String  REQUEST_NAME  = "updateXQueryProcedure";
    private static final String  RESPONSE_NAME = "updateXQueryProcedureResponse";
    private static final String  NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    public UpdateXQueryProcedureOperation() {
        super();
    }

    // implement virtual methods

    /** {@inheritDoc} */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_XQUERY_PROCEDURE_REQUEST,
                ResourceSchema.UPDATE_XQUERY_PROCEDURE_RESPONSE,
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
        String xqueryString = null;
        String annotationString = null;
        String detailString = null;
        AttributeList attrList = null;
        String explicitlyDesignedString = null;
        // Raw List filled by ResourceCoder.readParameters; it stays null when no parameters
        // element is sent.
        List parameters = null;
        // Boxed so that an absent isFunction stays null. It is assigned by autoboxing ConvertApi's
        // result while reading, unlike isExplicitDesign, which is kept as text until after
        // validation.
        Boolean isFunction = null;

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
                    xqueryString = reader.getAllCharacters();
                } else if ("isFunction".equals(reader.getName())) {
                    // isFunction is converted as soon as it is read, whereas isExplicitDesign is
                    // converted only after the required fields have been checked.
                    String isFunctionArg = reader.getAllCharacters();
                    isFunction = ConvertApi.convertBooleanStringToBoolean(isFunctionArg);
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    // An empty annotation element gives null, which is mapped to an empty string
                    // so that it stays distinct from an annotation that was never sent.
                    if (annotationString == null) {
                        annotationString = "";
                    }
                } else if ("isExplicitDesign".equals(reader.getName())) {
                    explicitlyDesignedString = reader.getAllCharacters();
                } else if ("parameters".equals(reader.getName())) {
                    parameters = ResourceCoder.readParameters(reader);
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

        // check for missing values
        testNullObject(pathString, "path", NAMESPACE);
        // Only path and detail are required; the query text itself may be absent and is passed on
        // as null.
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
        Resource resource;
        // Note the argument order: isFunction comes last, after the annotation and attributes.
        resource = UpdateResourceApi.updateXQuery(tcontext, path, xqueryString, parameters, explicitlyDesignedBool, annotationString, attrList,isFunction);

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
