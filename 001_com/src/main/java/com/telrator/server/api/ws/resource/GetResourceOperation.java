/*
 * Serves the getResource request. It reads a path, a detail level and an optional type from the
 * request XML. With a positive type it fetches the single matching resource; otherwise it fetches
 * every resource at the path. Either way the result is a list. The detail level and the list
 * travel as a two-element array into writeResponse, which unpacks them and hands them to
 * ResourceCoder.writeResources.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class GetResourceOperation extends ApiOperation{

	private static final String REQUEST_NAME = "getResource";
	private static final String RESPONSE_NAME = "getResourceResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.GET_RESOURCE_REQUEST, 
				ResourceSchema.GET_RESOURCE_RESPONSE, 3);
	}


	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
		String pathString = null;
		String typeString = null;
		String detailString = null;
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		boolean more = reader.firstChildElement();
		// Reads each direct child of the request root in turn; a repeated element overwrites the
		// earlier value, and foreign or unknown elements go to handleUnexpectedElement.
		while(more){
			if(NAMESPACE.equals(reader.getNamespaceURI())){
				if("path".equals(reader.getName())){
					pathString = reader.getAllCharacters();
				} else if("type".equals(reader.getName())){
					typeString = reader.getAllCharacters();
				} else if("detail".equals(reader.getName())){
					detailString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
			more = reader.nextSiblingElement();
		}
		reader.close();

		// Only path and detail are required here; type may be left out.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(detailString, "detail", NAMESPACE);
		Path path = ConvertApi.convertPathString(pathString);
		// A missing type becomes -1, which steers the lookup below to the all-resources-by-path
		// branch.
		short type = (typeString!=null)?ConvertApi.convertTypeStringToMetadataType(typeString):-1;
		// Boxed so the detail level can travel inside the Object[] response array.
		Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
		
		List resources = null;
		// Only a positive type code selects a single resource, so -1 and any other value of zero
		// or less search by path instead. The single resource is wrapped in a one-element list so
		// writeResponse handles both branches the same way.
		if (type > 0){
			//get the resource we want
			Resource resource = (Resource)ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 0, true);
			resources = new ArrayList(); resources.add(resource);
		}else{
			resources = ResourceApi.getAllResourcesByPath(tcontext.getRepositoryConnection(), path, 0, true);
		}
		
		//write response and return
		writeResponseNoThread(outValues, new Object[] {detail, resources});
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		Object[] response = (Object[])obj;
		// Three namespaces are declared before the root element opens: the XML Schema instance
		// namespace, this service's namespace and the common util namespace.
		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE); //== enter root element ==
		//write the response
		Integer detail = (Integer)response[0];
		List resources = (List)response[1];
		ResourceCoder.writeResources(writer, detail.intValue(), resources);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);  //== exit root element ==
	}
}
