/*
 * Implements the get-archive-contents web service call: it reads an archive id from the request
 * XML, fetches that archive's ArchiveContents from ArchiveApi, and writes them into the response.
 * The contents object is passed unchanged as the result, and writeResponse declares the archive,
 * common and resource namespaces before ArchiveCoder writes it.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.archive.ArchiveApi;
import com.telrator.server.api.core.archive.ArchiveContents;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetArchiveContentsOperation extends ApiOperation {

	private static final String REQUEST_NAME = "getArchiveContents";
	private static final String RESPONSE_NAME = "getArchiveContentsResponse";
	private static final String NAMESPACE = ArchiveSchema.DEFSET_NAMESPACE;

	private static final String E_ARCHIVEID = "archiveId";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME,
		                  ArchiveSchema.GET_ARCHIVE_CONTENTS_REQUEST,
		                  ArchiveSchema.GET_ARCHIVE_CONTENTS_RESPONSE,
		                  3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext,
	                          final Value[] args, Value[] outValues) throws XmlException {

		String archiveid = null;
		final XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Same parsing as the other archive operations: only archiveId children in the archive
		// namespace are expected, and a repeated archiveId leaves the last value.
		for(boolean next = reader.firstChildElement() ; next ; next = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);
			if (E_ARCHIVEID.equals(reader.getName()))
				archiveid = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
		}
		reader.close();
		// A request without archiveId leaves archiveid null, and that is handed to testNullObject
		// before getArchiveContents runs.
		testNullObject(archiveid, E_ARCHIVEID, NAMESPACE);

		final ArchiveContents contents = ArchiveApi.getArchiveContents(tcontext, archiveid);
		writeResponseNoThread(outValues, contents);
		return 0;
	}

	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// All three namespaces are declared before the start element, so they are in place when
		// ArchiveCoder writes the contents inside it.
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		final ArchiveContents contents = (ArchiveContents)result;
		ArchiveCoder.writeArchiveContents(writer, contents);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
