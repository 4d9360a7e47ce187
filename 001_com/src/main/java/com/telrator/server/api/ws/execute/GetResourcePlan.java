/*
 * Builds an execution-plan graph for a resource named by a path and a metadata type. It parses an
 * optional root node title, which defaults to "Execution Plan", plus the path, the type and
 * optional parameter values. Path and type are required. ConvertApi turns the path string into a
 * Path and the type string into a short metadata type, and these feed ExecuteApi.getResourcePlan.
 * Any exception from that call is rethrown as an XmlException. The resulting GraphNode is written
 * by ExecuteCoder.writeSqlPlan inside the response element.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.repository.Path;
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

public class GetResourcePlan extends ApiOperation {

	private static final String REQUEST_NAME = "getResourcePlan";
	private static final String RESPONSE_NAME = "getResourcePlanResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute";

	/**
	 * Child element names: the plan's root node title, the resource path, its type and its
	 * parameter list.
	 */
	private static final String E_TITILE = "rootNodeTitle";
	private static final String E_PATH = "path";
	private static final String E_TYPE = "type";
	private static final String E_PARAMETER = "parameters";

	@Override
	protected int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
		// The default title is replaced only when a rootNodeTitle element is present.
		String title = "Execution Plan";
		String pathString = null;
		String typeString = null;
		List<ParameterValue> paramters = null;

		// Get the XML form the input arguments
		XmlReader reader = args[0].getXmlReader();
		// Get the element named same as the request
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// For all child elements
		for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
			// Foreign-namespace children go to handleUnexpectedElement.
			if( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				handleUnexpectedElement(reader);
			}
			if( E_TITILE.equals(reader.getName()) ) {
				title = reader.getAllCharacters();
			}
			else if( E_PATH.equals(reader.getName()) ) {
				pathString = reader.getAllCharacters();
			}
			else if( E_PARAMETER.equals(reader.getName()) ) {
				// Parameter values are parsed by ExecuteCoder into a list and passed to the
				// worker, or stay null when absent.
				paramters = ExecuteCoder.readExecuteParameterValueList(reader);
			}
			else if( E_TYPE.equals(reader.getName()) ) {
				typeString = reader.getAllCharacters();
			}
			else {
				// Local names outside the four above are unexpected.
				handleUnexpectedElement(reader);
			}
		}
		// The reader is closed before validation, conversion and planning.
		reader.close();

		// Path and type are checked before conversion, so the ConvertApi calls below receive
		// strings that were supplied.
		testNullObject(pathString, E_PATH, NAMESPACE);
		testNullObject(typeString, E_TYPE, NAMESPACE);
		// The path text becomes a repository Path and the type text a short metadata type code, as
		// getResourcePlan requires.
		final Path path = ConvertApi.convertPathString(pathString);
		final short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		
		// Call the getResourcePlan worker method 
		GraphNode node = null;
		// Any Exception from the worker, checked or unchecked, is rethrown as an XmlException
		// built from it, so callers see only the declared exception type.
		try {
			node = ExecuteApi.getResourcePlan(request, tcontext, title, path, type, paramters);
		}
		catch ( Exception ex) {
			throw new XmlException(ex);
		}

		// Setup the output arguments
		writeResponseNoThread(outValues, node);
		// Zero is returned after the plan graph is stored in the output arguments.
		return 0;
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Registers the resource plan request and response names with their schema definitions.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.GET_RESOURCE_REQUEST, ExecuteSchema.GET_RESOURCE_RESPONSE, 3);
	}

	/**
	 * Writes the plan graph produced by invokeInternal.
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
		ExecuteCoder.writeSqlPlan(writer, (GraphNode)result);
		// Closes the response element opened above.
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
