/*
 * Handles the rebindResources request. It collects a list of resources (entries) and a list of
 * RebindRule objects from the request document. If either list is empty, the request is rejected.
 * Otherwise both lists go to ResourceApi.rebindResources over the transaction's writable
 * repository connection. Each rule names an old path and type and the new path and type to use.
 * Any exception from the rebind call is wrapped in an XmlException, and a successful call ends
 * with an empty response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class RebindResourcesOperation extends ApiOperation {

	private static final String REQUEST_NAME = "rebindResources";
	private static final String RESPONSE_NAME = "rebindResourcesResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.REBIND_RESOURCES_REQUEST, 
				ResourceSchema.REBIND_RESOURCES_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext,
			Value[] args, Value[] outValues) throws XmlException {

		// Both lists fill in document order. Repeated rebindRules or entries wrapper elements all
		// append to the same lists.
		List<PathTypePair> entries = new ArrayList<PathTypePair>();
		List<RebindRule> rebindRules = new ArrayList<RebindRule>();

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		for (boolean go = reader.firstChildElement(); go; go = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);

			if ("rebindRules".equals(reader.getName())) {
				for (boolean go2 = reader.firstChildElement(); go2; go2 = reader.nextSiblingElement()) {
					// Each child of rebindRules becomes one rule and is added before its fields
					// are read. A field whose element is absent keeps a null path or a 0 type.
					RebindRule rebindRule = new RebindRule();
					rebindRules.add(rebindRule);

					// Within a rule, a repeated field replaces the earlier value. Child elements
					// with other names are passed over without a call to handleUnexpectedElement.
					for (boolean go3 = reader.firstChildElement(); go3; go3 = reader.nextSiblingElement()) {
						if ("oldPath".equals(reader.getName())) {
							String pathString = reader.getAllCharacters();
							rebindRule.oldPath = ConvertApi.convertPathString(pathString);
							testNullObject(pathString, "oldPath", NAMESPACE);

						} else if ("oldType".equals(reader.getName())) {
							String typeString = reader.getAllCharacters();
							rebindRule.oldType = ConvertApi.convertTypeStringToMetadataType(typeString);
							testNullObject(typeString, "oldType", NAMESPACE);

						} else if ("newPath".equals(reader.getName())) {
							String pathString = reader.getAllCharacters();
							rebindRule.newPath = ConvertApi.convertPathString(pathString);
							testNullObject(pathString, "newPath", NAMESPACE);

						} else if ("newType".equals(reader.getName())) {
							String typeString = reader.getAllCharacters();
							rebindRule.newType = ConvertApi.convertTypeStringToMetadataType(typeString);
							testNullObject(typeString, "newType", NAMESPACE);
						}
					}
				}

			} else if ("entries".equals(reader.getName())) {
				for (boolean go2 = reader.firstChildElement(); go2; go2 = reader.nextSiblingElement()) {
					// Entries are parsed as in moveResources: a repeated path or type goes to
					// handleUnexpectedElement. No check follows the loop, so an entry missing its
					// path or type stays in the list.
					PathTypePair pathType = new PathTypePair();
					entries.add(pathType);

					for (boolean go3 = reader.firstChildElement(); go3; go3 = reader.nextSiblingElement()) {
						if ("path".equals(reader.getName())) {
							if (pathType.path != null) handleUnexpectedElement(reader);
							String pathString = reader.getAllCharacters();
							testNullObject(pathString, "path", NAMESPACE);
							pathType.path = ConvertApi.convertPathString(pathString);

						} else if ("type".equals(reader.getName())) {
							if (pathType.type != 0) handleUnexpectedElement(reader);
							String typeString = reader.getAllCharacters();
							testNullObject(typeString, "type", NAMESPACE);
							pathType.type = ConvertApi.convertTypeStringToMetadataType(typeString);

						} else
							handleUnexpectedElement(reader);
					}
				}
			} else
				handleUnexpectedElement(reader);
		}
		
		// Both empty-list cases use code 9901024, and only the argument tells which list was
		// empty. Entries are checked first, so a request with neither list reports entries.
		if (entries.size() == 0)
			throw new ApiException("IllegalArgument", 9901024, new Object[] { "entries" });
		
		if (rebindRules.size() == 0)
			throw new ApiException("IllegalArgument", 9901024, new Object[] { "rules" });

		reader.close();

		// The rebind works on the writable repository connection taken from the transaction
		// context, not on the context itself.
		RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
		Object result = null;
		// Any exception from rebindResources, checked or unchecked, reaches the caller wrapped in
		// an XmlException.
		try {
			ResourceApi.rebindResources(repoConn, entries, rebindRules);
		} catch (Exception ex) {
			throw new XmlException(ex);
		}
		// result is never assigned, so the response carries no data.
		writeResponseNoThread(outValues, result); // void so write empty response
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
	}
}
