/*
 * Creates or updates a filter policy from an XML request. The request's first child must be a
 * policy element, which FilterPolicy builds from the reader, and an optional originalPath sibling
 * may follow. After the reader is closed, the policy and that path go to
 * RowBasedSecurityApi.upsertFilterPolicy on the repository connection, and an empty response
 * element is written. Any exception is turned into an ApiException carrying the original message.
 */
package com.telrator.server.api.ws.security.rbs;

import com.telrator.common.api.ApiException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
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

public class RbsWriteFilterPolicyOperation extends XmlApiOperation
{
    /**
     * Used only for debug tracing around the read and the upsert, and each message is guarded by
     * isDebug.
     */
    private static Logger logger = Logger.getLogger(RbsWriteFilterPolicyOperation.class);

    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";

    private static final String E_REQUEST  = "rbsWriteFilterPolicy";
    private static final String E_RESPONSE = "rbsWriteFilterPolicyResponse";
    private static final String E_POLICY   = "policy";
    private static final String E_ORIGPATH  = "originalPath";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(E_REQUEST, E_RESPONSE, SecuritySchema.RBS_WRITE_FILTER_POLICY, SecuritySchema.RBS_WRITE_FILTER_POLICY_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        try
        {
            FilterPolicy policy = null;
            String originalPath = null;

            if (NAMESPACE.equals(reader.getNamespaceURI())
                    && E_REQUEST.equals(reader.getName())
                    && reader.firstChildElement())
            {
                if (E_POLICY.equals(reader.getName()) && NAMESPACE.equals(reader.getNamespaceURI()))
                {
                    if (logger.isDebug())
                        logger.debug("Reading incoming filter policy upsert.");
                    // The reader is handed to the FilterPolicy constructor, and the sibling check
                    // below continues from whatever position the constructor leaves it in.
                    policy = new FilterPolicy(reader);
                }
                else
                    handleUnexpectedElement(reader);
            }
            else
                handleUnexpectedElement(reader);

            // originalPath is optional: when no further sibling exists, or that sibling is not
            // originalPath in this namespace, the value stays null.
            if (reader.nextSiblingElement() && NAMESPACE.equals(reader.getNamespaceURI()) && E_ORIGPATH.equals(reader.getName()))
            {
                originalPath = reader.getAllCharacters();

                // Trimmed only when getAllCharacters returned text.
                if (originalPath != null)
                    originalPath = originalPath.trim();
            }

            reader.close();

            if (logger.isDebug())
                logger.debug("Incoming upsert read -- beginning upsert proper");

            // A null originalPath is passed on as null rather than wrapped in a Path, while a
            // present value such as " a/b " reaches Path trimmed to "a/b".
            RowBasedSecurityApi.upsertFilterPolicy(tcontext.getRepositoryConnection(),
                                               policy,
                                               (originalPath == null) ? null : new Path(originalPath));

            if (logger.isDebug())
                logger.debug("Incoming upsert finished.");

            writeNamespace(writer, NAMESPACE);
            writer.writeEmptyElement(E_RESPONSE, NAMESPACE);
        }
        catch (Exception e)
        {
            throw new ApiException("Error", 9909999, new Object[] {e.getMessage()});
        }
    }
}
