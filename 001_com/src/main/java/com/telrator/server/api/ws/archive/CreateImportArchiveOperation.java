/*
 * Implements the create-import-archive web service call: it takes the text of a data element from
 * the request, decodes it into bytes, and hands them to ArchiveApi to create an import archive.
 * The returned archive id is passed to writeResponse, which writes it through ArchiveCoder inside
 * the response element.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.coder.Base64Coder;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.archive.ArchiveApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.io.IOException;

public class CreateImportArchiveOperation extends ApiOperation {

	private static final String REQUEST_NAME = "createImportArchive";
	private static final String RESPONSE_NAME = "createImportArchiveResponse";
	private static final String NAMESPACE = ArchiveSchema.DEFSET_NAMESPACE;

	private static final String E_DATA = "data";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME,
				                 ArchiveSchema.CREATE_IMPORT_ARCHIVE_REQUEST,
				                 ArchiveSchema.CREATE_IMPORT_ARCHIVE_RESPONSE,
				                 3);
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext,
	                          final Value[] args, Value[] outValues) throws XmlException {

		String dataString = null;
		String archiveId = null;
		final XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// A repeated data element replaces the earlier text, so only the last one is decoded.
		for(boolean next = reader.firstChildElement() ; next ; next = reader.nextSiblingElement()) {
			if (!NAMESPACE.equals(reader.getNamespaceURI()))
				handleUnexpectedElement(reader);
			if (E_DATA.equals(reader.getName()))
				dataString = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
		}
		reader.close();
		// A request without a data element leaves dataString null, and that case goes to
		// testNullObject before any decoding starts.
		testNullObject(dataString, E_DATA, NAMESPACE);

		// Both the decode and the archive creation sit in this block, so an IOException from
		// either is rethrown as an ApiException with the RuntimeError key and the exception
		// message as its only argument.
		try {
			// the archive arrives base64-encoded in the request
			final byte[] data = Base64Coder.decode(dataString);
			archiveId = ArchiveApi.createImportArchive(tcontext, data);
		}
		catch (final IOException e) {
			throw new ApiException(e, "RuntimeError", 9901476, new Object[]{e.getMessage()});
		}

		// Reached only when the try block completes, so archiveId holds the value returned by
		// createImportArchive.
		writeResponseNoThread(outValues, archiveId);
		return 0;
	}

	@Override
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		final String archiveId = (String)result;
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		ArchiveCoder.writeImportArchiveId(writer, archiveId);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
