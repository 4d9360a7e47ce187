/*
 * Runs a procedure for a web-service request; the procedure is named by a repository path and a
 * type string. invokeInternal reads the request XML from args[0] into local options and requires
 * the path and type elements. It then converts the type text to a short and calls
 * ExecuteApi.executeProcedure. The returned RequestResult goes to writeResponseNoThread, and
 * writeResponse wraps it in an executeProcedureResponse element through
 * ExecuteCoder.writeProceduralResponse. The request and response types come from ExecuteSchema's
 * static fields, which createDefinitionSet must fill first.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DomainMemberReference;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.execute.ParameterValue;
import com.telrator.server.api.core.execute.RequestResult;
import com.telrator.server.api.ws.user.UserCoder;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

@SuppressWarnings("ucd")

public class ExecuteProcedureOperation
extends ApiOperation {

	private static final String REQUEST_NAME    = "executeProcedure";
	private static final String RESPONSE_NAME   = "executeProcedureResponse";

	private static final String NAMESPACE          = "http://www.telrator.com/services/system/admin/execute";
	private static final String E_DATA_SERVICE_NAME  = "dataServiceName";
	private static final String E_INCLUDE_METADATA        = "includeMetadata";
	private static final String E_INPUTS          = "inputs";
	private static final String E_IS_BLOCKING      = "isBlocking";
	private static final String E_PATH           = "path";
	private static final String E_TYPE            = "type";

	private static final String E_USERS  = "users";
	private static final String E_GROUPS = "groups";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.EXECUTE_PROCEDURE_REQUEST, 
										ExecuteSchema.EXECUTE_PROCEDURE_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {

		// dataServiceName and inputs are not checked, so they reach executeProcedure as null when
		// their elements are absent.
		String dataServiceName = null;
		
		List<ParameterValue> inputs = null;
			
		// Defaults used when an element is absent: the call blocks and does not include metadata.
		boolean isBlocking       = true;
		boolean roundTripMetadata = false;

		String pathStr = null;
		String typeStr = null;

		List<DomainMemberReference> userRefs  = null,
		   groupRefs = null;

		// Only args[0] is read; the try/finally closes the reader even when parsing throws.
		XmlReader reader = args[0].getXmlReader();
		try {
		testDocumentElement(reader, REQUEST_NAME,  NAMESPACE);
		for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);

			if (E_DATA_SERVICE_NAME.equals(reader.getName())) {
				dataServiceName = reader.getAllCharacters();
			} else
        	if (E_INCLUDE_METADATA.equals(reader.getName())) {
				String tempValue = reader.getAllCharacters();
				// Null text from getAllCharacters keeps the earlier value instead of converting
				// it.
				roundTripMetadata = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : roundTripMetadata);
			} else
        	if (E_INPUTS.equals(reader.getName())) {
				// ExecuteCoder reads the parameter values from the children of the inputs element;
				// a second inputs element replaces the first list.
				inputs = ExecuteCoder.readExecuteParameterValueList(reader);
			} else
        	if (E_IS_BLOCKING.equals(reader.getName())) {
				String tempValue = reader.getAllCharacters();
				isBlocking = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : isBlocking);
			} else
	        if (E_PATH.equals(reader.getName())) {
				pathStr = reader.getAllCharacters();
	        } else
	        if (E_TYPE.equals(reader.getName())) {
				// The type is kept as raw text here and converted to a metadata type code only
				// after the loop, once its presence has been checked.
				typeStr = reader.getAllCharacters();
			} else
        	if (E_USERS.equals(reader.getName())) {
                userRefs = UserCoder.readDomainMemberReferenceList(reader);
        	} else
        	if (E_GROUPS.equals(reader.getName())) {
                groupRefs = UserCoder.readDomainMemberReferenceList(reader);
        	} else {
        		handleUnexpectedElement(reader);
        	}
		}
		} finally {
		reader.close();
		}

	    // Only path and type are required; both are checked after the reader is closed.
	    testNullObject(pathStr, E_PATH, NAMESPACE);
	    testNullObject(typeStr, E_TYPE, NAMESPACE);

	    Path path = ConvertApi.convertPathString(pathStr);

	    // The type text becomes a short code for executeProcedure, so an unrecognized type string
	    // fails here, before the procedure runs.
	    short type = ConvertApi.convertTypeStringToMetadataType(typeStr);

		// The arguments are positional and must follow executeProcedure's parameter order, with
		// users before groups at the end.
		RequestResult result = ExecuteApi.executeProcedure(request, tcontext, dataServiceName, path, type, inputs,
				isBlocking, roundTripMetadata, userRefs, groupRefs);

		//write back the result input.
		writeResponseNoThread(outValues, result);

		return 0;        
	}


	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {

		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");
		
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// The result must be the RequestResult from invokeInternal; any other object throws
		// ClassCastException at this cast.
		ExecuteCoder.writeProceduralResponse(writer, (RequestResult) result, true);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
