/*
 * Serves the getUser request. invokeInternal checks the root element and walks its children, then
 * asks UserApi for the user bound to the transaction's repository connection. It copies that
 * user's fields into an ApiMember and passes the member to writeResponseNoThread. writeResponse
 * writes an ApiMember result through UserCoder inside a getUserResponse element. Only in[0] is
 * read, and invokeInternal returns 0 after handing over the result.
 */
package com.telrator.server.api.ws.user;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiMember;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.repository.User;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetUserOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "getUser";
    private static final String RESPONSE_NAME  = "getUserResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";
  
    //============================================
    // Constructor
    //============================================
	public GetUserOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		// Binds the getUser request and response names to their UserSchema definitions for
		// registration.
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.GET_USER_REQUEST, UserSchema.GET_USER_RESPONSE,
				            3);
	}

	public int invokeInternal(final Request request, final TransactionContext tcontext, 
			                  final Value[] in, final Value[] out) throws XmlException {

		// Process the request
		final XmlReader xmlReader = in[0].getXmlReader();

        testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        // Every child element goes to handleUnexpectedElement, in the namespace or outside it. The
        // request therefore takes no arguments, and which user is returned depends only on the
        // repository connection.
        boolean readNextNode = xmlReader.firstChildElement();
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <GetUser>
				// </GetUser>
				
				handleUnexpectedElement(xmlReader);
			} else {
				// Handle unknown namespace
				handleUnexpectedElement(xmlReader);
			}
            readNextNode = xmlReader.nextSiblingElement();
		}

		// Release the xml reader inside the In value
        xmlReader.close();
        
		// End of request processing

		// Call business logic
        final User user = UserApi.getUser(tcontext.getRepositoryConnection());

		// Return results
        final ApiMember member = new ApiMember();
        // The domain name is read through user.getDomain(), so the user returned by UserApi must
        // have a domain or this step fails.
        member.setId(user.getId());
        member.setName(user.getName());
        member.setDomainName(user.getDomain().getName());
        member.setAnnotation(user.getAnnotation());
        
        member.setMemberReferences(null);	// Not used for a user
        // Explicit and inherited rights go into separate fields of the member, so both sets reach
        // the response unmerged.
        member.setRights(user.getExplicitRights());
        member.setInheritedRights(user.getInheritedRights());
        member.setLocked(user.isLocked());
		writeResponseNoThread(out, member);
		
		return 0;
	}

	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		
		// result must be an ApiMember, the type invokeInternal hands to writeResponseNoThread, or
		// this cast throws ClassCastException.
		UserCoder.writeMember(writer, (ApiMember)result, false);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
