/*
 * Handles the executeSqlScript request: it parses script text, an optional list of input parameter
 * values, blocking and metadata flags, and user and group references, and requires scriptText. It
 * runs the script through ExecuteApi.executeSqlScript. The RequestResult is passed to
 * writeResponseNoThread. writeResponse casts it back and writes it with
 * ExecuteCoder.writeProceduralResponse, passing the flag true. The parse, validate, execute and
 * write steps follow the same order as the executeSql operation.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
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

public class ExecuteSqlScriptOperation extends ApiOperation {

	private static final String REQUEST_NAME = "executeSqlScript";
	private static final String RESPONSE_NAME = "executeSqlScriptResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute";

	/**
	 * Local names of the accepted child elements of the request document.
	 */
	private static final String E_INPUTS = "inputs";
	private static final String E_INCLUDE_METADATA = "includeMetadata";
	private static final String E_IS_BLOCKING = "isBlocking";
	private static final String E_SCRIPT_TEXT = "scriptText";
	private static final String E_USERS = "users";
	private static final String E_GROUPS = "groups";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Registers the script request and response names with their ExecuteSchema definitions.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.EXECUTE_SQL_SCRIPT_REQUEST, ExecuteSchema.EXECUTE_SQL_SCRIPT_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
		// Defaults for absent elements: blocking is true, metadata is false, and the inputs and
		// reference lists are null.
		List<ParameterValue> inputs = null;
		boolean isBlocking = true;
		boolean includeMetadata = false;
		String scriptText = null;
		List<DomainMemberReference> userRefs = null;
		List<DomainMemberReference> groupRefs = null;
		
		// Get the XML form the input arguments
		XmlReader reader = args[0].getXmlReader();
		// Get the element named same as the request
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// For all child elements
		for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
			// Children outside the operation's namespace are routed to handleUnexpectedElement.
			if( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				handleUnexpectedElement(reader);
			}
			// ExecuteCoder turns the inputs element into ParameterValue objects, which go to
			// executeSqlScript as they are.
			if( E_INPUTS.equals(reader.getName()) ) {
				inputs = ExecuteCoder.readExecuteParameterValueList(reader);
			}
			else if( E_INCLUDE_METADATA.equals(reader.getName()) ) {
				// If the reader gives null for the element text, the current value is kept, so
				// includeMetadata stays false instead of being converted.
				String tempValue = reader.getAllCharacters();
				includeMetadata = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : includeMetadata);
			}
			else if( E_IS_BLOCKING.equals(reader.getName()) ) {
				// The same null guard applies here: a null text leaves isBlocking at its default
				// of true.
				String tempValue = reader.getAllCharacters();
				isBlocking = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : isBlocking);
			}
			else if( E_SCRIPT_TEXT.equals(reader.getName()) ) {
				// The script text is kept as read; the only check on it is the null test after the
				// loop.
				scriptText = reader.getAllCharacters();
			}
			else if( E_USERS.equals(reader.getName()) ) {
				// User and group references share one reader routine and each replaces any earlier
				// list.
				userRefs = UserCoder.readDomainMemberReferenceList(reader);
			}
			else if( E_GROUPS.equals(reader.getName()) ) {
				groupRefs = UserCoder.readDomainMemberReferenceList(reader);
			}
			else {
				// Any other local name counts as unexpected.
				handleUnexpectedElement(reader);
			}
		}
		// The reader is closed once every child element has been visited, before validation and
		// execution.
		reader.close();

		// Test any mandatory elements
		testNullObject(scriptText, E_SCRIPT_TEXT, NAMESPACE);

		// Call the executeSqlScript worker method 
		RequestResult result = ExecuteApi.executeSqlScript(request, tcontext, scriptText, inputs, isBlocking, includeMetadata, userRefs, groupRefs);

		// Setup the output arguments
		writeResponseNoThread(outValues, result);
		// Zero is returned after the output arguments are set.
		return 0;
	}

	/**
	 * Writes the procedural result produced by invokeInternal inside the script response element.
	 */
	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// ensure the namespace is written
		writeNamespace(writer, NAMESPACE);
		// Namespaces are declared before the response element is started.
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

		// Setup the output arguments
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// Write the parameter values
		ExecuteCoder.writeProceduralResponse(writer, (RequestResult)result, true);
		// Closes the response element with the same name and namespace it was opened with.
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
