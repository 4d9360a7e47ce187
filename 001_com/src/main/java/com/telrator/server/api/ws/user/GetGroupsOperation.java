/*
 * Looks up selected groups of a domain by name. invokeInternal reads a domainName text and a names
 * element, which CommonCoder.readNameList turns into a list of strings. It requires the domain
 * through testNullObject and requires a non-empty name list. It then passes both to
 * UserApi.getGroups over the transaction's repository connection. writeResponse casts the returned
 * names back to a list of strings and writes them under a groups element.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetGroupsOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "getGroups";
    private final static String RESPONSE_NAME = "getGroupsResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.GET_GROUPS_REQUEST,
                          UserSchema.GET_GROUPS_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request              request,
                              TransactionContext   tcontext,
                              Value               [] inValues,
                              Value               [] outValues)
        throws XmlException
    {
        String domainName = null;
        // Stays null if no names element appears. A second names element replaces the whole list
        // rather than adding to it.
        List<String> groupNames = null;

        XmlReader reader = inValues[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean hasElem = reader.firstChildElement();
             hasElem; hasElem = reader.nextSiblingElement()) {
            // Any element other than domainName or names, or one from another namespace, goes to
            // handleUnexpectedElement.
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("domainName".equals(reader.getName()))
                {
                    domainName = reader.getAllCharacters();
                }
                else if ("names".equals(reader.getName()))
                {
                    groupNames = CommonCoder.readNameList(reader);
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
        // A missing names element and one that yields an empty list are rejected the same way. For
        // example, a request with domainName "corp" and no names throws IllegalArgument 9905013
        // with arguments "corp" and the fixed message. The domain check runs first because
        // domainName is an argument of this error.
        if (groupNames == null || groupNames.isEmpty()) {
            throw new ApiException("IllegalArgument", 9905013,
                    new Object[]{domainName,"Invalid list of group names."});
        }
        List<String> groups =
                UserApi.getGroups(tcontext.getRepositoryConnection(),
                                  domainName, groupNames);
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
        List<String> groups = (List<String>)result;
        // The final flag is true, the same as in the other group listings in this package.
        UserCoder.writeMemberList(out, "groups", NAMESPACE, groups, true);

        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
