/*
 * Handles the updateSqlScriptProcedure request: it reads the procedure path, script text, optional
 * design model, parameters, attributes, annotation and flags from the request XML. It converts the
 * textual values, calls UpdateResourceApi.updateSqlScript in the caller's transaction and writes
 * the resulting resource into the response. Only path, detail and scriptText are required; every
 * other value may stay null and is passed through as null. invokeInternal hands writeResponse a
 * two-element array holding the detail level and then the resource.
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
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.io.IOException;
import java.util.List;

public class UpdateSqlScriptProcedureOperation
extends ApiOperation {

    private final static String REQUEST_NAME =  "updateSqlScriptProcedure";
    private final static String RESPONSE_NAME = "updateSqlScriptProcedureResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                ResourceSchema.UPDATE_SQL_SCRIPT_PROCEDURE_REQUEST, ResourceSchema.UPDATE_SQL_SCRIPT_PROCEDURE_RESPONSE,
                3);
    }


    @Override
    public int invokeInternal(
            final Request req,
            final TransactionContext tcontext,
            final Value[] params,
            final Value[] out)
    throws XmlException {

        // Each holder stays null until its element is seen, so an absent optional element reaches
        // updateSqlScript as null.
        String pathString = null;
        String sqlString = null;
        String annotationString = null;
        String detailString = null;
        AttributeList attrList = null;
        String explicitlyDesignedString = null;
        List parameters = null;
        Boolean isFunction = null;
        byte[] model = null;

        XmlReader in = params[0].getXmlReader();
        testDocumentElement(in, REQUEST_NAME, NAMESPACE);
        // Children may appear in any order, and a repeated element replaces the value read from an
        // earlier one.
        for (boolean next = in.firstChildElement(); next; next = in.nextSiblingElement()) {
            if (NAMESPACE.equals(in.getNamespaceURI())) {
                if ("path".equals(in.getName())) {
                    pathString = in.getAllCharacters();
                }
                else if ("detail".equals(in.getName())) {
                    detailString = in.getAllCharacters();
                }
                else if ("scriptText".equals(in.getName())) {
                    sqlString = in.getAllCharacters();
                }
                else if ("scriptModel".equals(in.getName())) {
                    // The model is read through ResourceCoder, and only non-empty model text is
                    // converted to bytes; empty or missing text leaves model null.
                    String modelString = ResourceCoder.readModel(in, NAMESPACE).getModel();
                    try {
                        if ((modelString != null) && (modelString.length() > 0)) {
                            model = ApiModel.getModelBytes(modelString);
                        }
                    } catch (IOException io) {
                        in.close();
                        writeExceptionFault(out, io);
                        return 0;
                    }
                } else if ("isFunction".equals(in.getName())) {
                    // isFunction is converted as soon as it is read, while isExplicitDesign is
                    // kept as text and converted after the loop.
                    isFunction = ConvertApi.convertBooleanStringToBoolean(in.getAllCharacters());
                }
                else if ("annotation".equals(in.getName())) {
                    annotationString = in.getAllCharacters();
                    // Null annotation text is stored as the empty string, so a present but empty
                    // annotation differs from an absent one, which stays null.
                    if (annotationString == null)
                        annotationString = "";
                }
                else if ("isExplicitDesign".equals(in.getName())) {
                    explicitlyDesignedString = in.getAllCharacters();
                }
                else if ("parameters".equals(in.getName())) {
                    parameters = ResourceCoder.readParameters(in);
                }
                else if ("attributes".equals(in.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(in);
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

        // path, detail and scriptText are the required elements of this request.
        testNullObject(pathString, "path", NAMESPACE);
        testNullObject(detailString, "detail", NAMESPACE);
        testNullObject(sqlString, "scriptText", NAMESPACE);

        // Convert the detail string to an integer.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
        
        //Converting the String data into normal type
        Path path = ConvertApi.convertPathString(pathString);
        // Holds three states: null when isExplicitDesign was absent, otherwise TRUE or FALSE
        // converted from its text.
        Boolean explicitlyDesignedBool = (explicitlyDesignedString == null) ? null : new Boolean(ConvertApi.convertBooleanStringToBoolean(explicitlyDesignedString));
        // Execute the API operation.
        Resource resource = UpdateResourceApi.updateSqlScript(tcontext, path, sqlString, model, parameters, explicitlyDesignedBool, annotationString, attrList, isFunction);
        // Write the response (does not spawn a new thread).
        writeResponseNoThread(out, new Object[] { detail, resource });
        // Returns 0 both here and on the model-conversion fault path; in each case the outcome has
        // already been written into out.
        return 0;
    }


    @Override
    public void writeResponse(final XmlWriter out, final Object data)
    throws XmlException {
        // objs[0] is the detail level and objs[1] the single updated resource, in the order
        // invokeInternal packed them.
        Object[] objs = (Object[]) data;
        out.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);
        Integer detail = (Integer) objs[0];
        Resource resource = (Resource) objs[1];
        // Uses the writeResources call that takes a single Resource, together with the requested
        // detail level.
        ResourceCoder.writeResources(out, detail.intValue(), resource);
        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
