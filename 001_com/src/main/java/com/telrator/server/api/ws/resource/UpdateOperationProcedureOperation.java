/*
 * Handles an XML request that updates the operation resource at a repository path. It reads the
 * request's child elements into strings, requires path and detail, and converts the optional
 * booleans and message-mapping values only when their elements are present. Absent optional values
 * stay null and are passed to UpdateResourceApi.updateOperation as null. The detail level and the
 * updated resource go into an Object array, and writeResponse later unpacks that array by position
 * to encode the response.
 */
package com.telrator.server.api.ws.resource;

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

public class UpdateOperationProcedureOperation extends ApiOperation {

    private static final String REQUEST_NAME = "updateOperationProcedure";
    private static final String RESPONSE_NAME = "updateOperationProcedureResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_OPERATION_PROCEDURE_REQUEST, ResourceSchema.UPDATE_OPERATION_PROCEDURE_RESPONSE, 2);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        String pathString = null;
        String detailString = null;
        String usePortMappingsString = null;
        String inputMappingTypeString = null;
        String inputMappingOptionsString = null;
        String inputPipelineXml = null;
        String outputMappingTypeString = null;
        String outputMappingOptionsString = null;
        String outputPipelineXml = null;
        String annotationString = null;
        String usePortPipelinesString = null;
        // Records whether an annotation element appeared at all, separately from annotationString,
        // because the text read from that element may itself be null.
        boolean hasAnnotation = false;


        // The request document is always the first argument. Its root must be the request element
        // in NAMESPACE before any children are read.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Children are handled in any order. If an element is repeated, the later value overwrites
        // the earlier one.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    pathString = reader.getAllCharacters();
                } else if ("detail".equals(reader.getName())) {
                    detailString = reader.getAllCharacters();
                } else if ("usePortMappings".equals(reader.getName())) {
                    usePortMappingsString = reader.getAllCharacters();
                } else if ("inputMappingType".equals(reader.getName())) {
                    inputMappingTypeString = reader.getAllCharacters();
                } else if ("inputMappingOptions".equals(reader.getName())) {
                    inputMappingOptionsString = reader.getAllCharacters();
                } else if ("usePortPipelines".equals(reader.getName())) {
                    usePortPipelinesString = reader.getAllCharacters();
                } else if ("inputPipeline".equals(reader.getName())) {
                    inputPipelineXml = reader.getAllCharacters();
                } else if ("outputMappingType".equals(reader.getName())) {
                    outputMappingTypeString = reader.getAllCharacters();
                } else if ("outputMappingOptions".equals(reader.getName())) {
                    outputMappingOptionsString = reader.getAllCharacters();
                } else if ("outputPipeline".equals(reader.getName())) {
                    outputPipelineXml = reader.getAllCharacters();
                } else if ("annotation".equals(reader.getName())) {
                    annotationString = reader.getAllCharacters();
                    hasAnnotation = true;
                } else {
                    // Any unknown element name inside the expected namespace is passed to the
                    // shared unexpected-element handling.
                    handleUnexpectedElement(reader);
                }
            } else {
                // Elements from any other namespace are treated the same way as unknown names.
                handleUnexpectedElement(reader);
            }
        }
        // The whole request is read before any validation, so a missing path or detail is reported
        // only after parsing finishes.
        reader.close();

        // Path and detail are the only values checked for presence. Every other element is
        // optional.
        testNullObject(pathString, "path", NAMESPACE);
        
        testNullObject(detailString, "detail", NAMESPACE);
        // Detail is converted here and used only in the response, where it controls how the
        // resource is written.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        Path path = ConvertApi.convertPathString(pathString);

        // map booleans
        Boolean usePortMappings = null;
        if (usePortMappingsString != null) {
            usePortMappings = ConvertApi.convertBooleanStringToBoolean(usePortMappingsString);
        }
        
        Boolean usePortPipelines = null;
        if (usePortPipelinesString != null) {
            usePortPipelines = ConvertApi.convertBooleanStringToBoolean(usePortPipelinesString);
        }

        // map message mapping enums
        Integer inputMappingType = null;
        // The input and output mapping values share the same type and options converters. Each is
        // boxed only when its string was supplied, and left null otherwise.
        if (inputMappingTypeString != null) {
            inputMappingType = new Integer(ConvertApi.convertMessageMappingTypeStringToInt(inputMappingTypeString));
        }

        Integer inputMappingOptions = null;
        if (inputMappingOptionsString != null) {
            inputMappingOptions = new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(inputMappingOptionsString));
        }

        Integer outputMappingType = null;
        if (outputMappingTypeString != null) {
            outputMappingType = new Integer(ConvertApi.convertMessageMappingTypeStringToInt(outputMappingTypeString));
        }

        Integer outputMappingOptions = null;
        if (outputMappingOptionsString != null) {
            outputMappingOptions = new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(outputMappingOptionsString));
        }


        Resource resource = null;
        // The pipeline flags come from whether each pipeline element was present, in the same way
        // hasAnnotation does. The first null is passed in the argument slot directly after the
        // path, and the last three null arguments are passed unchanged for every request.
        resource = UpdateResourceApi.updateOperation(tcontext, path, null, hasAnnotation, annotationString,
                                                     usePortMappings, inputMappingType, inputMappingOptions,
                                                     outputMappingType, outputMappingOptions, 
                                                     usePortPipelines, inputPipelineXml != null, inputPipelineXml, 
                                                     outputPipelineXml != null, outputPipelineXml, 
                                                     null, null, null);

        // The array order is detail first, then resource. writeResponse casts index 0 to Integer
        // and index 1 to Resource, so both places must change together.
        writeResponseNoThread(outValues, new Object[] { detail, resource });
        
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object data) throws XmlException {
        // Namespace declarations are written before the response start element, including the
        // default namespace from NAMESPACE.
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance"); // xsi namespace
        writeNamespace(writer, NAMESPACE);// default namespace

        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        
        Object[] response = (Object[]) data;
        Integer detail = (Integer) response[0];
        Resource resource = (Resource) response[1];
        
        // The detail level chosen in the request decides how ResourceCoder encodes the updated
        // resource.
        ResourceCoder.writeResources(writer, detail.intValue(), resource);

        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
