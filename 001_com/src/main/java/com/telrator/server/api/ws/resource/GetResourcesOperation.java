/*
 * Handles a getResources request: it parses a list of path entries, each with an optional type,
 * plus a detail level, looks each entry up in the repository and returns every resource found in
 * one flat list. Entries are first read as two-element String arrays, then converted to
 * PathTypePair, then resolved either by exact type or across all types at that path. A lookup that
 * throws RepositoryAuthException is skipped, so the response omits those entries instead of
 * failing. writeResponse expects the {detail, resources} array built at the end of invokeInternal.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetResourcesOperation extends ApiOperation {

	private static final String REQUEST_NAME = "getResources";
	private static final String RESPONSE_NAME = "getResourcesResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetResourcesOperation() {
		super();
	}

	
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME,
				RESPONSE_NAME,
				ResourceSchema.GET_RESOURCES_REQUEST,
				ResourceSchema.GET_RESOURCES_RESPONSE,
				3);
	}


	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {

		List resources = null;
		String detailString = null;

		XmlReader reader = args[0].getXmlReader();
		this.testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

		for (boolean more = reader.firstChildElement(); more; more = reader
				.nextSiblingElement()) {
			// The namespace test wraps the name tests, so an element from another namespace never
			// reaches name matching.
			if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
				if ( "entries".equals(reader.getName()) ) {
					resources = getResourceEntries(reader);
				} else if ( "detail".equals(reader.getName()) ) {
					detailString = reader.getAllCharacters();
				} else {
					this.handleUnexpectedElement(reader);
				}
			} else {
				this.handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// Only an absent entries element fails here; an empty one yields an empty list and passes.
		if (resources == null) {
			this.throwMissingElementException(NAMESPACE, "entries");
		}
		List nativeResources = new ArrayList();
		Iterator iter = resources.iterator();
		PathTypePair entry;
		while (iter.hasNext()) {
			// Index 0 holds the path and index 1 the type, as filled by getResourceEntry; path is
			// mandatory per entry.
			String[] re = (String[]) iter.next();
			this.testNullObject(re[0], "path", NAMESPACE);
			entry = new PathTypePair();
			entry.path = ConvertApi.convertPathString(re[0]);
			// A missing type becomes -1, which sends the entry to the all-types lookup below.
			if (re[1] == null) {
				entry.type = -1;
			} else {
				entry.type = ConvertApi.convertTypeStringToMetadataType(re[1]);
			}
			nativeResources.add(entry);
		}

		// detail is validated only after the entries, so a request missing both elements is
		// reported for entries.
		this.testNullObject(detailString, "detail", NAMESPACE);
		Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailString));

		List allResources = new ArrayList();

		iter = nativeResources.iterator();
		while (iter.hasNext()) {
			entry = (PathTypePair)iter.next();
			// A positive type asks for one resource of that type; -1 or any other non-positive
			// value fetches every resource at the path.
			if (entry.type > 0) {
				Resource resource = null;
				try {
					resource = (Resource) ResourceApi.getResource(tcontext.getRepositoryConnection(),
							entry.path,
							entry.type,
							0, false);
				} catch (RepositoryAuthException ae) { }
				// A null result, whether not found or skipped by the auth catch, adds nothing.
				if (resource != null) {
					allResources.add(resource);
				}
			} else {
				List list = null;
				try {
					list = ResourceApi.getAllResourcesByPath(tcontext.getRepositoryConnection(),
							entry.path,
							0, false);
				} catch (RepositoryAuthException ae) { }
				if (list != null) {
					for (int i=0;i<list.size();i++) {
						allResources.add(list.get(i));
					}
				}
			}
		}
		// Index 0 is the detail and index 1 the resource list, matching the casts in
		// writeResponse.
		writeResponseNoThread(outValues, new Object[] {detail, allResources});

		return 0;
	}

	private List getResourceEntries(XmlReader reader) throws XmlException {
		List resources = new ArrayList();

		for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
			if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
				if ( "entry".equals(reader.getName()) ) {
					resources.add(getResourceEntry(reader));
				} else {
					this.handleUnexpectedElement(reader);
				}
			} else {
				this.handleUnexpectedElement(reader);
			}
		}

		return resources;
	}

	/**
	 * Returns {path, type}; a missing child leaves its slot null, and a repeated child overwrites
	 * the earlier value.
	 */
	private String[] getResourceEntry(XmlReader reader) throws XmlException {

		String[] resourceEntry = new String[2];

		for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
			if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
				if ( "path".equals(reader.getName()) ) {
					resourceEntry[0] = reader.getAllCharacters();
				} else if ( "type".equals(reader.getName()) ) {
					resourceEntry[1] = reader.getAllCharacters();
				} else {
					this.handleUnexpectedElement(reader);
				}
			} else {
				this.handleUnexpectedElement(reader);
			}
		}

		return resourceEntry;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object result)
	throws XmlException {

		Object[] response = (Object[]) result;
		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		this.writeNamespace(writer, NAMESPACE);
		this.writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		Integer detail = (Integer) response[0];
		@SuppressWarnings({ "rawtypes"})
		List list = (List) response[1];
		ResourceCoder.writeResources(writer, detail.intValue(), list);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);

		return;
	}

}
