/*
 * Fetches several users of a domain by name. invokeInternal collects domainName and a names list
 * from the request, closes the reader, and validates both before calling UserApi.getUsers with the
 * transaction's repository connection. The name list gets a stricter check than a plain null test:
 * it must be present and non-empty, or an IllegalArgument ApiException is raised that carries the
 * domain name and a message. The resulting list goes to writeResponseNoThread, and writeResponse
 * emits it as a users element inside getUsersResponse.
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

public class GetUsersOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "getUsers";
    private static final String RESPONSE_NAME  = "getUsersResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";

    private static final String DOMAIN_NAME = "domainName";
    /**
     * Child element that holds the list of user names, decoded by CommonCoder.readNameList.
     */
    private static final String USER_NAMES = "names";
  
    //============================================
    // Constructor
    //============================================
	public GetUsersOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.GET_USERS_REQUEST, UserSchema.GET_USERS_RESPONSE,
				          3);
	}

	public int invokeInternal(final Request request,
			                  final TransactionContext tcontext,
			                  final Value[] in, final Value[] out) throws XmlException {

		// Process the request
		String  domainName = null;
		List userNames = null;
		final XmlReader xmlReader = in[0].getXmlReader();

		// The root must be getUsers in the operation's namespace before any child is read.
		testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        boolean readNextNode = xmlReader.firstChildElement();
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <getUsers>
				//   <domainName/>
				//   <names>
				// </getUsers>
				
				if (DOMAIN_NAME.equals(xmlReader.getName())) {
					domainName = xmlReader.getAllCharacters();
				} else if (USER_NAMES.equals(xmlReader.getName())) {
					// The whole names element is handed to CommonCoder.readNameList. A second
					// names element replaces the first list instead of adding to it.
					userNames = CommonCoder.readNameList(xmlReader);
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
		// A missing names element (null) and a list with no entries are both rejected.
		// UserApi.getUsers is therefore reached only with at least one name, for example a request
		// holding domainName plus two names.
		if(userNames == null || userNames.isEmpty()){
			throw new ApiException("IllegalArgument", 
					9905015, 
					new Object[]{domainName, "Invalid list of user names."});
		}
		
		// Call business logic
        final List users = UserApi.getUsers(
			tcontext.getRepositoryConnection(), domainName, userNames);

		// Return results
		writeResponseNoThread(out, users);
		
		return 0;
	}

	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		
		UserCoder.writeMemberList(writer, "users", NAMESPACE, (List)result, false);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
