/*
 * Serves the updateArchiveExportSettings call. It reads an archive id and a settings subtree from
 * the XML request and decodes the subtree into ExportSettings through ArchiveCoder. It stores the
 * result with ArchiveApi.updateExportSettings. The reply is only an empty response element, so
 * writeResponse ignores its result argument.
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

public class UpdateArchiveExportSettingsOperation extends ApiOperation {

    private static final String REQUEST_NAME = "updateArchiveExportSettings";
    private static final String RESPONSE_NAME = "updateArchiveExportSettingsResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/archive";
    private static final String E_ARCHIVEID = "archiveId";
    private static final String E_SETTINGS = "settings";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ArchiveSchema.UPDATE_ARCHIVE_EXPORT_SETTINGS_REQUEST, ArchiveSchema.UPDATE_ARCHIVE_EXPORT_SETTINGS_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext,
            final Value[] args, final Value[] outValues) throws XmlException {

        // The local variables for reading the input values.
        String archiveId = null;
        ExportSettings settings = null;

        // Read the procedure input values.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Children are read in document order; a repeated element overwrites the value read
        // earlier.
        for (boolean next = reader.firstChildElement(); next; next = reader
                .nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            }
            if (E_ARCHIVEID.equals(reader.getName())) {
                archiveId = reader.getAllCharacters();
            }
            else if (E_SETTINGS.equals(reader.getName())) {
                // ArchiveCoder reads the whole settings subtree from the current element with the
                // transaction context, and the loop then moves on to the next sibling.
                settings = ArchiveCoder.readExportSettings(reader, tcontext);
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Validate the input values.
        testNullObject(archiveId, E_ARCHIVEID, NAMESPACE);
        // Both inputs are checked after the reader is closed and before ArchiveApi is called, so
        // the update runs only once the whole request has been read.
        testNullObject(settings, E_SETTINGS, NAMESPACE);

        // Update the export configuration.
        ArchiveApi.updateExportSettings(tcontext, archiveId, settings);

        // Write the results.
        writeResponseNoThread(outValues, null);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        writeNamespace(writer, NAMESPACE);
        // The namespaces are declared before the empty response element is written.
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        // Write the empty response element.
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
