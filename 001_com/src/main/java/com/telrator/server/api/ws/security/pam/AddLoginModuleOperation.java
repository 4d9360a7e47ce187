/*
 * Handles the XML call that adds a login module. invokeXml reads an AddLoginModuleRequest from the
 * reader and hands it, with the transaction context, to SecurityWsApi, which fills a fresh
 * response. That response is then written to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.AddLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.AddLoginModuleResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class AddLoginModuleOperation extends XmlApiOperation {

    
    /**
     * Passes the two operation names, their SecuritySchema constants and the value 3 to the
     * inherited createInfo.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "addLoginModule",
            "addLoginModuleResponse",
            SecuritySchema.ADD_LOGIN_MODULE,
            SecuritySchema.ADD_LOGIN_MODULE_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request request, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        // Built before the try block, so only reading, the API call and writing are wrapped into
        // XmlException.
        AddLoginModuleRequest req = new AddLoginModuleRequest();
        try {
            req.read(reader);
            AddLoginModuleResponse resp = new AddLoginModuleResponse();
        
            SecurityWsApi.addLoginModule(tcontext, req, resp);
            resp.write(writer);
        }
        catch(Exception e) {
            // Catching Exception keeps the declared throws XmlException whatever fails, including
            // an XmlException from read, which gets wrapped once more.
            throw new XmlException(e);
        }
    }

}
