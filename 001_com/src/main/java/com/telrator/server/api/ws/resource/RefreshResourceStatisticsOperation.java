/*
 * Handles the refreshResourceStatistics request. It reads a path, a type and an optional
 * isBlocking flag from the request document. It converts them with ConvertApi and passes them to
 * StatisticsApi.refreshResourceStatistics within the transaction context. Path and type are
 * required. When isBlocking is absent, the refresh is requested as non-blocking. The reply is an
 * empty response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RefreshResourceStatisticsOperation extends ApiOperation {
	
	private static final String REQUEST_NAME = "refreshResourceStatistics";
	private static final String RESPONSE_NAME = "refreshResourceStatisticsResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
	
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.REFRESH_RESOURCE_STATISTICS_REQUEST,
		 		ResourceSchema.REFRESH_RESOURCE_STATISTICS_RESPONSE, 3);
	}
	
	@Override
	public int invokeInternal(Request request, TransactionContext tcontext,
			Value[] args, Value[] outValues) throws XmlException {
		String pathString = null;
		String typeString = null;
		// isBlocking is the only optional field, and it stays null when its element is absent.
		String isBlocking = null;
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Elements may come in any order, and a repeated element replaces the earlier value.
		// Unknown or foreign-namespace children go to handleUnexpectedElement.
		for (boolean go = reader.firstChildElement(); go; go = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI())) {
				if ("path".equals(reader.getName()))
					pathString = reader.getAllCharacters();
				else if ("type".equals(reader.getName()))
					typeString = reader.getAllCharacters();
				else if ("isBlocking".equals(reader.getName()))
					isBlocking = reader.getAllCharacters();
				else
					handleUnexpectedElement(reader);
            } else
                handleUnexpectedElement(reader);
		}
		reader.close();

		// Only path and type are required. isBlocking is deliberately left out of these checks.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);

		Path path = ConvertApi.convertPathString(pathString);
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		// Defaults to false, and only a supplied string is converted. For example, a request with
		// no isBlocking element passes false to refreshResourceStatistics.
		boolean isBlock = false;
		if (isBlocking != null)
			isBlock = ConvertApi.convertBooleanStringToBoolean(isBlocking); 
		// If any earlier conversion throws, the statistics refresh is never requested.
		StatisticsApi.refreshResourceStatistics(tcontext, path, type, isBlock);
		writeResponseNoThread(outValues, null); // void so write empty response
		return 0;
	}
	
	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
	}
}
