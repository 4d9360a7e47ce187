/*
 * Handles the XML call that removes a login module. A RemoveLoginModuleRequest is read from the
 * reader and given, with the transaction context, to SecurityWsApi.removeLoginModule. That call
 * fills a fresh response, which is then written to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.RemoveLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.RemoveLoginModuleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RemoveLoginModuleOperation extends XmlApiOperation {

    
    /**
     * Passes the two operation names, the matching SecuritySchema constants and the value 3 to the
     * inherited createInfo.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "removeLoginModule",
            "removeLoginModuleResponse",
            SecuritySchema.REMOVE_LOGIN_MODULE,
            SecuritySchema.REMOVE_LOGIN_MODULE_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            RemoveLoginModuleRequest request = new RemoveLoginModuleRequest();
            request.read(reader);
            
            RemoveLoginModuleResponse response = new RemoveLoginModuleResponse();
            
            // Runs after the request is parsed; the response it fills is serialized only if it
            // returns normally.
            SecurityWsApi.removeLoginModule(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Reports read, removal and write failures of any kind as XmlException, the one type
            // the method declares.
            throw new XmlException(e);
        }
    }

}
