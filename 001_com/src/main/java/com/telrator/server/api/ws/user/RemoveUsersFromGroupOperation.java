/*
 * Removes several users from one group, the reverse pairing of RemoveUserFromGroupsOperation.
 * invokeInternal reads domainName, groupName and userNames, closes the reader, requires all three,
 * and calls UserApi.removeUsersFromGroup with the transaction context. Nothing is returned.
 * writeResponse writes an empty removeUsersFromGroupResponse element and ignores the result.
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

public class RemoveUsersFromGroupOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "removeUsersFromGroup";
    private static final String RESPONSE_NAME  = "removeUsersFromGroupResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";

    private static final String DOMAIN_NAME = "domainName";
    private static final String GROUP_NAME  = "groupName";
    /**
     * Element that lists the users to remove, decoded by UserCoder.readDomainMemberReferenceList.
     */
    private static final String USER_NAMES  = "userNames";
   
    //============================================
    // Constructor
    //============================================
	public RemoveUsersFromGroupOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Binds the request and response names to the UserSchema definitions for this operation.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.REMOVE_USERS_FROM_GROUP_REQUEST,
				          UserSchema.REMOVE_USERS_FROM_GROUP_RESPONSE, 3);
	}

	public int invokeInternal(final Request request, final TransactionContext tcontext, 
						      final Value[] in, final Value[] out) throws XmlException {
		// Process the request
		String  domainName = null;
		String  groupName  = null;
		List members = null;
		final XmlReader xmlReader = in[0].getXmlReader();

        testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        boolean readNextNode = xmlReader.firstChildElement();
		// Each recognised child overwrites its variable, so a repeated element keeps only its last
		// value. Children outside the namespace, or with any other name, go to
		// handleUnexpectedElement.
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <removeUsersFromGroup>
				//   <domainName/>
				//   <groupName>
				//   <userNames>
				// </removeUsersFromGroup>
				
				if (DOMAIN_NAME.equals(xmlReader.getName())) {
					domainName = xmlReader.getAllCharacters();
				} else if (GROUP_NAME.equals(xmlReader.getName())) {
					groupName = xmlReader.getAllCharacters();
				} else if (USER_NAMES.equals(xmlReader.getName())) {
					members = UserCoder.readDomainMemberReferenceList(xmlReader);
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
		// All three arguments are checked after the reader is closed. A request missing userNames
		// is therefore rejected before UserApi is called and no group is touched.
		testNullObject(groupName, GROUP_NAME, NAMESPACE);
		testNullObject(members, USER_NAMES, NAMESPACE);
		
		// Call business logic
		UserApi.removeUsersFromGroup(tcontext, groupName, domainName, members);

		// Return results
		writeResponseNoThread(out, null);
		
		return 0;
	}

	/**
	 * Writes the start and end of the response element with nothing between them, giving an empty
	 * removeUsersFromGroupResponse. result is never read.
	 */
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
