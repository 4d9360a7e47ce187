/*
 * Lists the user names of one domain within a given scope. invokeInternal walks the request's
 * children and keeps the domainName and scope texts. Any other element goes to
 * handleUnexpectedElement. Once the reader is closed, both values are passed to testNullObject and
 * then to UserApi.getDomainUsers over the transaction's repository connection. writeResponse casts
 * the returned names back to a list of strings and writes them under a users element.
 */
package com.telrator.server.api.ws.user;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetDomainUsersOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "getDomainUsers";
    private final static String RESPONSE_NAME = "getDomainUsersResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.GET_DOMAIN_USERS_REQUEST,
                          UserSchema.GET_DOMAIN_USERS_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request              request,
                              TransactionContext   tcontext,
                              Value               [] inValues,
                              Value               [] outValues)
        throws XmlException
    {
        // Both start null, so an absent element is caught by the checks after the loop, and a
        // duplicate element keeps only its last text.
        String domainName = null;
        String scope = null;

        XmlReader reader = inValues[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean hasElem = reader.firstChildElement();
             hasElem; hasElem = reader.nextSiblingElement()) {
            // The namespace test comes first, so a domainName or scope element in a foreign
            // namespace is treated as unexpected rather than read.
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("domainName".equals(reader.getName()))
                {
                    domainName = reader.getAllCharacters();
                }
                else if ("scope".equals(reader.getName()))
                {
                    scope = reader.getAllCharacters();
                }
                else {
                    handleUnexpectedElement(reader);
                }
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        testNullObject(domainName, "domainName", NAMESPACE);
        testNullObject(scope, "scope", NAMESPACE);

        // Note the argument order: domain first, then scope, matching the parse order.
        List<String> users =
                UserApi.getDomainUsers(tcontext.getRepositoryConnection(),
                                       domainName, scope);

        writeResponseNoThread(outValues, users);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter out, Object result)
        throws XmlException
    {
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);

        @SuppressWarnings("unchecked")
        List<String> users = (List<String>) result;
        // The final flag is false here, while every group list in this package passes true.
        UserCoder.writeMemberList(out, "users", NAMESPACE, users, false);

        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
