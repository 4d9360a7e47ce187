/*
 * Runs a native SQL statement against a data source for a web-service request. invokeInternal
 * reads the request XML from args[0] and stores each recognized child element in a local option.
 * It then requires the data source path and the SQL text, and passes every option to
 * ExecuteApi.executeNativeSql. The TabularResult goes to writeResponseNoThread, and writeResponse
 * wraps it in an executeNativeSqlResponse element. The schema types used by
 * getBuiltInProcedureInfo are static fields filled by ExecuteSchema.createDefinitionSet, so they
 * are null until that method has run.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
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

@SuppressWarnings("ucd")

public class ExecuteNativeSqlOperation
extends ApiOperation {

	private static final String REQUEST_NAME    = "executeNativeSql";
	private static final String RESPONSE_NAME   = "executeNativeSqlResponse";

	private static final String NAMESPACE             = "http://www.telrator.com/services/system/admin/execute";
	private static final String E_CONSUME_REMAINING_ROWS = "consumeRemainingRows";
	private static final String E_DATA_SOURCE_PATH     = "dataSourcePath";
	private static final String E_INCLUDE_METADATA       = "includeMetadata";
	private static final String E_IS_BLOCKING         = "isBlocking";
	private static final String E_MAX_ROWS            = "maxRows";
	private static final String E_SKIP_ROWS           = "skipRows";
	private static final String E_SQL_TEXT            = "sqlText";

	private static final String E_USERS  = "users";
	private static final String E_GROUPS = "groups";


	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// The ExecuteSchema types are read at call time, not at class load, so this gives null
		// types if ExecuteSchema.createDefinitionSet has not yet run.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.EXECUTE_NATIVE_SQL_REQUEST, 
										ExecuteSchema.EXECUTE_NATIVE_SQL_RESPONSE, 3);
	}


	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {

		// Defaults used when an element is absent: the request is blocking, and it neither
		// consumes the remaining rows nor includes metadata.
		boolean consumeRemainingRows = false;
		boolean isBlocking         = true;
		boolean roundTripMetadata  = false;
		
		// skipRows and maxRows stay null when absent, and are passed to executeNativeSql as null
		// rather than as zero.
		Integer skipRows   = null,
				maxRows   = null;

		String dataSourcePathStr  = null,
		   sqlText        = null;
		
		List<DomainMemberReference> userRefs  = null,
		   groupRefs = null;

		// args[0] must hold the request document; the other elements of args are not read here.
		XmlReader reader = args[0].getXmlReader();
		// The try/finally closes the reader even when a check or a conversion inside the loop
		// throws.
		try {
		testDocumentElement(reader, REQUEST_NAME,  NAMESPACE);
		for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);

            if (E_CONSUME_REMAINING_ROWS.equals(reader.getName())) {
                consumeRemainingRows = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
        	} else
        	if (E_DATA_SOURCE_PATH.equals(reader.getName())) {
                dataSourcePathStr  = reader.getAllCharacters();
        	} else
        	if (E_INCLUDE_METADATA.equals(reader.getName())) {
				String tempValue = reader.getAllCharacters();
				// When getAllCharacters returns null, the previous value is kept: an
				// includeMetadata element with no text leaves roundTripMetadata at false.
				roundTripMetadata = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : roundTripMetadata);
        	} else
        	if (E_IS_BLOCKING.equals(reader.getName())) {
				String tempValue = reader.getAllCharacters();
				isBlocking = (tempValue != null ? ConvertApi.convertBooleanStringToBoolean(tempValue) : isBlocking);
            } else
        	if (E_MAX_ROWS.equals(reader.getName())) {
				String tempValue = reader.getAllCharacters();
				// The converted value is wrapped in an Integer. Null text leaves maxRows as it
				// was, which is null unless an earlier maxRows element set it.
				maxRows = (tempValue != null ? Integer.valueOf(ConvertApi.convertIntegerStringToInteger(tempValue)) : maxRows);
			} else
        	if (E_SKIP_ROWS.equals(reader.getName())) {
				String tempValue = reader.getAllCharacters();
				skipRows = (tempValue != null ? Integer.valueOf(ConvertApi.convertIntegerStringToInteger(tempValue)) : skipRows);
			} else
        	if (E_SQL_TEXT.equals(reader.getName())) {
                sqlText = reader.getAllCharacters();
        	} else
        	if (E_USERS.equals(reader.getName())) {
                // The users list is read from the element's own children by UserCoder; without
                // this element userRefs stays null.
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

	    // The required elements are checked only after the reader is closed. The other options are
	    // optional and keep their defaults.
	    testNullObject(dataSourcePathStr, E_DATA_SOURCE_PATH, NAMESPACE);
	    testNullObject(sqlText, E_SQL_TEXT, NAMESPACE);

	    // The path text is parsed into a Path only after the null check, so convertPathString
	    // never receives null.
	    Path dataSourcePath = ConvertApi.convertPathString(dataSourcePathStr);

		// The arguments are positional: skipRows comes before maxRows, and users come before
		// groups, matching executeNativeSql's parameter order.
		TabularResult result = ExecuteApi.executeNativeSql(request, tcontext, dataSourcePath, sqlText, skipRows,
				maxRows, consumeRemainingRows, isBlocking, roundTripMetadata, userRefs, groupRefs);


		//write back the result input.
		writeResponseNoThread(outValues, result);

		// The result has already been written into outValues, so the return value carries no data.
		return 0;        
	}


	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {

		// Namespace declarations are written before the start element.
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");
		
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// The cast requires that the object passed in be the TabularResult produced by
		// invokeInternal; any other type throws ClassCastException.
		ExecuteCoder.writeTabularResponse(writer,(TabularResult) result, true);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
