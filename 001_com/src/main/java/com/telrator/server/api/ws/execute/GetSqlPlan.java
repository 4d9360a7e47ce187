/*
 * Produces an execution-plan graph for a piece of SQL text. It parses an optional root node title,
 * which defaults to "Execution Plan", the required SQL text and optional parameter values, then
 * calls ExecuteApi.getSqlPlan with the request and the transaction context. The resulting
 * GraphNode goes to writeResponseNoThread. writeResponse writes it through
 * ExecuteCoder.writeSqlPlan inside the response element.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.graphnode.GraphNode;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.execute.ParameterValue;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetSqlPlan extends ApiOperation {

	private static final String REQUEST_NAME = "getSqlPlan";
	private static final String RESPONSE_NAME = "getSqlPlanResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute";

	/**
	 * Child element names compared against each child of the request document.
	 */
	private static final String E_TITILE = "rootNodeTitle";
	private static final String E_SQL_TEXT = "sqlText";
	private static final String E_PARAMETERS = "parameters";
	private static final String E_DATA_SERVICE_NAME = "dataServiceName";

	@Override
	protected int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
		// The default title applies unless rootNodeTitle is given, and the parameters stay null
		// when omitted.
		String title = "Execution Plan";
		String sqlText = null;
		List<ParameterValue> paramters = null;

		// Get the XML form the input arguments
		XmlReader reader = args[0].getXmlReader();
		// Get the element named same as the request
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// For all child elements
		for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
			// Foreign-namespace children are handed to handleUnexpectedElement.
			if( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				handleUnexpectedElement(reader);
			}
			if( E_TITILE.equals(reader.getName()) ) {
				title = reader.getAllCharacters();
			}
			else if( E_SQL_TEXT.equals(reader.getName()) ) {
				// The SQL text is the one mandatory element and is checked after the loop.
				sqlText = reader.getAllCharacters();
			}
			else if( E_PARAMETERS.equals(reader.getName()) ) {
				// ExecuteCoder parses the parameter values that go to the planner with the SQL.
				paramters = ExecuteCoder.readExecuteParameterValueList(reader);
			}
			else {
				// Names that match none of the branches above are unexpected.
				handleUnexpectedElement(reader);
			}
		}
		// The reader is closed before validation and planning.
		reader.close();

		// Planning is not attempted without SQL text.
		testNullObject(sqlText, E_SQL_TEXT, NAMESPACE);
		
		// Call the getSqlPlan worker method 
		GraphNode node = ExecuteApi.getSqlPlan(request, tcontext, title, sqlText, paramters);

		// Setup the output arguments
		writeResponseNoThread(outValues, node);
		// Zero is returned after the plan graph is stored for output.
		return 0;
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Registers the SQL plan request and response names with their schema definitions.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.GET_SQL_PLAN_REQUEST, ExecuteSchema.GET_SQL_PLAN_RESPONSE, 3);
	}

	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// ensure the namespace is written
		writeNamespace(writer, NAMESPACE);
		// Namespaces are declared before any element is started.
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

		// Setup the output arguments
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// Write the parameter values
		ExecuteCoder.writeSqlPlan(writer, (GraphNode)result);
		// Closes the response element that wraps the plan.
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
