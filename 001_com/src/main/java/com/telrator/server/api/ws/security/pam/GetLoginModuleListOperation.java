/*
 * Handles the XML call that lists login modules. The request is decoded from the reader and handed
 * with the transaction context to SecurityWsApi.getLoginModuleList. That call fills an empty
 * GetLoginModuleListResponse, which is then written out through the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleListRequest;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleListResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetLoginModuleListOperation extends XmlApiOperation {

    
    /**
     * Built by the inherited createInfo from two names, their SecuritySchema constants and the
     * value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getLoginModuleList",
            "getLoginModuleListResponse",
            SecuritySchema.GET_LOGIN_MODULE_LIST,
            SecuritySchema.GET_LOGIN_MODULE_LIST_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetLoginModuleListRequest request = new GetLoginModuleListRequest();
            request.read(reader);
            
            GetLoginModuleListResponse response = new GetLoginModuleListResponse();
            
            SecurityWsApi.getLoginModuleList(tcontext, request, response);
            // Reached only when the API call returned normally, so a failed lookup writes nothing
            // from this response.
            response.write(writer);
        }
        catch (Exception e) {
            // Converts every failure, including an XmlException from read or write, into a new
            // XmlException.
            throw new XmlException(e);
        }
    }

}
