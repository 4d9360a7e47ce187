/*
 * Serves the getResourceCacheConfig web-service request. invokeInternal reads a path and a type
 * from the request XML and converts them. It then looks up the resource's cache configuration
 * through CacheApi, using the transaction's repository connection, and passes that
 * ResourceCacheConfigInfo to writeResponseNoThread. writeResponse receives the same object as its
 * Object argument and wraps ResourceCoder's encoding of it in the response root element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetResourceCacheConfigOperation extends ApiOperation{

	private static final String REQUEST_NAME = "getResourceCacheConfig";
	private static final String RESPONSE_NAME = "getResourceCacheConfigResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.GET_RESOURCE_CACHE_CONFIG_REQUEST, 
				ResourceSchema.GET_RESOURCE_CACHE_CONFIG_RESPONSE, 3 );
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
		String pathString = null;
		String typeString = null;
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Walks the direct children of the request root in document order, so path and type may
		// come in either order; if one repeats, the later value replaces the earlier one. Any
		// child outside NAMESPACE, or with another name, goes to handleUnexpectedElement.
		boolean more = reader.firstChildElement();
		while(more){
			if(NAMESPACE.equals(reader.getNamespaceURI())){
				if("path".equals(reader.getName())){
					pathString = reader.getAllCharacters();
				} else if("type".equals(reader.getName())){
					typeString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
			more = reader.nextSiblingElement();
		}
		reader.close();

		// Both required values are checked only after the whole request has been read and the
		// reader closed.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);
		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		//convert the path and data type
		Path path = ConvertApi.convertPathString(pathString);
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		//get the cache config info we want
		ResourceCacheConfigInfo cacheInfo = null;
		// The lookup needs both the converted Path and the short metadata type code from the lines
		// above.
		cacheInfo = CacheApi.getResourceCacheConfigInfo(repoConn, path, type);
		
		//write response and return
		writeResponseNoThread(outValues, cacheInfo);
		// The response has already been written into outValues by writeResponseNoThread before
		// this returns.
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		// This cast only holds while invokeInternal keeps passing a ResourceCacheConfigInfo to
		// writeResponseNoThread.
		ResourceCacheConfigInfo cacheInfo = (ResourceCacheConfigInfo)obj;
		// The namespace is declared before the root element opens, and ResourceCoder writes its
		// content between the root's start and end tags.
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE); //== enter root element ==
		//write the response
		ResourceCoder.writeResourceCacheConfig(writer, cacheInfo);
		
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);  //== exit root element ==
	}
}
