/*
 * Handles getSOAProjects: it reads nothing from the request, fetches the project list from
 * ResourceApi and writes it inside the response element through ResourceCoder. writeResponse
 * expects the List that invokeInternal hands to writeResponseNoThread.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetSOAProjectsOperation extends ApiOperation {

	private static final String REQUEST_NAME = "getSOAProjects";
	private static final String RESPONSE_NAME = "getSOAProjectsResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetSOAProjectsOperation() {
		super();
	}

	@Override
	protected int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {

		// The request arguments are never read, so any request body is ignored.
		List projects = ResourceApi.getSOAProjects();

		writeResponseNoThread(outValues, projects);

		return 0;
	}


	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME,
				RESPONSE_NAME,
				ResourceSchema.GET_SOA_PROJECTS_REQUEST,
				ResourceSchema.GET_SOA_PROJECTS_RESPONSE,
				3);
	}


	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		ResourceCoder.writeProjects(writer, (List)result);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);

		return;
	}


}
