/*
 * Implements the cancel-archive web service call: it reads an archive id from the request XML,
 * asks ArchiveApi to cancel that archive, and writes back the returned status together with any
 * messages collected. invokeInternal packs status and messages into a two-element array that
 * writeResponse unpacks by position.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.archive.ArchiveApi;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class CancelArchiveOperation extends ApiOperation {

	private static final String REQUEST_NAME = "cancelArchive";
	private static final String RESPONSE_NAME = "cancelArchiveResponse";
	private static final String NAMESPACE = ArchiveSchema.DEFSET_NAMESPACE;

	private static final String E_ARCHIVEID = "archiveId";
	private static final String E_STATUS = "status";
	private static final String E_ARCHIVE_REPORT = "archiveReport";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME,
		                  ArchiveSchema.CANCEL_ARCHIVE_REQUEST,
		                  ArchiveSchema.CANCEL_ARCHIVE_RESPONSE,
		                  3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext,
	                          final Value[] args, Value[] outValues) throws XmlException {

		String archiveid = null;
		final XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Walks the direct children of the request element; a repeated archiveId overwrites the
		// earlier value, so the last occurrence wins.
		for(boolean next = reader.firstChildElement() ; next ; next = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);
			if (E_ARCHIVEID.equals(reader.getName()))
				archiveid = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
		}
		reader.close();
		// Runs after the reader is closed, so a request with no archiveId child is checked only
		// once parsing is done and before any archive is touched.
		testNullObject(archiveid, E_ARCHIVEID, NAMESPACE);

		// Passed empty to cancelArchive, which is the only code that can add entries; these become
		// the archiveReport list in the response.
		final List messages = new ArrayList();
		final String status = ArchiveApi.cancelArchive(tcontext, archiveid, messages);
		final Object result[] = new Object[] { status, messages };
		writeResponseNoThread(outValues, result);
		return 0;
	}

	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// Index 0 is the status and index 1 the message list, matching the array built in
		// invokeInternal.
		final String status = (String)((Object[])result)[0];
		final List messages = (List)((Object[])result)[1];
		writeNamespace(writer, NAMESPACE);
		// Declared alongside the archive namespace before the start element, ahead of the message
		// entries that CommonCoder writes.
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeElement(E_STATUS, status);
		CommonCoder.writeMessageEntryList(writer, E_ARCHIVE_REPORT, NAMESPACE, messages);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
