package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

/** A server action for enabling single node archive on the cluster node.
 */
public class SingleNodeArchiveAction extends AbstractServerAction
{
    private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "SingleNodeArchive";

    public SingleNodeArchiveAction()
    {
        super(NAME);
    }

    // Description of what attributes are in this server action.
    protected AttributeDefList createAttributeDefs()
    {
        // No attributes, so the help text shows "N/A" for this action.
        return null;
    }

    // This is where the server action does it work.
    protected void doServerAction(final TransactionContext tcontext, final Request request,
            final AttributeList attrs, final List<MessageEntry> messages) throws Exception
    {
        ModuleManager moduleManager = tcontext.getModuleManager();
        ServerNode node = moduleManager.getClusterManager().getServerNode();
        // Without a server node there is nothing to enable, so the call is rejected with
        // NotSupported instead of failing later.
        if (node == null) {
            throw new ApiException("NotSupported", 9901403);
        }
        node.enableSingleNodeArchive();
    }

    public int requiredRight()
    {
        return 128;
    }
}
