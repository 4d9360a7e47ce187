/*
 * Handles the removeLicenses request: it collects license ids from the XML request, checks the
 * session and an effective right, removes the licenses through LicenseManager, and reports
 * NotFound errors when fewer licenses disappeared than were requested. Success is judged by
 * comparing the total license count before and after removal, not by per-id results.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.license.CompositeLicenseException;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.HashSet;
import java.util.Set;

public class RemoveLicensesOperation extends ApiOperation {

    private static final String REQUEST_NAME = "removeLicenses";
    private static final String RESPONSE_NAME = "removeLicensesResponse";

    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
                REQUEST_NAME,
                RESPONSE_NAME,
                ServerSchema.REMOVE_LICENSES_REQUEST,
                ServerSchema.REMOVE_LICENSES_RESPONSE,
                3);
    }

    public int invokeInternal(
            final Request request,
            final TransactionContext tcontext,
            final Value[] args,
            final Value[] outValues)
            throws XmlException
    {
        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // The HashSet drops duplicate ids, so requesting the same id twice counts as one removal
        // in the checks below.
        final Set<String> set = new HashSet<String>();
        for (boolean next=reader.firstChildElement(); next;next=reader.nextSiblingElement()) {
            // Child elements from other namespaces are skipped silently; only unknown names in
            // this namespace reach handleUnexpectedElement.
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if ("licenseId".equals(reader.getName())) {
                    set.add(reader.getAllCharacters());
                } else {
                    handleUnexpectedElement(reader);
                }
            }
        }
        reader.close();

        // Session and authorization are verified after parsing but before the empty check, so even
        // a request with no ids needs the right.
        ServerApi.verifySession(tcontext);
        final AuthorizationManager authzManager = AuthorizationManager.Provider.getInstance();
        authzManager.verifyEffectiveRight(tcontext.getRepositoryConnection(), 129);

        // With no ids there is nothing to remove; the response is written with a null result and
        // LicenseManager is never consulted.
        if (set.isEmpty()) {
            writeResponseNoThread(outValues, null);
            return 0;
        }

        final String[] array = new String[set.size()];
        set.toArray(array);

        try {
            final LicenseManager m = (LicenseManager) LicenseManager.Provider.getInstance();
            // Counts before and after removal drive the outcome, e.g. 10 licenses and 3 requested
            // ids: 10 afterwards gives 9901474, 8 afterwards gives 9901475 with {2, 3}, and 7
            // afterwards succeeds.
            final int size = m.getAllLicenses().size();
            m.removeLicenses(array);
            final int newSize = m.getAllLicenses().size();
            if (size == newSize) {
                throw new ApiException("NotFound", 9901474);
            } else if (newSize > (size - set.size())) {
                int count = size - newSize;
                throw new ApiException("NotFound", 9901475, new Object[]{count, set.size()});
            }
        } catch (CompositeLicenseException e) {
            e.printStackTrace();
        }

        writeResponseNoThread(outValues, array);

        return 0;
    }

    @Override
    public void writeResponse(
            final XmlWriter writer,
            final Object result)
            throws XmlException
    {
        writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        String[] array = (String[]) result;
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
