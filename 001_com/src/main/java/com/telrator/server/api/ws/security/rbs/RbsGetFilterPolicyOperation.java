/*
 * Returns a single filter policy looked up by name. The request's name and procedureName children
 * are read, the reader is closed, and RowBasedSecurityApi.getFilterPolicy is called with the
 * transaction context and the name. The response element wraps a policy element whose content
 * FilterPolicy.write produces. It stays empty when no policy comes back, and any exception becomes
 * an ApiException with the original message.
 */
package com.telrator.server.api.ws.security.rbs;

import com.telrator.common.api.ApiException;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.rbs.FilterPolicy;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RbsGetFilterPolicyOperation extends XmlApiOperation
{
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";

    private static final String E_REQUEST  = "rbsGetFilterPolicy";
    private static final String E_RESPONSE = "rbsGetFilterPolicyResponse";
    private static final String E_NAME      = "name";
    private static final String E_PROCNAME   = "procedureName";
    private static final String E_POLICY     = "policy";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(E_REQUEST, E_RESPONSE, SecuritySchema.RBS_GET_FILTER_POLICY, SecuritySchema.RBS_GET_FILTER_POLICY_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        try
        {
            String  name     = null;
            String  procName = null;

            // When the root is not the expected request element, no children are read and the
            // reader goes to handleUnexpectedElement.
            if (testElement(reader, E_REQUEST, NAMESPACE))
            {
                for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
                {
                    if (!NAMESPACE.equals(reader.getNamespaceURI()))
                        handleUnexpectedElement(reader);

                    String elemName = reader.getName();
                    // Both recognised children are trimmed, and a repeated element keeps its last
                    // value.
                    if (E_NAME.equals(elemName))
                        name = reader.getAllCharacters().trim();
                    else if (E_PROCNAME.equals(elemName))
                        procName = reader.getAllCharacters().trim();
                    else
                        handleUnexpectedElement(reader);
                }
            }
            else
                handleUnexpectedElement(reader);

            reader.close();

            FilterPolicy policy = null;

            // Unlike the other operations here, this call takes the whole transaction context
            // rather than its repository connection.
            policy = RowBasedSecurityApi.getFilterPolicy(tcontext, name);

            writeNamespace(writer, NAMESPACE);
            writer.writeStartElement(E_RESPONSE, NAMESPACE);

            // A null result still produces an empty response element, so a missing policy shows as
            // the absence of the policy child rather than as an error.
            if (policy != null)
            {
                writer.writeStartElement(E_POLICY, NAMESPACE);
                // FilterPolicy writes its own content, and this method writes the policy wrapper
                // element around it.
                policy.write(writer);
                writer.writeEndElement(E_POLICY, NAMESPACE);
            }

            writer.writeEndElement(E_RESPONSE, NAMESPACE);

        }
        catch (Exception e)
        {
            throw new ApiException("Error", 9909999, new Object[] {e.getMessage()});
        }
    }
}
