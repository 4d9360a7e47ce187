/*
 * Serves the getIntrospectableResourceFieldsResult request. invokeInternal reads a required task
 * id and an optional page from the request and asks DataSourceApi for the result of that task. It
 * passes the result to writeResponseNoThread in a one-element array. writeResponse unwraps the
 * result and has ResourceCoder encode it inside the response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceFieldsResult;
import com.telrator.common.Page;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetIntrospectableResourceFieldsResultOperation extends ApiOperation {

	/** The Constant REQUEST_NAME. */
	private static final String REQUEST_NAME = "getIntrospectableResourceFieldsResult";

	/** The Constant RESPONSE_NAME. */
	private static final String RESPONSE_NAME = "getIntrospectableResourceFieldsResultResponse";

	/** The Constant NAMESPACE. */
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	/** The Constant COMMON_NAMESPACE. */
	private static final String COMMON_NAMESPACE = "http://www.telrator.com/services/system/util/common";

	private static final String E_PAGE = "page";
	private static final String E_TASK_ID = "taskId";

	/**
	 * Instantiates a new GetIntrospectableResourceFieldsResultOperation.
	 */
	public GetIntrospectableResourceFieldsResultOperation() {
	}

	/**
	 * Gets the built in procedure info.
	 * 
	 * @return the built in procedure info
	 */
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, null, null, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args,
	      Value[] outValues) throws XmlException {
		String taskIdString = null;
		Page page = null;

		XmlReader reader = args[0].getXmlReader();
		
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Children in the operation's own namespace are skipped by continue, without being read or
		// reported. taskId and page are read only from the common namespace, and anything else
		// goes to handleUnexpectedElement.
		for (boolean next = reader.firstChildElement(); next; next = reader
				.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI())) {
				continue;
			} else if (COMMON_NAMESPACE.equals(reader.getNamespaceURI())) {
				if (E_TASK_ID.equals(reader.getName())) {
					taskIdString = reader.getAllCharacters();
				} else if (E_PAGE.equals(reader.getName())) {
					// page stays null when the request has no page element, and that null is
					// passed on to DataSourceApi unchanged.
					page = ResourceCoder.readPage(reader);
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// Only the task id is required. It is parsed as a long, so the text 42 becomes 42L.
		testNullObject(taskIdString, E_TASK_ID, NAMESPACE);
		long taskId = ConvertApi.convertLongStringToLong(taskIdString);
		
		//Call the DataSourceApi's getIntrospectableResourceFieldsResult method.
		GetIntrospectableResourceFieldsResult result = DataSourceApi.getIntrospectableResourceFieldsResult(taskId , page);

		// writeResponse reads the result back from index 0 of this array.
		Object[] params = new Object[] { result };
		writeResponseNoThread(outValues, params);
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object data) throws XmlException {
		Object[] params = (Object[]) data;
		GetIntrospectableResourceFieldsResult result = (GetIntrospectableResourceFieldsResult) params[0];

		// Both namespaces are declared unconditionally, before the response element is started.
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, COMMON_NAMESPACE);

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		ResourceCoder.writeServerTaskResultResponse(writer, result);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
