/*
 * Serves the getArchiveExportData call. It parses an XML request that names an archive and an
 * optional byte limit, asks ArchiveApi for export data and returns it as XML. invokeInternal reads
 * the request and checks that archiveId is set. It then calls ArchiveApi with two empty lists,
 * which ArchiveApi can fill with a status and report messages. It packs status, messages and bytes
 * into one Object array. writeResponse unpacks that array by position and writes each part that is
 * not null, so the array layout in both methods must change together.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.data.coder.Base64Coder;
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

public class GetArchiveExportDataOperation extends ApiOperation {

    private static final String REQUEST_NAME = "getArchiveExportData";
    private static final String RESPONSE_NAME = "getArchiveExportDataResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/archive";
    private static final String E_ARCHIVEID = "archiveId";
    private static final String E_MAXBYTES = "maxBytes";
    private static final String E_STATUS = "status";
    private static final String E_ARCHIVE_REPORT = "archiveReport";
    private static final String E_DATA = "data";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ArchiveSchema.GET_ARCHIVE_EXPORT_DATA_REQUEST, ArchiveSchema.GET_ARCHIVE_EXPORT_DATA_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext,
            final Value[] args, final Value[] outValues) throws XmlException {

        // The local variables for reading the input values.
        String archiveid = null;
        // Stays 0 when the request carries no maxBytes element, and is passed to ArchiveApi
        // unchanged.
        int maxbytes = 0;

        // Read the procedure input values.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Walks the direct children of the request element in document order; if an element
        // appears twice, the later value overwrites the earlier one.
        for (boolean next = reader.firstChildElement(); next; next = reader
                .nextSiblingElement()) {
            // A child from another namespace is handed to handleUnexpectedElement before its name
            // is compared.
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            }
            if (E_ARCHIVEID.equals(reader.getName())) {
                archiveid = reader.getAllCharacters();
            }
            else if (E_MAXBYTES.equals(reader.getName())) {
                // ConvertApi turns the element text into an int.
                maxbytes = ConvertApi.convertIntegerStringToInteger(reader.getAllCharacters());
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        // The reader is closed before validation, so archiveId is checked only after every child
        // has been scanned.
        reader.close();

        // Validate the input values.
        testNullObject(archiveid, E_ARCHIVEID, NAMESPACE);

        // The data structure for the output values.
        List<String> statusMap = new ArrayList<String>();
        List messages = new ArrayList();
        // statusMap and messages start empty and are passed in as out-lists; the return value is
        // the export payload.
        byte[] data = ArchiveApi.getArchiveExportData(tcontext, archiveid, maxbytes, statusMap, messages);
        String status = null;
        // Only the first status entry is used; with an empty list, status stays null and no status
        // element is written.
        if (statusMap.size() > 0)
            status = statusMap.get(0);

        // Write the results.
        Object result = new Object[] { status, messages, data };
        // Index 0 is the status, 1 the messages and 2 the bytes; writeResponse casts by these
        // exact positions.
        writeResponseNoThread(outValues, result);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        String status = (String) ((Object[]) result)[0];
        List messages = (List) ((Object[]) result)[1];
        byte[] data = (byte[]) ((Object[]) result)[2];
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        // Write the starting elements.
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // Write the output variables.
        if (status != null)
            writer.writeElement(E_STATUS, status);
        // A null list or null array simply leaves its element out, so a response may hold any
        // subset of the three parts.
        if (messages != null)
            CommonCoder.writeMessageEntryList(writer, E_ARCHIVE_REPORT, NAMESPACE, messages);
        // The bytes are turned into text by Base64Coder before they are written as the data
        // element.
        if (data != null)
            writer.writeElement(E_DATA, Base64Coder.encode(data));
        // Write the closing tags.
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
