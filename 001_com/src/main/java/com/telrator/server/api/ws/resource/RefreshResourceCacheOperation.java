/*
 * Handles the refreshResourceCache request. It reads a path and a type from the request document
 * and requires both. It converts them with ConvertApi and calls CacheApi.refreshResourceCache for
 * that resource within the transaction context. The call returns nothing, so the reply is an empty
 * response element in the resource namespace.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RefreshResourceCacheOperation extends ApiOperation {
	
	private static final String REQUEST_NAME = "refreshResourceCache";
	private static final String RESPONSE_NAME = "refreshResourceCacheResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
	
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.REFRESH_RESOURCE_CACHE_REQUEST,
		 		ResourceSchema.REFRESH_RESOURCE_CACHE_RESPONSE, 3);
	}
	
	@Override
	public int invokeInternal(Request request, TransactionContext tcontext,
			Value[] args, Value[] outValues) throws XmlException {
		String pathString = null;
		String typeString = null;
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Elements may come in any order, and a repeated path or type replaces the earlier one.
		// Any other child, or any child outside the namespace, goes to handleUnexpectedElement.
		for (boolean go = reader.firstChildElement(); go; go = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI())) {
				if ("path".equals(reader.getName()))
					pathString = reader.getAllCharacters();
				else if ("type".equals(reader.getName()))
					typeString = reader.getAllCharacters();
				else
					handleUnexpectedElement(reader);
            } else
                handleUnexpectedElement(reader);
		}
		reader.close();

		// Both values are required. They are checked after the reader is closed and before any
		// conversion.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);

        // If either conversion throws, the cache refresh is not attempted.
        Path path = ConvertApi.convertPathString(pathString);
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		CacheApi.refreshResourceCache(tcontext, path, type);
		// The result is null, which writeResponse ignores when writing the empty element.
		writeResponseNoThread(outValues, null); // void so write empty response
		return 0;
	}
	
	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
	}
}
