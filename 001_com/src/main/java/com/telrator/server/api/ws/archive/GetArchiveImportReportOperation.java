/*
 * Serves the getArchiveImportReport call. It reads an archive id and an optional blocking flag
 * from the XML request, asks ArchiveApi for the import report and returns a status with a list of
 * report messages. invokeInternal passes an empty message list for ArchiveApi to fill and takes
 * the status from its return value. It hands both on as a two-element array. writeResponse reads
 * that array back by position and writes a status element, then the archiveReport list.
 */
package com.telrator.server.api.ws.archive;

import com.telrator.common.api.ConvertApi;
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

public class GetArchiveImportReportOperation extends ApiOperation {

    private static final String REQUEST_NAME = "getArchiveImportReport";
    private static final String RESPONSE_NAME = "getArchiveImportReportResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/archive";
    private static final String E_ARCHIVEID = "archiveId";
    private static final String E_ISBLOCKING = "isBlocking";
    private static final String E_STATUS = "status";
    private static final String E_ARCHIVE_REPORT = "archiveReport";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ArchiveSchema.GET_ARCHIVE_IMPORT_REPORT_REQUEST, ArchiveSchema.GET_ARCHIVE_IMPORT_REPORT_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(final Request request, final TransactionContext tcontext,
            final Value[] args, final Value[] outValues) throws XmlException {

        // The local variables for reading the input values.
        String archiveid = null;
        // Defaults to true, so a request without an isBlocking element is handled as blocking.
        boolean isblocking = true;

        // Read the procedure input values.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Children are read in document order; a repeated element overwrites the value read
        // earlier.
        for (boolean next = reader.firstChildElement(); next; next = reader
                .nextSiblingElement()) {
            // A child from a foreign namespace reaches handleUnexpectedElement before its name is
            // tested.
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            }
            if (E_ARCHIVEID.equals(reader.getName())) {
                archiveid = reader.getAllCharacters();
            }
            else if (E_ISBLOCKING.equals(reader.getName())) {
                // ConvertApi turns the element text into a boolean.
                isblocking = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Validate the input values.
        testNullObject(archiveid, E_ARCHIVEID, NAMESPACE);
        testNullObject(isblocking, E_ISBLOCKING, NAMESPACE);

        // The data structure for the output values.
        List messages = new ArrayList();
        // The status comes back as the return value, while messages collects whatever report
        // entries ArchiveApi adds.
        String status = ArchiveApi.getArchiveImportReport(tcontext, archiveid, isblocking, messages);

        // Write the results.
        Object result = new Object[] { status, messages };
        // Index 0 is the status and 1 the messages, matching the casts in writeResponse.
        writeResponseNoThread(outValues, result);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        String status = (String) ((Object[]) result)[0];
        List messages = (List) ((Object[]) result)[1];
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        // Write the starting elements.
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // Write the output variables.
        writer.writeElement(E_STATUS, status);
        // The messages go out under the archiveReport name in the archive namespace, in the shared
        // CommonCoder list format.
        CommonCoder.writeMessageEntryList(writer, E_ARCHIVE_REPORT, NAMESPACE, messages);
        // Write the closing tags.
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
