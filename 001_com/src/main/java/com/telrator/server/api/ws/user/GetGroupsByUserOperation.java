/*
 * Lists the groups one user belongs to within a domain. invokeInternal reads the domainName and
 * userName children in any order, sending every other element to handleUnexpectedElement. It
 * closes the reader and passes both values to testNullObject. It then asks UserApi.getGroupsByUser
 * over the transaction's repository connection. The list of group names is written by
 * writeResponse under a groups element, in the same form as the other group listings.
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

public class GetGroupsByUserOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "getGroupsByUser";
    private final static String RESPONSE_NAME = "getGroupsByUserResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.GET_GROUPS_BY_USER_REQUEST,
                          UserSchema.GET_GROUPS_BY_USER_RESPONSE,
                          3);

    }

    /**
     * This override is protected, while the sibling operations make it public. Outside its class
     * it can only be called from subclasses or from classes in this package.
     */
    @Override
    protected int invokeInternal(Request              request,
                                 TransactionContext   tcontext,
                                 Value               [] inValues,
                                 Value               [] outValues)
        throws XmlException
    {
        // Both are null until read; if an element repeats, the last text wins. Values still null
        // are then passed to testNullObject.
        String userName = null;
        String domainName = null;

        XmlReader reader = inValues[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean hasElem = reader.firstChildElement();
             hasElem; hasElem = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("domainName".equals(reader.getName()))
                {
                    domainName = reader.getAllCharacters();
                }
                else if ("userName".equals(reader.getName()))
                {
                    userName = reader.getAllCharacters();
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
        testNullObject(userName, "userName", NAMESPACE);

        // The argument order is domain, then user, which is the reverse of UserApi.destroyUser.
        List<String> groups =
                UserApi.getGroupsByUser(tcontext.getRepositoryConnection(),
                                        domainName, userName);
        writeResponseNoThread(outValues, groups);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter out, Object result)
        throws XmlException
    {
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);

        @SuppressWarnings("unchecked")
        List<String> groups = (List<String>) result;
        // The final flag is true, matching the other group lists rather than the user list.
        UserCoder.writeMemberList(out, "groups", NAMESPACE, groups, true);

        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
