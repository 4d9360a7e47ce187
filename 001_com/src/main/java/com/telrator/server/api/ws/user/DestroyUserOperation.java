/*
 * Deletes a user named by a web-service request and answers with an empty response element.
 * invokeInternal reads the request document from the first input value and checks its root
 * element. It then collects the domainName and userName children in any order and passes both to
 * UserApi.destroyUser with the caller's transaction context. writeResponse writes only the empty
 * response element and never reads its result argument, so null is handed to
 * writeResponseNoThread.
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

public class DestroyUserOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "destroyUser";
    private final static String RESPONSE_NAME = "destroyUserResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.DESTROY_USER_REQUEST,
                          UserSchema.DESTROY_USER_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request              request,
                              TransactionContext   tcontext,
                              Value               [] inValues,
                              Value               [] outValues)
        throws XmlException
    {
        // Both stay null unless their element appears, so a request missing either child reaches
        // testNullObject with null. If a child repeats, the later text overwrites the earlier.
        String domainName = null;
        String userName = null;

        XmlReader reader = inValues[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean hasElem = reader.firstChildElement();
             hasElem; hasElem = reader.nextSiblingElement()) {
            // Children from any other namespace, and unknown children in this namespace, both go
            // to handleUnexpectedElement.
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

        // The argument order here is user, then domain, which is the reverse of getGroupsByUser.
        // The whole transaction context is passed rather than its repository connection.
        UserApi.destroyUser(tcontext, userName, domainName);
        writeResponseNoThread(outValues, null);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter out, Object result)
        throws XmlException
    {
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);
        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
