/*
 * Decodes a createGroup request and creates a group through UserApi, then returns an empty
 * response element. invokeInternal reads domain name, group name, explicit rights and annotation
 * from the XML in the first input value, closes the reader and requires only the two names. Rights
 * that are missing default to 0. The reply goes through writeResponseNoThread and the
 * writeResponse override, which share the name constants.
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

/**
 * Create a group.
 */
public class CreateGroupOperation extends ApiOperation
{

    // The api request information.
    private static final String REQUEST_NAME = "createGroup";
    private static final String RESPONSE_NAME = "createGroupResponse";
    /**
     * Only children in this namespace are recognised; the response is written in it too.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/user";


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        // Pairs the request and response names with the create-group schemas from UserSchema.
        return createInfo(REQUEST_NAME,
            RESPONSE_NAME,
            UserSchema.CREATE_GROUP_REQUEST,
            UserSchema.CREATE_GROUP_RESPONSE,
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
        String groupNameString = null;
        // Stays 0 when no explicitRights element is sent; otherwise it holds whatever int
        // ConvertApi.convertRights makes from the element's text.
        int rights = 0;
        // Optional; stays null if absent and goes to the core unchanged.
        String annotationString = null;

        // decode the incoming value.
        XmlReader reader = in[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Reads the root's children in order; a repeated element overwrites the earlier value.
        for(boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if(NAMESPACE.equals(reader.getNamespaceURI()))
            {
                // Names and annotation are taken as full element text; explicitRights is converted
                // as soon as it is read.
                if("domainName".equals(reader.getName()))
                    domainNameString = reader.getAllCharacters();
                else if("groupName".equals(reader.getName()))
                	groupNameString = reader.getAllCharacters();
                else if("explicitRights".equals(reader.getName()))
                	rights = ConvertApi.convertRights(reader.getAllCharacters());
                else if("annotation".equals(reader.getName()))
                    annotationString = reader.getAllCharacters();
                else
                    super.handleUnexpectedElement(reader);
            }
            else
                super.handleUnexpectedElement(reader);
        }
        // Parsing is over, so the reader is closed before the required fields are checked.
        reader.close();

        // check mandatory fields
        testNullObject(domainNameString,"domainName",NAMESPACE);
        // Only the two names are required. The core call below takes the group name before the
        // domain name, so domainName d1 and groupName g1 become createGroup(tcontext, "g1", "d1",
        // rights, annotation).
        testNullObject(groupNameString,"groupName",NAMESPACE);

        // Invoke the core.
        UserApi.createGroup(tcontext, groupNameString, domainNameString, rights, annotationString);

        // Return response.
        writeResponseNoThread(out, null);
        // The null result passed above is never read, because writeResponse ignores its argument.
        return 0;
    }


    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
     */
    @Override
    public void writeResponse(XmlWriter writer, Object obj) throws XmlException
    {
        // The namespace is written before the empty response root.
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME,NAMESPACE);
        writer.writeEndElement(RESPONSE_NAME,NAMESPACE);
    }

}
