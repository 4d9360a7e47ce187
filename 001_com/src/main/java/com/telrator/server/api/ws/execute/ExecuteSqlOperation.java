/*
 * Handles the executeSql request: it reads an XML request document whose child elements give the
 * SQL text, an optional data service name, row paging, blocking and metadata flags, and user and
 * group references, then runs the SQL through ExecuteApi.executeSql. invokeInternal parses the
 * arguments, insists on sqlText, calls the worker and passes the TabularResult to
 * writeResponseNoThread. writeResponse treats its result object as a TabularResult. It declares
 * namespaces, wraps the body in the response element and leaves the body itself to
 * ExecuteCoder.writeTabularResponse. The two methods share only the static element and namespace
 * names.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DomainMemberReference;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.execute.TabularResult;
import com.telrator.server.api.ws.user.UserCoder;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class ExecuteSqlOperation extends ApiOperation {

	/**
	 * The request name is checked against the document element, and the response name wraps the
	 * output; both live in the same namespace.
	 */
	private static final String REQUEST_NAME = "executeSql";
	private static final String RESPONSE_NAME = "executeSqlResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/execute";

	/**
	 * Local names of the request's child elements, compared one by one against each child the
	 * reader visits.
	 */
	private static final String E_CONSUME_REMAINING_ROWS = "consumeRemainingRows";
	private static final String E_DATA_SERVICE_NAME = "dataServiceName";
	private static final String E_INCLUDE_METADATA = "includeMetadata";
	private static final String E_IS_BLOCKING = "isBlocking";
	private static final String E_MAX_ROWS = "maxRows";
	private static final String E_SKIP_ROWS = "skipRows";
	private static final String E_SQL_TEXT = "sqlText";
	private static final String E_USERS = "users";
	private static final String E_GROUPS = "groups";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Ties the request and response names to their schema definitions from ExecuteSchema.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.EXECUTE_SQL_REQUEST, ExecuteSchema.EXECUTE_SQL_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) throws XmlException {
		// These defaults apply when an element is absent: blocking is on, the other flags are off,
		// and null paging values and reference lists are passed on to executeSql unchanged.
		String dataServiceName = null;
		boolean consumeRemainingRows = false;
		boolean includeMetadata = false;
		boolean isBlocking = true;
		Integer maxRows = null;
		Integer skipRows = null;
		String sqlText = null;
		List<DomainMemberReference> userRefs = null;
		List<DomainMemberReference> groupRefs = null;
		
		// Get the XML form the input arguments
		XmlReader reader = args[0].getXmlReader();
		// The finally block closes the reader whether parsing completes or an element handler
		// throws.
		try {
		// Get the element named same as the request
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// For all child elements
		for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
			// A child outside the operation's namespace is handed to handleUnexpectedElement.
			if( !NAMESPACE.equals(reader.getNamespaceURI()) ) {
				handleUnexpectedElement(reader);
			}
			// Each branch overwrites its variable, so if an element appears twice, its last
			// occurrence wins.
			if( E_CONSUME_REMAINING_ROWS.equals(reader.getName()) ) {
				consumeRemainingRows = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			else if( E_DATA_SERVICE_NAME.equals(reader.getName()) ) {
				dataServiceName = reader.getAllCharacters();
			}
			else if( E_INCLUDE_METADATA.equals(reader.getName()) ) {
				includeMetadata = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			else if( E_IS_BLOCKING.equals(reader.getName()) ) {
				isBlocking = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
			}
			else if( E_MAX_ROWS.equals(reader.getName()) ) {
				// Row limits stay null unless the element is present, which leaves the worker free
				// to apply its own behaviour for unset paging.
				maxRows = ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters());
			}
			else if( E_SKIP_ROWS.equals(reader.getName()) ) {
				skipRows = ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters());
			}
			else if( E_SQL_TEXT.equals(reader.getName()) ) {
				sqlText = reader.getAllCharacters();
			}
			else if( E_USERS.equals(reader.getName()) ) {
				// Users and groups are both read as lists of domain member references by the same
				// UserCoder routine, from the element's children.
				userRefs = UserCoder.readDomainMemberReferenceList(reader);
			}
			else if( E_GROUPS.equals(reader.getName()) ) {
				groupRefs = UserCoder.readDomainMemberReferenceList(reader);
			}
			else {
				// Any local name not listed above is treated as unexpected.
				handleUnexpectedElement(reader);
			}
		}
		} finally {
		reader.close();
		}

		// Test any mandatory elements
		testNullObject(sqlText, E_SQL_TEXT, NAMESPACE);

		// Call the executeSql worker method 
		TabularResult result = ExecuteApi.executeSql(request, tcontext, dataServiceName, sqlText, skipRows, maxRows, consumeRemainingRows, isBlocking, includeMetadata, userRefs, groupRefs);

		// Setup the output arguments
		writeResponseNoThread(outValues, result);
		// Zero is returned once the output arguments have been filled.
		return 0;
	}

	/**
	 * Serialises the TabularResult that invokeInternal produced into the response element.
	 */
	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// ensure the namespace is written
		writeNamespace(writer, NAMESPACE);
		// Namespaces are declared before the response element is started, so they are in place for
		// everything written after.
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

		// Setup the output arguments
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// Write the parameter values
		ExecuteCoder.writeTabularResponse(writer, (TabularResult)result, true);
		// The end element must name the same element and namespace as the start element.
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}


}
