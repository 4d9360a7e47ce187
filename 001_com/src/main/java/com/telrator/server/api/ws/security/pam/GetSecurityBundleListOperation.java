/*
 * Answers the XML call that lists security bundles. The request is read from the reader and handed
 * with the transaction context to SecurityWsApi.getSecurityBundleList. That call fills a new
 * GetSecurityBundleListResponse, which is then serialized to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleListRequest;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleListResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetSecurityBundleListOperation extends XmlApiOperation {

    
    /**
     * Delegates to the inherited createInfo with two names, the matching SecuritySchema constants
     * and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getSecurityBundleList",
            "getSecurityBundleListResponse",
            SecuritySchema.GET_SECURITY_BUNDLE_LIST,
            SecuritySchema.GET_SECURITY_BUNDLE_LIST_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetSecurityBundleListRequest request = new GetSecurityBundleListRequest();
            request.read(reader);
            
            GetSecurityBundleListResponse response = new GetSecurityBundleListResponse();
            
            // The request must be fully read before this call, and the response it fills is
            // written only after it returns.
            SecurityWsApi.getSecurityBundleList(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Every failure in reading, the call or writing is rethrown as a new XmlException.
            throw new XmlException(e);
        }
    }

}
