/*
 * Reports the outcome of a data source reintrospection identified by a numeric task id.
 * invokeInternal reads reintrospectId and isBlocking from the request in args[0], parses the id as
 * a long, and asks DataSourceApi for the result, passing the isBlocking flag along. The status and
 * change entries go to writeResponse as a two-element array. writeResponse always writes the
 * status and adds the change report only when the status is not INCOMPLETE.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.OperationStatus;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Collection;

public class GetDataSourceReintrospectResultOperation extends ApiOperation {
	private static final String REQUEST_NAME = "getDataSourceReintrospectResult";
	private static final String RESPONSE_NAME = "getDataSourceReintrospectResultResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetDataSourceReintrospectResultOperation() {
	}

	private static final String E_IS_BLOCKING = "isBlocking";
	private static final String E_REINTROSPECT_ID = "reintrospectId";
	private static final String E_STATUS = "status";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return
			createInfo(
					REQUEST_NAME,
					RESPONSE_NAME,
					ResourceSchema.GET_DATA_SOURCE_REINTROSPECT_RESULT_REQUEST,
					ResourceSchema.GET_DATA_SOURCE_REINTROSPECT_RESULT_RESPONSE,
					3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

		String taskIdString = null;
		String isBlockingString = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// The inner else handles unknown names in this namespace and the outer else handles
		// elements from any other namespace.
		for (boolean cont = reader.firstChildElement(); cont;
				cont = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			if (E_REINTROSPECT_ID.equals(reader.getName()))
				taskIdString = reader.getAllCharacters();
			else if (E_IS_BLOCKING.equals(reader.getName()))
				isBlockingString = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
			else
				handleUnexpectedElement(reader);
		}
		reader.close();

		testNullObject(taskIdString, E_REINTROSPECT_ID, NAMESPACE);
		testNullObject(isBlockingString, E_IS_BLOCKING, NAMESPACE);

		boolean isBlocking = ConvertApi.convertBooleanStringToBoolean(isBlockingString);
		long taskId = 0;
		// Text that Long.parseLong rejects, such as "12a" or a number beyond the long range, is
		// rethrown as an ApiException carrying the original string instead of a
		// NumberFormatException.
		try { taskId = Long.parseLong(taskIdString); }
		catch (NumberFormatException nfex) {
			throw new ApiException("IllegalArgument", 9901071,
					new Object[] {taskIdString});
		}

		IntrospectResourcesResult result = DataSourceApi.getOldDataSourceReintrospectStatus(tcontext, taskId, isBlocking);
		OperationStatus status;
		Collection<IntrospectionChangeEntry> changeEntries;
		// A null result is answered as INCOMPLETE with no change entries, so the caller gets a
		// status rather than an error.
		if (result == null) {
			status = OperationStatus.INCOMPLETE;
			changeEntries = null;
		}
		else {
			// Both the status and the change entries come from the same status object of the
			// result.
			status = result.getStatus().getStatus();
			changeEntries = result.getStatus().getChangeEntries();
		}

		writeResponseNoThread(outValues, new Object[] {status, changeEntries});

		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		Object[] params = (Object[])obj;
		OperationStatus status = (OperationStatus)params[0];
		Collection<IntrospectionChangeEntry> changeEntries = (Collection<IntrospectionChangeEntry>)params[1];

		writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		writer.writeElement(E_STATUS, NAMESPACE, status.toString());
		// The change entries are read only when the status is not INCOMPLETE, which keeps the null
		// collection from a missing result away from writeReintrospectReport; an INCOMPLETE status
		// from a real result also leaves the report out.
		if (OperationStatus.INCOMPLETE != status)
			ResourceCoder.writeReintrospectReport(writer, changeEntries);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
