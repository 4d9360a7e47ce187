/*
 * Decodes an addUserToGroups request, adds one user to a list of groups through UserApi, and
 * answers with an empty response element. invokeInternal reads the XML in the first input value
 * child by child, closes the reader, checks the required fields and then calls the core. It
 * finishes with writeResponseNoThread, which pairs with the writeResponse override below. The
 * three name constants tie the procedure info, the request parsing and the response together.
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

/**
 * Add a user to groups.
 */
public class AddUserToGroupsOperation extends ApiOperation
{

    // The api request information.
    private static final String REQUEST_NAME = "addUserToGroups";
    private static final String RESPONSE_NAME = "addUserToGroupsResponse";
    /**
     * Used both to filter request children and to write the response; a child with a matching
     * local name but another namespace still goes to handleUnexpectedElement.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/user";


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        // The names given here have to match the root that invokeInternal tests and the element
        // that writeResponse emits.
        return createInfo(REQUEST_NAME,
            RESPONSE_NAME,
            UserSchema.ADD_USER_TO_GROUPS_REQUEST,
            UserSchema.ADD_USER_TO_GROUPS_RESPONSE,
            3);
    }


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#invokeInternal(com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[])
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
      Value[] in, Value[] out) throws XmlException
    {
        String domainNameString = null;
        String userNameString = null;
        List memberships = null;

        // decode the incoming value.
        XmlReader reader = in[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Visits the root's child elements in document order until nextSiblingElement returns
        // false; if a name repeats, the later element overwrites the earlier value.
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if(NAMESPACE.equals(reader.getNamespaceURI()))
            {
                // domainName and userName are taken as the element's full text; groupNames is
                // decoded by UserCoder into a list that is passed to the core as is.
                if("domainName".equals(reader.getName()))
                    domainNameString = reader.getAllCharacters();
                else if("userName".equals(reader.getName()))
                    userNameString = reader.getAllCharacters();
                else if("groupNames".equals(reader.getName()))
                    memberships = UserCoder.readDomainMemberReferenceList(reader);
                else
                    super.handleUnexpectedElement(reader);
            }
            else
                super.handleUnexpectedElement(reader);
        }
        // The reader is closed before the checks, so it is already closed whatever they do.
        reader.close();

        // check mandatory fields
        testNullObject(domainNameString,"domainName", NAMESPACE);
        // Only these two names are checked, so with no groupNames element memberships reaches the
        // core as null.
        testNullObject(userNameString,"userName", NAMESPACE);

        // Invoke the core.
        UserApi.addUserToGroups(tcontext, domainNameString, userNameString, memberships);

        // Return response.
        writeResponseNoThread(out, null);
        // writeResponse ignores its result argument, so the null passed above carries nothing.
        return 0;
    }


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
     */
    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException
    {
        // An element that is started and ended at once with nothing between, such as an empty
        // addUserToGroupsResponse element in the request namespace.
        writer.writeStartElement(RESPONSE_NAME,NAMESPACE);
        writer.writeEndElement(RESPONSE_NAME,NAMESPACE);
    }
}
