/*
 * Handles the XML call that fetches general settings. A GetGeneralSettingsRequest is read from the
 * reader and given, with the transaction context, to SecurityWsApi.getGeneralSettings, which fills
 * a new response. That response is then written to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetGeneralSettingsRequest;
import com.telrator.server.api.ws.security.pam.data.GetGeneralSettingsResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetGeneralSettingsOperation extends XmlApiOperation {

    
    /**
     * Supplies this operation's two names, its SecuritySchema constants and the value 3 to the
     * inherited createInfo.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getGeneralSettings",
            "getGeneralSettingsResponse",
            SecuritySchema.GET_GENERAL_SETTINGS,
            SecuritySchema.GET_GENERAL_SETTINGS_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetGeneralSettingsRequest request = new GetGeneralSettingsRequest();
            request.read(reader);
            
            GetGeneralSettingsResponse response = new GetGeneralSettingsResponse();
            
            // The response must be filled here before the write below; writing earlier would emit
            // it empty.
            SecurityWsApi.getGeneralSettings(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Read, call and write failures of any kind are reported as XmlException to match the
            // signature.
            throw new XmlException(e);
        }
    }

}
