/*
 * Handles the moveResources request, which moves a batch of resources into one target container.
 * Each child of an entries element is parsed into a PathTypePair holding a converted path and
 * metadata type. The overwrite flag and targetContainerPath are read as strings. Once the document
 * is read, those two are required, converted, and passed with the list to
 * ResourceApi.moveResources in one call. An empty response element is then written.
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

import java.util.ArrayList;
import java.util.List;

public class MoveResourcesOperation extends ApiOperation {
	
	private static final String REQUEST_NAME = "moveResources";
	private static final String RESPONSE_NAME = "moveResourcesResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
	
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.MOVE_RESOURCES_REQUEST,
		 		ResourceSchema.MOVE_RESOURCES_RESPONSE, 3);
	}
	
	@Override
	public int invokeInternal(Request request, TransactionContext tcontext,
			Value[] args, Value[] outValues) throws XmlException {

		// Entries keep document order. Every entries element appends to this same list, and an
		// entries element with no children adds nothing.
		List<PathTypePair> entries = new ArrayList<PathTypePair>();
		
		String overwrite = null;
		String targetContainerPathString = null;
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		for (boolean go = reader.firstChildElement(); go; go = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
                handleUnexpectedElement(reader);
			
			if ("overwrite".equals(reader.getName()))
				overwrite = reader.getAllCharacters();

			else if ("targetContainerPath".equals(reader.getName()))
				targetContainerPathString = reader.getAllCharacters();

			else if ("entries".equals(reader.getName())) {
				for (boolean go2 = reader.firstChildElement(); go2; go2 = reader.nextSiblingElement()) {
					// Each child of entries adds its pair before the pair's fields are read, so
					// the list order follows the document.
					PathTypePair pathType = new PathTypePair();
					entries.add(pathType);

					for (boolean go3 = reader.firstChildElement(); go3; go3 = reader.nextSiblingElement()) {
						if ("path".equals(reader.getName())) {
							// A null path marks the field as not yet set. A second path inside the
							// same entry goes to handleUnexpectedElement before it is read.
							if (pathType.path != null) handleUnexpectedElement(reader);
							String pathString = reader.getAllCharacters();
							testNullObject(pathString, "path", NAMESPACE);
							pathType.path = ConvertApi.convertPathString(pathString);

						} else if ("type".equals(reader.getName())) {
							// A type of 0 is the not-yet-set marker, so a repeated type is
							// detected the same way as a repeated path.
							if (pathType.type != 0) handleUnexpectedElement(reader);
							String typeString = reader.getAllCharacters();
							testNullObject(typeString, "type", NAMESPACE);
							pathType.type = ConvertApi.convertTypeStringToMetadataType(typeString);

						} else
							handleUnexpectedElement(reader);
					}
					
					// After all of an entry's children are read, a pair that still lacks its path,
					// or still has type 0, is passed to handleUnexpectedElement.
					if (pathType.path == null || pathType.type == 0)
						handleUnexpectedElement(reader);
				}	
				
			} else
				handleUnexpectedElement(reader);
		}
		reader.close();

		// Only the overwrite flag and the target container path are checked here. The entries list
		// goes on to moveResources as it is.
		testNullObject(overwrite, "overwrite", NAMESPACE);
		testNullObject(targetContainerPathString, "targetPath", NAMESPACE);

		boolean overwriteFlag = ConvertApi.convertBooleanStringToBoolean(overwrite);
		Path targetContainerPath = ConvertApi.convertPathString(targetContainerPathString);
		// The whole batch is handed over in one call within the transaction context, together with
		// the single target path and overwrite flag.
		ResourceApi.moveResources(tcontext, entries, targetContainerPath, overwriteFlag);

		writeResponseNoThread(outValues, null); // void so write empty response
		return 0;
	}
	
	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		// Writes separate start and end tags, where the other operations write a single empty
		// element.
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
