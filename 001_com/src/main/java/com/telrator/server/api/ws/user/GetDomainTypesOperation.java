/*
 * Returns every domain type from the repository and takes no request parameters. invokeInternal
 * gets a raw List from UserApi.getDomainTypes over the transaction's repository connection and
 * hands it to writeResponseNoThread. writeResponse casts its result back to a raw List. It then
 * lets UserCoder.writeDomainTypesList write the list under a domainTypes element inside the
 * response element.
 */
package com.telrator.server.api.ws.user;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetDomainTypesOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "getDomainTypes";
    private final static String RESPONSE_NAME = "getDomainTypesResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.GET_DOMAIN_TYPES_REQUEST,
                          UserSchema.GET_DOMAIN_TYPES_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request              request,
                              TransactionContext   tcontext,
                              Value               [] inValues,
                              Value               [] outValues)
        throws XmlException
    {
    	// inValues is never read and testDocumentElement is not called, so neither the root
    	// element nor any children of the request are checked.
    	List domainTypes =
            UserApi.getDomainTypes(tcontext.getRepositoryConnection());
        writeResponseNoThread(outValues, domainTypes);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter out, Object result)
        throws XmlException
    {
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);

        // A raw List is used here, so no unchecked cast needs suppressing, unlike the string lists
        // in the sibling operations.
        List domainTypes = (List) result;
        UserCoder.writeDomainTypesList(out, "domainTypes", NAMESPACE, domainTypes);

        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
