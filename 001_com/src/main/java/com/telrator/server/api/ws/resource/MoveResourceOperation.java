/*
 * Handles the moveResource web-service request, which moves one resource into a target container
 * under a new name. The request's child elements in the resource namespace are read into strings,
 * and all five must be present. They are converted to typed values through ConvertApi and passed
 * to ResourceApi.moveResource inside the caller's transaction context. The call returns nothing,
 * so writeResponse only emits an empty response element in the same namespace.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class MoveResourceOperation extends ApiOperation {
	
	private static final String REQUEST_NAME = "moveResource";
	private static final String RESPONSE_NAME = "moveResourceResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
	
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Registers the request and response element names with their schemas. The final argument
		// 3 is passed through to createInfo unchanged.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.MOVE_RESOURCE_REQUEST,
		 		ResourceSchema.MOVE_RESOURCE_RESPONSE, 3);
	}
	
	@Override
	public int invokeInternal(Request request, TransactionContext tcontext,
			Value[] args, Value[] outValues) throws XmlException {
		String pathString = null;
		String typeString = null;
		String newNameString = null;
		String newPathString = null;
		String overwriteString = null;
		// args[0] holds the request document. testDocumentElement checks its root name and
		// namespace before any child is read.
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// The loop ends when firstChildElement or nextSiblingElement returns false. Children
		// outside the namespace, or with a name not listed here, go to handleUnexpectedElement.
		for (boolean go = reader.firstChildElement(); go; go = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI())) {
				if ("path".equals(reader.getName()))
					pathString = reader.getAllCharacters();
				else if ("type".equals(reader.getName()))
					typeString = reader.getAllCharacters();
				else if ("targetContainerPath".equals(reader.getName()))
					newPathString = reader.getAllCharacters();
				else if ("newName".equals(reader.getName()))
					newNameString = reader.getAllCharacters();
				else if ("overwrite".equals(reader.getName()))
					overwriteString = reader.getAllCharacters();
				else
					handleUnexpectedElement(reader);
            } else
                handleUnexpectedElement(reader);
		}
		reader.close();

		// All five values are required, and each is checked before any conversion runs.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);
		testNullObject(newPathString, "newPath", NAMESPACE);
		testNullObject(newNameString, "newName", NAMESPACE);
		testNullObject(overwriteString, "overwrite", NAMESPACE);

		// If any conversion throws, moveResource is never reached and nothing is moved.
		boolean overwrite = ConvertApi.convertBooleanStringToBoolean(overwriteString);
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		Path path = ConvertApi.convertPathString(pathString);
		Path newPath = ConvertApi.convertPathString(newPathString);
		ResourceApi.moveResource(tcontext, path, type, newPath, newNameString, overwrite);
		// No result object is produced. The null matches writeResponse, which ignores its result
		// argument.
		writeResponseNoThread(outValues, null); // void so write empty response
		return 0;
	}
	
	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		// The namespace is declared first so the empty element is written within it.
		writeNamespace(writer, NAMESPACE);
		writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
	}
}
