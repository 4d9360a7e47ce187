/*
 * Serves the getArchiveExportSettings call. It reads an archive id from the XML request, fetches
 * that archive's ExportSettings through ArchiveApi and writes them back as XML. invokeInternal
 * parses and checks the request, then passes the settings object itself as the result.
 * writeResponse casts it back and leaves the body to ArchiveCoder.writeExportSettings, between its
 * own start and end tags.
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

public class GetArchiveExportSettingsOperation extends ApiOperation {

    private static final String REQUEST_NAME = "getArchiveExportSettings";
    private static final String RESPONSE_NAME = "getArchiveExportSettingsResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/archive";
    private static final String E_ARCHIVEID = "archiveId";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ArchiveSchema.GET_ARCHIVE_EXPORT_SETTINGS_REQUEST, ArchiveSchema.GET_ARCHIVE_EXPORT_SETTINGS_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext,
            final Value[] args, final Value[] outValues) throws XmlException {

        // The local variables for reading the input values.
        String archiveId = null;

        // Read the procedure input values.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Any child other than archiveId goes to handleUnexpectedElement; a repeated archiveId
        // keeps the last value read.
        for (boolean next = reader.firstChildElement(); next; next = reader
                .nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            }
            if (E_ARCHIVEID.equals(reader.getName())) {
                archiveId = reader.getAllCharacters();
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        // Closing the reader before the null check means the id is checked only after the whole
        // request has been scanned.
        reader.close();

        // Validate the input values.
        testNullObject(archiveId, E_ARCHIVEID, NAMESPACE);

        // The data structure for the output values.
        ExportSettings settings = ArchiveApi.getArchiveExportSettings(tcontext, archiveId);

        // Write the results.
        Object result = settings;
        // The result is the settings object with no wrapper array, so writeResponse must cast it
        // to ExportSettings.
        writeResponseNoThread(outValues, result);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        // Besides the archive and common namespaces, the settings response also declares the
        // resource namespace before the element opens.
        writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");
        // Write the starting elements.
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // Write the output variables.
        ExportSettings settings = (ExportSettings) result;
        // ArchiveCoder writes the settings content; this method only frames it with the response
        // start and end tags.
        ArchiveCoder.writeExportSettings(writer, settings);
        // Write the closing tags.
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
