/*
 * Handles the update-trigger request. invokeInternal reads each recognized child of the request
 * document into a local, requires path and detail, converts the text fields that need typed
 * values, and passes everything to UpdateResourceApi.updateTrigger within the caller's transaction
 * context. Apart from path and detail, every field is optional and reaches the update call as null
 * when it is absent. The detail level and the returned resource travel from invokeInternal to
 * writeResponse as a two-element array that both sides index in the same order.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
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

public class UpdateTriggerOperation extends ApiOperation {

    private static final String  REQUEST_NAME  = "updateTrigger";
    private static final String  RESPONSE_NAME = "updateTriggerResponse";
    private static final String  NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    public UpdateTriggerOperation() {
        super();
    }

    // implement virtual methods

    /** {@inheritDoc} */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_TRIGGER_REQUEST,
                ResourceSchema.UPDATE_TRIGGER_RESPONSE,
                3);
    }

    /** {@inheritDoc} */
    @Override 
    public int invokeInternal(
                Request requestId,
                TransactionContext tcontext,
                Value[] args, 
                Value[] outValues)
            throws XmlException {

        String pathString = null;
        String detailString = null;
        String enabledString = null;
        String conditionTypeString = null;
        Schedule conditionSchedule = null;
        AttributeList conditionAttrList = null;
        String actionTypeString = null;
        AttributeList actionAttrList = null;
        // Boxed so that an absent maxEventsQueued stays null instead of defaulting to 0.
        Integer maxQueued = null;
        AttributeList attrList = null;
        String annotationString = null;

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
                } else if ("enabled".equals(reader.getName())) {
                    enabledString = reader.getAllCharacters();
                } else if ("conditionType".equals(reader.getName())) {
                    conditionTypeString = reader.getAllCharacters();
                } else if ("conditionSchedule".equals(reader.getName())) {
                    // The schedule and the two attribute lists are parsed by their own coders,
                    // which consume the nested structure. The scalar fields take the element's
                    // full text.
                    conditionSchedule = ResourceCoder.readSchedule(reader);
                } else if ("conditionAttributes".equals(reader.getName())) {
                    conditionAttrList = ApiAttributeCoder.readAttributeList(reader);
                } else if ("actionType".equals(reader.getName())) {
                    actionTypeString = reader.getAllCharacters();
                } else if ("actionAttributes".equals(reader.getName())) {
                    actionAttrList = ApiAttributeCoder.readAttributeList(reader);
                } else if ("maxEventsQueued".equals(reader.getName())) {
                    // Integer.valueOf throws NumberFormatException for text that is not numeric or
                    // lies outside the int range, such as "abc" or "3000000000", and for null
                    // text. The exception is wrapped as a ProtocolError carrying the raw value.
                    // Unlike a missing path or detail, this error is thrown at once, in the middle
                    // of the read loop.
                    final String value = reader.getAllCharacters();
                    try {
                        maxQueued = Integer.valueOf(value);
                    } catch (Exception e) {
                        throw new ApiException(e, "ProtocolError", 9901097, new Object[] {value});
                    }
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    // An empty annotation element gives null, which is mapped to an empty string
                    // so that it stays distinct from an annotation that was never sent.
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

        // check for missing values

        testNullObject(pathString, "path", NAMESPACE);
        // Only path and detail are required; every other field may still be null at this point.
        testNullObject(detailString, "detail", NAMESPACE);

        // convert path and detail
        Path path = ConvertApi.convertPathString(pathString);
        Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailString));

        // enabled follows the same convention as maxQueued: it stays null when not sent, and
        // otherwise the text is converted by ConvertApi and boxed.
        Boolean enabled = null;
        if (enabledString != null) {
            enabled = Boolean.valueOf(ConvertApi.convertBooleanStringToBoolean(enabledString));
        }

        // The condition and action type strings are passed as raw text; no conversion happens in
        // this class.
        Resource resource = UpdateResourceApi.updateTrigger(tcontext, path, enabled, 
                                                       conditionTypeString, conditionSchedule, conditionAttrList, 
                                                       actionTypeString, actionAttrList, maxQueued, 
                                                       annotationString, attrList);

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
