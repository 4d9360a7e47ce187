/*
 * Handles an XML request that deletes a filter policy by name. The request's children are scanned
 * for a name element, and then the reader is closed. RowBasedSecurityApi.removeFilterPolicy is
 * called with that name as a Path on the transaction's repository connection, and an empty
 * response element is written. Any exception is turned into an ApiException that carries only the
 * original message.
 */
package com.telrator.server.api.ws.security.rbs;

import com.telrator.common.api.ApiException;
import com.telrator.common.repository.Path;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.XmlApiOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class RbsDeleteFilterPolicyOperation extends XmlApiOperation
{
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";

    private static final String E_REQUEST  = "rbsDeleteFilterPolicy";
    private static final String E_RESPONSE = "rbsDeleteFilterPolicyResponse";
    private static final String E_NAME      = "name";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(E_REQUEST, E_RESPONSE, SecuritySchema.RBS_DELETE_FILTER_POLICY, SecuritySchema.RBS_DELETE_FILTER_POLICY_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        try
        {
            String name   = null;

            // Checks the root element against the request name and namespace; the loop below then
            // runs over its children.
            testElement(reader, E_REQUEST, NAMESPACE);

            for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
            {
                if (!NAMESPACE.equals(reader.getNamespaceURI()))
                    handleUnexpectedElement(reader);

                String elem = reader.getName();

                // Only the name child is recognised, and if it appears more than once the last
                // value wins.
                if (E_NAME.equals(elem))
                    name = reader.getAllCharacters().trim();
                else
                    handleUnexpectedElement(reader);
            }

            reader.close();

            // name is null here when the request had no name element, and it is still wrapped in a
            // Path.
            RowBasedSecurityApi.removeFilterPolicy(tcontext.getRepositoryConnection(), new Path(name));

            writer.writeNamespace(NAMESPACE);
            writer.writeEmptyElement(E_RESPONSE, NAMESPACE);

        }
        catch (Exception e)
        {
            // The cause's message becomes the single message argument; the exception object itself
            // is not passed to ApiException.
            throw new ApiException("Error", 9909999, new Object[] {e.getMessage()});
        }
    }
}
