/*
 * Returns the attribute definitions of one domain type. invokeInternal reads a single domainType
 * child from the request and passes it to testNullObject. It rejects any name holding a lower-case
 * letter with a NotFound ApiException before the repository is touched. Otherwise
 * UserApi.getDomainTypeAttributeDefs supplies an AttributeDefList. writeResponse casts that list
 * back and serializes it through ApiAttributeCoder under an attributeDefs element.
 */
package com.telrator.server.api.ws.user;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDefList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetDomainTypeAttributeDefsOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "getDomainTypeAttributeDefs";
    private final static String RESPONSE_NAME = "getDomainTypeAttributeDefsResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.GET_DOMAIN_TYPE_ATTRIBUTE_DEFS_REQUEST,
                          UserSchema.GET_DOMAIN_TYPE_ATTRIBUTE_DEFS_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request              request,
                              TransactionContext   tcontext,
                              Value               [] inValues,
                              Value               [] outValues)
        throws XmlException
    {
        // Stays null until a domainType element is read, and a second one replaces the first.
        String domainType = null;

        XmlReader reader = inValues[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean hasElem = reader.firstChildElement();
             hasElem; hasElem = reader.nextSiblingElement()) {
            // domainType is the only child accepted; any other child, in this namespace or
            // another, goes to handleUnexpectedElement.
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("domainType".equals(reader.getName()))
                {
                    domainType = reader.getAllCharacters();
                }
                else {
                    handleUnexpectedElement(reader);
                }
            }
            else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        testNullObject(domainType, "domainType", NAMESPACE);
        // domain type names are upper case only; anything else is unknown
        for (int i=0;i<domainType.length();i++){
        	// Each character is tested with Character.isLowerCase, so digits, underscores and
        	// upper-case letters pass. For example, "USER_1" continues, but "User" throws at index
        	// 1 on 's'. An empty string has no characters, so it passes straight through to the
        	// lookup. The rejected name is the exception's only message argument.
        	if (Character.isLowerCase(domainType.charAt(i)))throw new ApiException(
        		"NotFound", 9905001, new Object[]{domainType});
        }
		
        AttributeDefList attrs =
            UserApi.getDomainTypeAttributeDefs(
                            tcontext.getRepositoryConnection(), domainType);
        writeResponseNoThread(outValues, attrs);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter out, Object result)
        throws XmlException
    {
        writeNamespace(out, NAMESPACE);
        // The XML Schema instance namespace is declared alongside the service namespace, and both
        // come before writeStartElement.
        out.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);

        AttributeDefList attrs = 
                (AttributeDefList)result;
        // Attribute definitions are encoded through the shared ApiAttributeCoder rather than
        // UserCoder, which the other operations here use.
        ApiAttributeCoder.writeAttributeDefsList(out,
                                                 "attributeDefs", NAMESPACE,
                                                 attrs);
        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
