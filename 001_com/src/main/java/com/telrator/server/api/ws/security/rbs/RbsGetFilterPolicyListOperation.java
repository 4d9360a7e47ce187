/*
 * Answers a request for every filter policy in the repository and ignores the request body. After
 * closing the reader it fetches the list from RowBasedSecurityApi and writes a response element
 * that holds a filterPolicyList. That list has one filterPolicy per entry, giving the policy's
 * name, procedure path, enabled flag and the paths it is assigned to. Failures from the repository
 * call or from writing become an ApiException with the original message.
 */
package com.telrator.server.api.ws.security.rbs;

import com.telrator.common.api.ApiException;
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

import java.util.List;

public class RbsGetFilterPolicyListOperation extends XmlApiOperation
{
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/security";

    private static final String E_RESPONSE = "rbsGetFilterPolicyListResponse";
    private static final String E_POLICY     = "filterPolicy";
    private static final String E_POLICYLIST = "filterPolicyList";
    private static final String E_NAME      = "name";
    private static final String E_ENABLED    = "enabled";
    private static final String E_PROC_PATH = "procedure";
    private static final String E_ASSN_PATH = "assignment";
    private static final String E_ASSN_PATHLIST = "assignmentList";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        // The request element name is given inline because invokeXml never reads it.
        return createInfo("rbsGetFilterPolicyList", E_RESPONSE, SecuritySchema.RBS_GET_FILTER_POLICY_LIST, SecuritySchema.RBS_GET_FILTER_POLICY_LIST_RESPONSE, 3);
    }

    @Override
    public void invokeXml(Request request, TransactionContext tcontext, XmlReader reader, XmlWriter writer) throws XmlException
    {
        // NOTE: this operation doesn't use any of the path or names in the incoming document

        try
        {
            // Closed straight away, since nothing in the request is read.
            reader.close();

            List<FilterPolicy> list = null;

            list = RowBasedSecurityApi.getFilterPolicyList(tcontext.getRepositoryConnection());

            writeNamespace(writer, NAMESPACE);
            writer.writeStartElement(E_RESPONSE, NAMESPACE);

            writer.writeStartElement(E_POLICYLIST, NAMESPACE);

            // An empty list yields an empty filterPolicyList element, while a null list would
            // throw when iterated and be reported through the catch below.
            for (FilterPolicy policy : list)
            {
                writer.writeStartElement(E_POLICY, NAMESPACE);
                writer.writeElement(E_NAME,      NAMESPACE, policy.getName());
                // The procedure value is the policy's folder path with the policy name appended as
                // a last segment, rendered by Path.toString.
                writer.writeElement(E_PROC_PATH, NAMESPACE, new Path(new Path(policy.getFolder()), policy.getName()).toString());
                // Written as the literal text true or false.
                writer.writeElement(E_ENABLED,   NAMESPACE, new Boolean(policy.isEnabled()).toString());

                writer.writeStartElement(E_ASSN_PATHLIST, NAMESPACE);

                // Each assignment string is written unchanged, in the order getAssignments returns
                // it, and a policy with no assignments gets an empty assignmentList.
                for (String path : policy.getAssignments())
                    writer.writeElement(E_ASSN_PATH, NAMESPACE, path);

                writer.writeEndElement(E_ASSN_PATHLIST, NAMESPACE);

                writer.writeEndElement(E_POLICY, NAMESPACE);
            }

            writer.writeEndElement(E_POLICYLIST, NAMESPACE);

            writer.writeEndElement(E_RESPONSE, NAMESPACE);

        }
        catch (Exception e)
        {
            throw new ApiException("Error", 9909999, new Object[] {e.getMessage()});
        }
    }
}
