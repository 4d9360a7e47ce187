/*
 * Updates a domain's annotation and attributes. invokeInternal reads domainName, an optional
 * annotation and an optional attributes list, closes the reader, and requires only domainName. It
 * then hands everything to UserApi.updateDomain. hasAnnotation becomes true only when an
 * annotation element appears, which separates an absent annotation from one read as empty text.
 * writeResponse declares the namespace and writes an empty updateDomainResponse.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateDomainOperation extends ApiOperation {
	
	//============================================
	// Constants
	//============================================
    private static final String REQUEST_NAME   = "updateDomain";
    private static final String RESPONSE_NAME  = "updateDomainResponse";
    private static final String NAMESPACE      = "http://www.telrator.com/services/system/admin/user";
    
    private static final String DOMAIN_NAME = "domainName";
    private static final String ANNOTATION  = "annotation";
    /**
     * Attribute list element, decoded as a whole by ApiAttributeCoder.readAttributeList.
     */
    private static final String ATTRIBUTES  = "attributes";

    //============================================
    // Constructor
    //============================================
	public UpdateDomainOperation() {
		super();
	}
	
	//============================================
	// Methods
	//============================================
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, UserSchema.UPDATE_DOMAIN_REQUEST, 
					      UserSchema.UPDATE_DOMAIN_RESPONSE, 3);
	}

	public int invokeInternal(final Request request, final TransactionContext tcontext, 
			                  final Value[] in, final Value[] out) throws XmlException {

		// Process the request
		String  domainName  		   = null;
		String  annotation  		   = null;
		// Set only when an annotation element is met, because annotation alone cannot show whether
		// the element was sent. An omitted element gives (null, false); an empty element gives
		// (the getAllCharacters result, true).
		boolean hasAnnotation          = false;
		// Stays null when no attributes element is sent, and in that case reaches
		// UserApi.updateDomain as null.
		AttributeList attributes	   = null;
		
		final XmlReader xmlReader = in[0].getXmlReader();
        testDocumentElement(xmlReader, REQUEST_NAME, NAMESPACE);
        boolean readNextNode = xmlReader.firstChildElement();
		while (readNextNode) {
			if (NAMESPACE.equals(xmlReader.getNamespaceURI())) {
				// <updateDomain>
				//   <domainName/>
				//   <annotation/>
				//   <attributes/>
				// </updateDomain>
				
				if (DOMAIN_NAME.equals(xmlReader.getName())) {
					domainName = xmlReader.getAllCharacters();
				} else if (ANNOTATION.equals(xmlReader.getName())) {
					hasAnnotation = true;
					annotation = xmlReader.getAllCharacters();
				} else if (ATTRIBUTES.equals(xmlReader.getName())) {
					attributes = ApiAttributeCoder.readAttributeList(xmlReader);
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
		
		// Call business logic
		UserApi.updateDomain(tcontext, domainName, attributes, annotation, hasAnnotation);

		// Return results
		writeResponseNoThread(out, null);
		
		return 0;
	}

	public void writeResponse(final XmlWriter writer, final Object result) throws XmlException {
		// Unlike the empty replies of the group operations, this one declares the namespace before
		// the empty element.
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}

}
