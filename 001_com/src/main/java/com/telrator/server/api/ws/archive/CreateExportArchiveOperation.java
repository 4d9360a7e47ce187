/*
 * Implements the create-export-archive web service call: it parses a settings element from the
 * request into ExportSettings, asks ArchiveApi to create an export archive from them, and returns
 * the new archive id. The id string itself is the result passed from invokeInternal to
 * writeResponse.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.archive.ArchiveApi;
import com.telrator.server.api.core.archive.ExportSettings;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CreateExportArchiveOperation extends ApiOperation {

	private static final String REQUEST_NAME = "createExportArchive";
	private static final String RESPONSE_NAME = "createExportArchiveResponse";
	private static final String NAMESPACE = ArchiveSchema.DEFSET_NAMESPACE;

	private static final String E_SETTINGS = "settings";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME,
				                 ArchiveSchema.CREATE_EXPORT_ARCHIVE_REQUEST,
				                 ArchiveSchema.CREATE_EXPORT_ARCHIVE_RESPONSE,
				                 3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext,
	                             final Value[] args, Value[] outValues) throws XmlException {

		ExportSettings settings = null;
		final XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Only a settings child is expected; if it appears more than once, each copy is parsed and
		// the last one is kept.
		for(boolean next = reader.firstChildElement() ; next ; next = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);
			if (E_SETTINGS.equals(reader.getName()))
				settings = ArchiveCoder.readExportSettings(reader, tcontext);
			else
				handleUnexpectedElement(reader);
		}
		reader.close();
		// Settings stay null when the request has no settings child, and that case goes to
		// testNullObject before createExportArchive is called.
		testNullObject(settings, E_SETTINGS, NAMESPACE);

		final String archiveId = ArchiveApi.createExportArchive(tcontext, settings);
		writeResponseNoThread(outValues, archiveId);
		return 0;
	}

	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		final String archiveId = (String)result;
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// ArchiveCoder writes the id between the response start and end elements; only the archive
		// namespace is declared for it.
		ArchiveCoder.writeExportArchiveId(writer, archiveId);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
