/*
 * Decodes a cancelCreateDomain request, passes the domain name to UserApi.cancelCreateDomain, and
 * returns a response with a status child. invokeInternal reads the XML in the first input value,
 * closes the reader, checks that domainName is present and calls the core. Its result object
 * "SUCCESS" is written by the writeResponse override as the status text.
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

/**
 * Accepts a single child, domainName; any other child goes to handleUnexpectedElement.
 */
public class CancelCreateDomainOperation extends ApiOperation
{

    // The api request information.
    private static final String REQUEST_NAME = "cancelCreateDomain";
    private static final String RESPONSE_NAME = "cancelCreateDomainResponse";
    /**
     * Used to filter request children and to qualify the response and its status element.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/user";


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        // Links the request and response names to the cancel-create-domain schemas from
        // UserSchema.
        return createInfo(REQUEST_NAME,
            RESPONSE_NAME,
            UserSchema.CANCEL_CREATE_DOMAIN_REQUEST,
            UserSchema.CANCEL_CREATE_DOMAIN_RESPONSE,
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

        // decode the incoming value.
        XmlReader reader = in[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Iterates the root's child elements in order; if domainName appears twice, the last one
        // wins.
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if(NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if("domainName".equals(reader.getName()))
                    domainNameString = reader.getAllCharacters();
                else
                    super.handleUnexpectedElement(reader);
            }
            else
                super.handleUnexpectedElement(reader);
        }
        // After this the name is checked, the core cancel runs, and only if it returns without
        // throwing is the SUCCESS status written.
        reader.close();

        // check mandatory fields
        testNullObject(domainNameString,"domainName",NAMESPACE);

        // Invoke the core.
        UserApi.cancelCreateDomain(tcontext, domainNameString);

        // Return response.
        writeResponseNoThread(out, "SUCCESS");
        // By the time this returns, the response has already been written into the output values.
        return 0;
    }


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
     */
    @Override
    public void writeResponse(XmlWriter writer, Object obj) throws XmlException
    {
        // The namespace is written before the start element, so the response and its status child
        // use it.
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME,NAMESPACE);
        // Calls toString on the result, so the object passed in must not be null; here it is the
        // "SUCCESS" string, giving a status element with the text SUCCESS.
        writer.writeElement("status",NAMESPACE, obj.toString());
        writer.writeEndElement(RESPONSE_NAME,NAMESPACE);
    }

}
