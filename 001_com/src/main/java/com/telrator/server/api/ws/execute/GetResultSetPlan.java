/*
 * Returns the execution-plan graph for an existing result identified by resultId. It parses an
 * optional root node title and the required id, calls ExecuteApi.getResultSetPlan with the
 * transaction context, and passes the GraphNode to writeResponseNoThread. writeResponse writes the
 * graph through ExecuteCoder.writeSqlPlan, the same writer the resource and SQL plan operations
 * use.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.graphnode.GraphNode;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetResultSetPlan extends ApiOperation {

	private static final String REQUEST_NAME = "getResultSetPlan";
	private static final String RESPONSE_NAME = "getResultSetPlanResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute";

	/**
	 * Only two child elements are accepted: the root node title and the result id.
	 */
	private static final String E_TITILE = "rootNodeTitle";
	private static final String E_RESULT_ID = "resultId";

	@Override
	protected int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
		// The title default is used unless a rootNodeTitle element supplies one.
		String title = "Execution Plan";
		String resultId = null;

		// Get the XML form the input arguments
		XmlReader reader = args[0].getXmlReader();
		// Get the element named same as the request
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// For all child elements
		for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
			// Children in another namespace go to handleUnexpectedElement.
			if( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				handleUnexpectedElement(reader);
			}
			if( E_TITILE.equals(reader.getName()) ) {
				title = reader.getAllCharacters();
			}
			else if( E_RESULT_ID.equals(reader.getName()) ) {
				// The id is kept as read and passed unchanged to getResultSetPlan.
				resultId = reader.getAllCharacters();
			}
			else {
				// Any other local name is unexpected.
				handleUnexpectedElement(reader);
			}
		}
		// The reader is closed before the id check and the plan lookup.
		reader.close();

		// The id is mandatory; the check runs before the worker is called.
		testNullObject(resultId, E_RESULT_ID, NAMESPACE);
		
		// Call the getResultSetPlan worker method 
		GraphNode node = ExecuteApi.getResultSetPlan(tcontext, title, resultId);

		// Setup the output arguments
		writeResponseNoThread(outValues, node);
		// Zero is returned once the plan graph is in the output arguments.
		return 0;
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Registers the result set plan request and response names with their schema definitions.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.GET_RESULT_SET_REQUEST, ExecuteSchema.GET_RESULT_SET_RESPONSE, 3);
	}

	/**
	 * Writes the plan graph inside the response element.
	 */
	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// ensure the namespace is written
		writeNamespace(writer, NAMESPACE);
		// Namespaces are declared before the response element is written.
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

		// Setup the output arguments
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// Write the parameter values
		ExecuteCoder.writeSqlPlan(writer, (GraphNode)result);
		// Closes the response element with its start name and namespace.
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
