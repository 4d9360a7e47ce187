/*
 * Removes one user from a list of groups. invokeInternal reads domainName, userName and
 * groupNames, closes the reader, and requires all three to be present. It then calls
 * UserApi.removeUserFromGroups with the transaction context. On success it passes null to
 * writeResponseNoThread. writeResponse emits an empty removeUserFromGroupsResponse element,
 * ignores its result argument and makes no writeNamespace call first.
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

public class RemoveUserFromGroupsOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "removeUserFromGroups";
    private static final String RESPONSE_NAME  = "removeUserFromGroupsResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";

    private static final  String DOMAIN_NAME = "domainName";
    private static final  String USER_NAME  = "userName";
    /**
     * Element that holds the groups. It is decoded by UserCoder.readDomainMemberReferenceList, the
     * same reader the other group operations here use for their user lists.
     */
    private static final  String GROUP_NAMES  = "groupNames";
  
    //============================================
    // Constructor
    //============================================
	public RemoveUserFromGroupsOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.REMOVE_USER_FROM_GROUPS_REQUEST,
				          UserSchema.REMOVE_USER_FROM_GROUPS_RESPONSE, 3);
	}

	public int invokeInternal(final Request request, final TransactionContext tcontext, 
						      final Value[] in, final Value[] out) throws XmlException {
		// Process the request
		String  domainName = null;
		String  userName  = null;
		// Stays null unless a groupNames element is present. Unlike GetUsersOperation, only
		// testNullObject checks this list below and no emptiness test is made.
		List memberships = null;
		final XmlReader xmlReader = in[0].getXmlReader();

        testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        boolean readNextNode = xmlReader.firstChildElement();
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <removeUserFromGroups>
				//   <domainName/>
				//   <userName>
				//   <groupNames>
				// </removeUserFromGroups>
				
				if (DOMAIN_NAME.equals(xmlReader.getName())) {
					domainName = xmlReader.getAllCharacters();
				} else if (USER_NAME.equals(xmlReader.getName())) {
					userName = xmlReader.getAllCharacters();
				} else if (GROUP_NAMES.equals(xmlReader.getName())) {
					memberships = UserCoder.readDomainMemberReferenceList(xmlReader);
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
		testNullObject(userName, USER_NAME, NAMESPACE);
		testNullObject(memberships, GROUP_NAMES, NAMESPACE);
		
		// Call business logic
		UserApi.removeUserFromGroups(tcontext, userName, domainName, memberships);

		// Return results
		writeResponseNoThread(out, null);
		
		return 0;
	}

	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
