/*
 * Server action that authenticates a user by passing the user name, domain name and password
 * attributes to UserApi.authenticateUser. The action name carries the ServerApi unsupported-action
 * prefix. Each attribute gets an empty-string default.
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

public class AuthenticateUserAction
extends AbstractServerAction
{
	private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "AuthenticateUser";
	
    private static final String ATTR_USER_NAME = "userName";
    private static final String ATTR_DOMAIN_NAME = "domainName";
    private static final String ATTR_PASSWORD = "password";

	public AuthenticateUserAction()
	{
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs()
	{
        final AttributeDefList defs = new AttributeDefList();
        
        AttributeDef def;
        def = new AttributeDef(ATTR_USER_NAME, 9, 1, getAnnotation(NAME+"."+ATTR_USER_NAME));
        // The empty default means that an omitted attribute reaches authenticateUser as "" rather
        // than null.
        def.setDefaultValue("");
        defs.add(def);
        
        def = new AttributeDef(ATTR_DOMAIN_NAME, 9, 1, getAnnotation(NAME+"."+ATTR_DOMAIN_NAME));
        def.setDefaultValue("");
        defs.add(def);
        
        def = new AttributeDef(ATTR_PASSWORD, 9, 1, getAnnotation(NAME+"."+ATTR_PASSWORD));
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
        // The casts expect string values. Any exception from authenticateUser propagates to
        // performServerAction, which turns it into a message and a false result. Success adds no
        // message.
        UserApi.authenticateUser(tcontext,
        		(String)getAttributeValue(attrs, ATTR_USER_NAME), 
        		(String)getAttributeValue(attrs, ATTR_DOMAIN_NAME), 
        		(String)getAttributeValue(attrs, ATTR_PASSWORD));
	}

	@Override
	public int requiredRight()
	{
		return 16;
	}
}
