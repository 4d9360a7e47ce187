/*
 * Turns row-based security on or off from an XML request. invokeXml parses the flag with
 * readRequest and passes it to RowBasedSecurityApi.setRbsEnabled on the repository connection. It
 * then closes the reader and writes an empty response element through writeResponse.
 */
package com.telrator.server.api.ws.security.rbs;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RbsSetEnabledOperation extends XmlApiOperation
{
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";
    private static final String E_REQUEST  = "rbsSetEnabled";
    private static final String E_RESPONSE = "rbsSetEnabledResponse";
    private static final String E_ENABLE    = "enabled";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(E_REQUEST, E_RESPONSE, SecuritySchema.RBS_SET_ENABLED, SecuritySchema.RBS_SET_ENABLED_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        // readRequest runs during argument evaluation, so the request is parsed before the setting
        // changes and before the reader is closed.
        RowBasedSecurityApi.setRbsEnabled(tcontext.getRepositoryConnection(), readRequest(reader));

        reader.close();

        writeResponse(writer);
    }

    private boolean readRequest(XmlReader reader) throws XmlException
    {
        // Stays false when the root or its first child does not match, so false is the value
        // passed on if handleUnexpectedElement returns normally.
        boolean isEnabled = false;
        if (NAMESPACE.equals(reader.getNamespaceURI()) && E_REQUEST.equals(reader.getName()) &&
            reader.firstChildElement())
        {
            // Only the first child is examined. Boolean.parseBoolean gives true only for the text
            // true in any case, so "TRUE" enables while "yes" or "1" disables.
            if (E_ENABLE.equals(reader.getName()) && NAMESPACE.equals(reader.getNamespaceURI()))
                isEnabled = Boolean.parseBoolean(reader.getAllCharacters().trim());
            else
                handleUnexpectedElement(reader);
        }
        else
            handleUnexpectedElement(reader);

        return isEnabled;
    }

    private void writeResponse(XmlWriter writer) throws XmlException
    {
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(E_RESPONSE, NAMESPACE);
    }
}
