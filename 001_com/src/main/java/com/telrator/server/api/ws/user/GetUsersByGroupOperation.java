/*
 * Lists the users of one group. invokeInternal reads domainName and groupName from the request's
 * children and closes the reader. It rejects a request missing either value through
 * testNullObject, then asks UserApi.getUsersByGroup for the users over the transaction's
 * repository connection. The list goes to writeResponseNoThread, and writeResponse writes it as a
 * users element inside getUsersByGroupResponse, both in the operation's namespace.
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

public class GetUsersByGroupOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "getUsersByGroup";
    private static final String RESPONSE_NAME  = "getUsersByGroupResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";

    /**
     * Local names of the two required child elements. They are also the argument names reported by
     * testNullObject.
     */
    private static final String DOMAIN_NAME = "domainName";
    private static final String GROUP_NAME  = "groupName";
  
    //============================================
    // Constructor
    //============================================
	public GetUsersByGroupOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	protected int invokeInternal(final Request request,
			                     final TransactionContext tcontext,
			                     final Value[] in, final Value[] out) throws XmlException {

		// Process the request
		String  domainName = null;
		String  groupName  = null;
		final XmlReader xmlReader = in[0].getXmlReader();

        testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        boolean readNextNode = xmlReader.firstChildElement();
		// Children may arrive in any order. If an element repeats, the last one wins, because each
		// match simply reassigns its variable.
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <GetUsersByGroup>
				//   <domainName/>
				//   <groupName>
				// </GetUsersByGroup>
				
				if (DOMAIN_NAME.equals(xmlReader.getName())) {
					domainName = xmlReader.getAllCharacters();
				} else if (GROUP_NAME.equals(xmlReader.getName())) {
					groupName = xmlReader.getAllCharacters();
				} else {
					// Handle unexpected element
					handleUnexpectedElement(xmlReader);
				}				
			} else {
				// Handle unknown namespace
				handleUnexpectedElement(xmlReader);
			}
            readNextNode = xmlReader.nextSiblingElement();
		}

		// Release the xml reader inside the In value
        xmlReader.close();
        
		// End of request processing

		// Validate request arguments
		testNullObject(domainName, DOMAIN_NAME, NAMESPACE);
		// Both checks run only after the whole document has been read and the reader closed, so
		// the order of elements in the request does not matter.
		testNullObject(groupName, GROUP_NAME, NAMESPACE);
		
		// Call business logic
        final List users = UserApi.getUsersByGroup(tcontext.getRepositoryConnection(),
        		domainName, groupName);

		// Return results
		writeResponseNoThread(out, users);
		
		return 0;
	}

	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.GET_USERS_BY_GROUP_REQUEST,
				          UserSchema.GET_USERS_BY_GROUP_RESPONSE, 3);
	}

	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		
		// result must be a List, as invokeInternal passes it. The list is wrapped in a users
		// element in the same namespace.
		UserCoder.writeMemberList(writer, "users", NAMESPACE, (List)result, false);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
