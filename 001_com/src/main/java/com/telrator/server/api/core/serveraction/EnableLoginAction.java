/*
 * Server action that turns login on or off for a named user by passing the name and a Boolean flag
 * to UserApi.enableLogin. The name carries the unsupported-action prefix, and both attributes are
 * strings with empty-string defaults.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class EnableLoginAction
extends AbstractServerAction
{
	private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "EnableLogin";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_FLAG = "flag";

    public EnableLoginAction()
    {
        super(NAME);
    }

	@Override
	protected AttributeDefList createAttributeDefs()
	{
        final AttributeDefList defs = new AttributeDefList();
        
        AttributeDef def;
        def = new AttributeDef(ATTR_NAME, 9, 1, getAnnotation(NAME+"."+ATTR_NAME));
        def.setDefaultValue("");
        defs.add(def);
        
        def = new AttributeDef(ATTR_FLAG, 9, 1, getAnnotation(NAME+"."+ATTR_FLAG));
        def.setDefaultValue("");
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
        // An omitted name arrives as the empty default rather than null.
        final String name = (String)getAttributeValue(attrs, ATTR_NAME);
        // The Boolean string constructor yields true only for "true", ignoring case, so the empty
        // default, "yes" or "1" all give false.
        final Boolean flag = new Boolean( (String)getAttributeValue(attrs, ATTR_FLAG) );

        UserApi.enableLogin(tcontext, name, flag);
	}

	@Override
	public int requiredRight()
	{
		return 128;
	}
}
