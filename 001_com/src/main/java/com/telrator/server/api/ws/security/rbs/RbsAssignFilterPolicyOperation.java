/*
 * Handles an XML request that assigns a named filter policy to a target or removes it from that
 * target. invokeXml walks the request element's children to collect the name, target and
 * operation, then closes the reader. It passes these values to
 * RowBasedSecurityApi.assignFilterPolicy on the transaction's repository connection and writes an
 * empty response element. Any exception along the way, including one raised while parsing, comes
 * out wrapped in an XmlException.
 */
package com.telrator.server.api.ws.security.rbs;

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

public class RbsAssignFilterPolicyOperation extends XmlApiOperation
{
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";

    private static final String E_REQUEST  = "rbsAssignFilterPolicy";
    private static final String E_RESPONSE = "rbsAssignFilterPolicyResponse";
    private static final String E_NAME      = "name";
    private static final String E_TARGET     = "target";
    private static final String E_OPERATION = "operation";
    /**
     * The operation element's trimmed text is matched against these two values ignoring case, so
     * "assign", "Assign" and "ASSIGN" all select assignment.
     */
    private static final String ENUM_ASSIGN = "ASSIGN";
    private static final String ENUM_REMOVE = "REMOVE";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        // Registers the request and response element names with their schema entries; the final
        // argument is passed to createInfo as given.
        return createInfo(E_REQUEST, E_RESPONSE, SecuritySchema.RBS_ASSIGN_FILTER_POLICY, SecuritySchema.RBS_ASSIGN_FILTER_POLICY_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        try
        {
            String name   = null;
            String target = null;
            // Defaults to assigning, so a request that omits the operation element assigns the
            // policy; name and target stay null if their elements are absent.
            boolean isAssign = true;
            
            if (testElement(reader, E_REQUEST, NAMESPACE))
            {
                for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
                {
                    // A child from any other namespace goes to handleUnexpectedElement before its
                    // local name is looked at.
                    if (!NAMESPACE.equals(reader.getNamespaceURI()))
                        handleUnexpectedElement(reader);

                    String elemName = reader.getName();

                    if (E_NAME.equals(elemName))
                        name = reader.getAllCharacters().trim();
                    else if (E_TARGET.equals(elemName))
                        target = reader.getAllCharacters().trim();
                    else if (E_OPERATION.equals(elemName))
                    {
                        String assnVal = reader.getAllCharacters().trim();

                        // Any other trimmed text goes to handleUnexpectedElement and leaves
                        // isAssign as it was.
                        if (ENUM_ASSIGN.equalsIgnoreCase(assnVal))
                            isAssign = true;
                        else if (ENUM_REMOVE.equalsIgnoreCase(assnVal))
                            isAssign = false;
                        else
                            handleUnexpectedElement(reader);
                    }
                    else
                        handleUnexpectedElement(reader);
                }
            }
            else
                handleUnexpectedElement(reader);

            // Closing here, before the repository call, means the whole request has been read
            // before any change is made.
            reader.close();

            RowBasedSecurityApi.assignFilterPolicy(tcontext.getRepositoryConnection(),
                                               new Path(name),
                                               target,
                                               isAssign);

            writeNamespace(writer, NAMESPACE);
            writer.writeEmptyElement(E_RESPONSE, NAMESPACE);

        }
        catch (Exception e)
        {
            // Wrapping keeps the declared XmlException signature while letting repository and
            // parsing failures reach the caller with their cause.
            throw new XmlException(e);
        }
    }
}
