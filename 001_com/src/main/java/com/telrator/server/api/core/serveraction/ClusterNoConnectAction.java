/*
 * Server action that sets the cluster no-connect state. After verifying the session, it reads the
 * Boolean enabled attribute and the scope string and passes them, together with the request, to
 * ServerApi.setClusterNoConnect. The name carries the unsupported-action prefix. Neither attribute
 * is marked required or given a default.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class ClusterNoConnectAction
extends AbstractServerAction
{
    private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "ClusterNoConnect";

    private static final String ATTR_ENABLED = "enabled";
    private static final String ATTR_SCOPE = "scope";

    public ClusterNoConnectAction()
    {
    	super(NAME);
    }

	@Override
	protected AttributeDefList createAttributeDefs()
	{
        final AttributeDefList defs = new AttributeDefList();
        
        AttributeDef def;
        def = new AttributeDef(ATTR_ENABLED, 1, 2, getAnnotation(NAME+"."+ATTR_ENABLED));
        defs.add(def);
        
        def = new AttributeDef(ATTR_SCOPE, 9, 2, getAnnotation(NAME+"."+ATTR_SCOPE));
        defs.add(def);
        
        return defs;
	}

	@Override
	protected void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception
	{
        // The session check comes first, so a failed check ends the action before any attribute is
        // read.
        ServerApi.verifySession(tcontext);

        final Boolean enabledObject = (Boolean)getAttributeValue(attrs, ATTR_ENABLED);
        final String scope = (String)getAttributeValue(attrs, ATTR_SCOPE);
        
        // enabled is not marked required in its definition, so its presence is checked here. The
        // IllegalArgumentException is reported by performServerAction under the generic code
        // 9901096.
        if ( enabledObject == null )
            throw new IllegalArgumentException("Missing required element: enabled");

        ServerApi.setClusterNoConnect(tcontext, enabledObject, scope, request);
	}

	@Override
	public int requiredRight()
	{
		return 128;
	}
}
