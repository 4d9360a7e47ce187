/*
 * Serves the XML call that lists principal mappings. A GetPrincipalMappingListRequest is decoded
 * from the reader and passed with the transaction context to SecurityWsApi. That call fills an
 * empty response, which is then written to the writer.
 */
package com.telrator.server.api.ws.security.pam;

import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingListRequest;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingListResponse;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.SecurityWsApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetPrincipalMappingListOperation extends XmlApiOperation {

    
    /**
     * Registration for this operation comes from the inherited createInfo, given two names, the
     * matching SecuritySchema constants and the value 3.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            "getPrincipalMappingList",
            "getPrincipalMappingListResponse",
            SecuritySchema.GET_PRINCIPAL_MAPPING_LIST,
            SecuritySchema.GET_PRINCIPAL_MAPPING_LIST_RESPONSE,
            3);
    }
    
    @Override
    public void invokeXml(Request req, TransactionContext tcontext,
            XmlReader reader, XmlWriter writer) throws XmlException {
        try {
            GetPrincipalMappingListRequest request = new GetPrincipalMappingListRequest();
            request.read(reader);
            
            GetPrincipalMappingListResponse response = new GetPrincipalMappingListResponse();
            
            // Fills the response created just above; no output is produced until it returns.
            SecurityWsApi.getPrincipalMappingList(tcontext, request, response);
            response.write(writer);
        }
        catch (Exception e) {
            // Checked and unchecked exceptions alike, an XmlException from read included, are
            // rethrown wrapped in a new XmlException.
            throw new XmlException(e);
        }
    }

}
