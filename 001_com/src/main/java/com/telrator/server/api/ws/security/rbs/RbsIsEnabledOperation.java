/*
 * Reports whether row-based security is switched on, as a response holding one enabled element
 * with the text true or false. The request body is not read, and the flag comes from
 * RowBasedSecurityApi.isRbsEnabled without using the transaction context.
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

public class RbsIsEnabledOperation extends XmlApiOperation
{
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";
    private static final String E_ENABLED = "enabled";
    private static final String E_RESPONSE = "rbsIsEnabledResponse";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo("rbsIsEnabled", E_RESPONSE, SecuritySchema.RBS_IS_ENABLED, SecuritySchema.RBS_IS_ENABLED_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        // Closed first because the request carries nothing this operation uses.
        reader.close();

        // No exceptions are caught in this method, so anything thrown here or while writing
        // reaches the caller unchanged.
        boolean isEnabled = RowBasedSecurityApi.isRbsEnabled();
        
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(E_RESPONSE, NAMESPACE);
        // Boolean.toString yields exactly "true" or "false".
        writer.writeElement(E_ENABLED, NAMESPACE, Boolean.toString(isEnabled));
        writer.writeEndElement(E_RESPONSE, NAMESPACE);
    }
}
