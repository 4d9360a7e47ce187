/*
 * Changes a group's members, explicit rights and annotation. invokeInternal reads up to five
 * children, closes the reader, and requires only domainName and groupName. It passes the other
 * values, each possibly null, to UserApi.updateGroup with the transaction context. The rights text
 * goes through ConvertApi.convertRights while parsing, so anything that call raises happens before
 * the required-argument checks and before any update. writeResponse emits an empty
 * updateGroupResponse and ignores the result.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.ConvertApi;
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

public class UpdateGroupOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "updateGroup";
    private static final String RESPONSE_NAME  = "updateGroupResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";

    private static final  String DOMAIN_NAME = "domainName";
    private static final  String GROUP_NAME  = "groupName";
    private static final  String USER_NAMES  = "userNames";
    private static final  String EXPLICIT_RIGHTS = "explicitRights";
    private static final  String ANNOTATION = "annotation";
  
    //============================================
    // Constructor
    //============================================
	public UpdateGroupOperation() {
		super();
	}

	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.UPDATE_GROUP_REQUEST,
				          UserSchema.UPDATE_GROUP_RESPONSE, 3);
	}

	public int invokeInternal(final Request request, final TransactionContext tcontext, 
						      final Value[] in, final Value[] out) throws XmlException {
		// Process the request
		String  domainName = null;
		String  groupName  = null;
		// userNames, explicitRights and annotation start as null and stay null when their element
		// is absent. updateGroup receives them that way.
		List userNames = null;
		Integer explicitRights = null;
		String  annotation = null;
		// True only once an annotation element is read. This keeps an omitted annotation (null,
		// false) apart from one sent with empty content.
		boolean hasAnnotation = false;
		final XmlReader xmlReader = in[0].getXmlReader();

        testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        boolean readNextNode = xmlReader.firstChildElement();
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <updateGroup>
				//   <domainName/>
				//   <groupName>
				//   <userNames>
				//   <explicitRights>
				//   <annotation>
				// </updateGroup>
				
				if (DOMAIN_NAME.equals(xmlReader.getName())) {
					domainName = xmlReader.getAllCharacters();
				} else if (GROUP_NAME.equals(xmlReader.getName())) {
					groupName = xmlReader.getAllCharacters();
				} else if (USER_NAMES.equals(xmlReader.getName())) {
					userNames = UserCoder.readDomainMemberReferenceList(xmlReader);
				} else if (EXPLICIT_RIGHTS.equals(xmlReader.getName())) {
					// Stored as an Integer rather than an int, so null remains available for a
					// request without explicitRights.
					explicitRights = ConvertApi.convertRights(xmlReader.getAllCharacters());
				} else if (ANNOTATION.equals(xmlReader.getName())) {
					annotation = xmlReader.getAllCharacters();
					hasAnnotation = true;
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
		// Only the two names are mandatory. A request naming just the group and the domain reaches
		// updateGroup with every optional value null and hasAnnotation false.
		testNullObject(groupName, GROUP_NAME, NAMESPACE);
		
		// Call business logic
		UserApi.updateGroup(tcontext, groupName, domainName, userNames, 
				explicitRights, annotation, hasAnnotation);

		// Return results
		writeResponseNoThread(out, null);
		
		return 0;
	}

	/**
	 * Writes an empty updateGroupResponse with no preceding writeNamespace call. result is never
	 * read.
	 */
	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
