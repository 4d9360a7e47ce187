/*
 * Lists the repository's domains at a level of detail chosen by the request. invokeInternal
 * requires a single detail child, checked with testNullObject. Its text is passed unchanged to
 * UserApi.getDomains over the transaction's repository connection. The returned DomainList goes to
 * writeResponseNoThread. writeResponse casts its result back to DomainList and writes it through
 * UserCoder.writeDomainList under a domains element.
 */
package com.telrator.server.api.ws.user;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DomainList;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetDomainsOperation extends ApiOperation
{
    private final static String REQUEST_NAME = "getDomains";
    private final static String RESPONSE_NAME = "getDomainsResponse";
    private final static String NAMESPACE = "http://www.telrator.com/services/system/admin/user";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          UserSchema.GET_DOMAINS_REQUEST,
                          UserSchema.GET_DOMAINS_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request              request,
                              TransactionContext   tcontext,
                              Value               [] inValues,
                              Value               [] outValues)
        throws XmlException
    {

        // This method does not interpret the detail text; it stays null if the element is absent,
        // and a repeated element keeps only its last value.
        String detail = null;

        XmlReader reader = inValues[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean hasElem = reader.firstChildElement();
             hasElem; hasElem = reader.nextSiblingElement()) {
            // detail is the only child accepted; anything else, including a detail element in
            // another namespace, goes to handleUnexpectedElement.
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if ("detail".equals(reader.getName()))
                {
                    detail = reader.getAllCharacters();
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
        testNullObject(detail, "detail", NAMESPACE);

        DomainList dList = UserApi.getDomains(tcontext.getRepositoryConnection(), detail);
        writeResponseNoThread(outValues, dList);
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter out, Object result)
        throws XmlException
    {
        writeNamespace(out, NAMESPACE);
        out.writeStartElement(RESPONSE_NAME, NAMESPACE);

        // The cast to DomainList relies on invokeInternal passing the result of getDomains to
        // writeResponseNoThread.
        DomainList domains = (DomainList)result;
        UserCoder.writeDomainList(out, "domains", NAMESPACE, domains);

        out.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
