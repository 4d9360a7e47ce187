/*
 * Builds a comma-separated list of connector names, followed by connector group names, from the
 * transaction's repository connection, and returns it as one MessageEntry. The lookups run inside
 * an identity context opened with beginContext. The previous context is restored in the finally
 * block, even when a lookup throws.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GetConnectorNamesAction
    extends AbstractServerAction 
{
    private static final String NAME = "GetConnectorNames";

    public GetConnectorNamesAction() {
        super(NAME);
    }

    @Override
    protected AttributeDefList createAttributeDefs() {
        return new AttributeDefList();
    }

    @Override
    protected void doServerAction(TransactionContext tcontext, Request request,
                                  AttributeList attrs, List<MessageEntry> messages) throws Exception {
        // The connection comes from the caller's transaction and is used for both lookups.
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        List<String> names = new ArrayList<String>();
        SecurityContext prevContext = null;
        try {
            IdentityService idService =
                IdentityService.Provider.getInstance();
            // prevContext is restored below only if this call returned non-null; if beginContext
            // itself throws, nothing is restored.
            prevContext = idService.beginContext(-1974);
            List<Metadata> connectors =
                ResourceApi.getConnectors(repoConn);
            Set<String> connectorGroupNames =
                ResourceApi.getConnectorGroups(repoConn, 0);
            // Either lookup may return null, and a null result simply adds no names.
            if(connectors != null) {
                for(Metadata connector : connectors) {
                    names.add(connector.getName());
                }
            }
            if(connectorGroupNames != null) {
                names.addAll(connectorGroupNames);
            }
        }
        finally {
            if(prevContext != null) {
                IdentityService idService =
                    IdentityService.Provider.getInstance();
                idService.setContext(prevContext);
            }
        }
        // Joins the names with commas and no trailing separator; for example, connectors a and b
        // plus group g1 give a,b,g1. With no names the message text is empty, and duplicates are
        // not removed.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(String name : names) {
            if(first) {
                first = false;
            }
            else {
                builder.append(",");
            }
            builder.append(name);
        }
        MessageEntry entry = new MessageEntry("9901131", NAME, builder.toString(), null);
        messages.add(entry);
    }

    @Override
    public int requiredRight() {
        return 1;
    }
}
