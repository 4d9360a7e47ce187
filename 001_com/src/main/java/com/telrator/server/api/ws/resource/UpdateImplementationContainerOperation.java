/*
 * Handles an updateImplementationContainer request. It reads the path, detail, input and output
 * pipeline text, annotation and attributes from the request XML. A has-flag is kept next to each
 * pipeline and the annotation so the update call can tell whether the element was sent at all.
 * After UpdateResourceApi.updateImplementation returns, any attributes are merged into the
 * resource. The detail level and resource then go through writeResponseNoThread to writeResponse
 * as a two-element array.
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

/**
 * UpdateImplementationContainerOperation implements the updateImplementationContainer API.
 */
public class UpdateImplementationContainerOperation extends ApiOperation {
    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------

    private static final String REQUEST_NAME = "updateImplementationContainer";
    private static final String RESPONSE_NAME = "updateImplementationContainerResponse";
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
                ResourceSchema.UPDATE_IMPLEMENTATION_CONTAINER_REQUEST,
                ResourceSchema.UPDATE_IMPLEMENTATION_CONTAINER_RESPONSE,
				3);
    }

    /** {@inheritDoc} */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        String pathString = null;
        String detailString = null;
        String inputPipelineString = null;
        String outputPipelineString = null;
        String annotationString = null;
        // Each has-flag is set when its element appears, even if the element has no text. That way
        // "absent" and "present but empty or null" reach updateImplementation as different cases.
        // The annotation here is not changed to "", because the flag carries that distinction.
        boolean hasAnnotation = false;
        AttributeList attrList = null;
        boolean hasOutputPipeline = false;
        boolean hasInputPipeline = false;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Repeated child elements overwrite earlier values, and each one sets its flag again.
        for (boolean next=reader.firstChildElement(); next; next=reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            } else if ("path".equals(reader.getName())) {
                pathString = reader.getAllCharacters();
            } else if ("detail".equals(reader.getName())) {
                detailString = reader.getAllCharacters();
            } else if ("inputPipeline".equals(reader.getName())) {
                inputPipelineString = reader.getAllCharacters();
                hasInputPipeline = true;
            } else if ("outputPipeline".equals(reader.getName())) {
                outputPipelineString = reader.getAllCharacters();
                hasOutputPipeline = true;
            } else if ("annotation".equals(reader.getName())) {
                annotationString = reader.getAllCharacters();
                hasAnnotation = true;
            } else if ("attributes".equals(reader.getName())) {
                attrList = ApiAttributeCoder.readAttributeList(reader);
            } else
                handleUnexpectedElement(reader);
        }
        reader.close();

        // Only path and detail are required. Every other element may be left out, and its flag
        // then stays false.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);

        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
        Path path = ConvertApi.convertPathString(pathString);

        // Each optional value is passed together with its presence flag, in the order annotation,
        // input pipeline, output pipeline.
        Resource resource = UpdateResourceApi.updateImplementation(tcontext, path, hasAnnotation, annotationString,
                hasInputPipeline, inputPipelineString, hasOutputPipeline, outputPipelineString);
        // Attributes are not part of the update call. They are merged into the returned resource
        // afterwards, and only when an attributes element was sent.
        if (attrList != null)
            ResourceCoder.mergeAttributes(resource, attrList);
        // The array order {detail, resource} matches the indexes that writeResponse reads.
        writeResponseNoThread(outValues, new Object[] {detail, resource});
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeResponse(XmlWriter writer, Object responseObject) throws XmlException {
        // The namespace declarations come before the response root element is started.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);

        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Object[] response = (Object[]) (Object[])responseObject;
        Integer detail = (Integer)response[0];
        Resource resource = (Resource)response[1];

        // The resource is serialized at the detail level the caller asked for.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
