/*
 * Decodes a createDomain request and creates a domain through UserApi, then returns a status
 * response. invokeInternal reads the XML from the first input value into five fields, closes the
 * reader and checks that domainName, domainType and isBlocking are present. It converts isBlocking
 * to a boolean and rejects a false value before the core is called. On success it passes "SUCCESS"
 * to writeResponseNoThread, and the writeResponse override writes it as the status text.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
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

/**
 * Create a domain.
 */
public class CreateDomainOperation extends ApiOperation
{

    // The api request information.
    private static final String REQUEST_NAME = "createDomain";
    private static final String RESPONSE_NAME = "createDomainResponse";
    /**
     * Filters request children and qualifies the response and its status element.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/user";


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        // Ties the request and response names to the create-domain schemas in UserSchema.
        return createInfo(REQUEST_NAME,
            RESPONSE_NAME,
            UserSchema.CREATE_DOMAIN_REQUEST,
            UserSchema.CREATE_DOMAIN_RESPONSE,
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
    	String domainTypeString = null;
    	String annotationString = null;
    	// Stays null when no attributes element is sent, and is passed to the core that way, as is
    	// annotationString.
    	AttributeList attributeList = null;
    	// Kept as raw text until the required check, then converted below.
    	String isBlockingString = null;

        // decode the incoming value.
        XmlReader reader = in[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Walks the root's children in document order; a repeated element replaces the value read
        // earlier.
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if(NAMESPACE.equals(reader.getNamespaceURI()))
            {
                // Plain fields are read as the element's full text; attributes is decoded by
                // ApiAttributeCoder into an AttributeList.
                if("domainName".equals(reader.getName()))
                    domainNameString = reader.getAllCharacters();
                else if("domainType".equals(reader.getName()))
                	domainTypeString = reader.getAllCharacters();
                else if("annotation".equals(reader.getName()))
                    annotationString = reader.getAllCharacters();
                else if("attributes".equals(reader.getName()))
                    attributeList = ApiAttributeCoder.readAttributeList(reader);
                else if("isBlocking".equals(reader.getName()))
                    isBlockingString = reader.getAllCharacters();
                else
                    super.handleUnexpectedElement(reader);
            }
            else
                super.handleUnexpectedElement(reader);
        }
        // All children have been read, so the reader is closed before validation starts.
        reader.close();

        // check mandatory fields
        testNullObject(domainNameString,"domainName",NAMESPACE);
        testNullObject(domainTypeString,"domainType",NAMESPACE);
        // isBlocking is required even though the only value accepted is true.
        testNullObject(isBlockingString,"isBlocking",NAMESPACE);
        // The text is turned into a boolean with ConvertApi, and the request is refused unless it
        // is true.
        boolean isBlocking = ConvertApi.convertBooleanStringToBoolean(isBlockingString);
        // This check comes before the core call, so a request with isBlocking false throws the
        // NotSupported ApiException, creates no domain and writes no response.
        if(!isBlocking)
        	throw new ApiException("NotSupported", 9905000);

        // Invoke the core.
        UserApi.createDomain(tcontext, domainNameString, domainTypeString, annotationString, attributeList);

        // Return response.
        writeResponseNoThread(out, "SUCCESS");
        // Reached only after createDomain returns and the SUCCESS response has been written.
        return 0;
    }


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
     */
    @Override
    public void writeResponse(XmlWriter writer, Object obj) throws XmlException
    {
        // The namespace is written first, so the response root and its status child both use it.
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME,NAMESPACE);
        // Writes the result's toString as the status text; with the "SUCCESS" passed above, the
        // text is SUCCESS.
        writer.writeElement("status",NAMESPACE, obj.toString());
        writer.writeEndElement(RESPONSE_NAME,NAMESPACE);
    }
}
