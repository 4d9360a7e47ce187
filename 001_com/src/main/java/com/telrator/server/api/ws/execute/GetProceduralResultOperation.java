/*
 * Fetches a procedural result by its resultId. It parses the id together with blocking and
 * metadata flags, rejects a request without resultId, and calls ExecuteApi.getProceduralResult
 * with only the transaction context, not the Request. The RequestResult goes through
 * writeResponseNoThread. writeResponse writes it with ExecuteCoder.writeProceduralResponse using
 * the flag false, where the script operation passes true.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.execute.RequestResult;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetProceduralResultOperation extends ApiOperation {

	private static final String REQUEST_NAME = "getProceduralResult";
	private static final String RESPONSE_NAME = "getProceduralResultResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute";

	/**
	 * The three child element names this request accepts.
	 */
	private static final String E_INCLUDE_METADATA = "includeMetadata";
	private static final String E_IS_BLOCKING = "isBlocking";
	private static final String E_RESULT_ID = "resultId";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Binds this operation's request and response names to their ExecuteSchema definitions.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.GET_PROCEDURAL_RESULT_REQUEST, ExecuteSchema.GET_PROCEDURAL_RESULT_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
		// When the flags are omitted, blocking is on and metadata is off; the id has no default
		// and must be supplied.
		boolean isBlocking = true;
		boolean includeMetadata = false;
		String resultId = null;

		// Get the XML form the input arguments
		XmlReader reader = args[0].getXmlReader();
		// Get the element named same as the request
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// For all child elements
		for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
			// Children from a foreign namespace are handed to handleUnexpectedElement.
			if( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				handleUnexpectedElement(reader);
			}
			if( E_INCLUDE_METADATA.equals(reader.getName()) ) {
				// A null text keeps the existing includeMetadata value rather than passing null to
				// the converter.
				String tempValue = reader.getAllCharacters();
				includeMetadata = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : includeMetadata);
			}
			else if( E_IS_BLOCKING.equals(reader.getName()) ) {
				// A null text leaves isBlocking at true.
				String tempValue = reader.getAllCharacters();
				isBlocking = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : isBlocking);
			}
			else if( E_RESULT_ID.equals(reader.getName()) ) {
				// The id is passed to the worker exactly as read.
				resultId = reader.getAllCharacters();
			}
			else {
				// Other local names are treated as unexpected.
				handleUnexpectedElement(reader);
			}
		}
		// The reader is closed before the mandatory id check and the lookup.
		reader.close();

		// Test any mandatory elements
		testNullObject(resultId, E_RESULT_ID, NAMESPACE);

		// Call the getProceduralResult worker method 
		RequestResult result = ExecuteApi.getProceduralResult(tcontext, resultId, isBlocking, includeMetadata);

		// Setup the output arguments
		writeResponseNoThread(outValues, result);
		// Zero is returned once the output arguments hold the result.
		return 0;
	}

	/**
	 * Writes the looked-up result inside the response element.
	 */
	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// ensure the namespace is written
		writeNamespace(writer, NAMESPACE);
		// Namespaces are declared before any element is written.
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

		// Setup the output arguments
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// Write the parameter values
		ExecuteCoder.writeProceduralResponse(writer, (RequestResult)result, false);
		// The closing tag matches the response name and namespace used at the start.
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
