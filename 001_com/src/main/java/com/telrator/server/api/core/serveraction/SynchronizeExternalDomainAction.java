/*
 * Reads a single domain name attribute and hands it, with the transaction context, to
 * UserApi.synchronizeExternalDomain. Its action name carries ServerApi.UNSUPPORTED_ACTION_PREFIX.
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

/** A server action for synchronizing an external domain into the server.
 */
public class SynchronizeExternalDomainAction extends AbstractServerAction
{
    private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "SynchronizeExternalDomain";
    private static final String ATTR_DOMAIN_NAME = "domainName";

    public SynchronizeExternalDomainAction()
    {
        super(NAME);
    }

    // Description of what attributes are in this server action.
    protected AttributeDefList createAttributeDefs()
    {
        // Declares one attribute, domainName, with default "" and its annotation looked up under
        // "<NAME>.domainName".
        AttributeDefList defs = new AttributeDefList();
        AttributeDef userNameDef = new AttributeDef(ATTR_DOMAIN_NAME, 9,
            1, getAnnotation(NAME + "." + ATTR_DOMAIN_NAME));
        userNameDef.setDefaultValue("");
        defs.add(userNameDef);
        return defs;
    }

    // This is where the server action does it work.
    protected void doServerAction(final TransactionContext tcontext, final Request request,
            final AttributeList attrs, final List<MessageEntry> messages) throws Exception
    {
        // The value is cast and passed on as it is, with no null or empty check here, so those
        // cases are left to UserApi.
        String domainName = (String)getAttributeValue(attrs, ATTR_DOMAIN_NAME);

        UserApi.synchronizeExternalDomain(tcontext, domainName);
    }

    public int requiredRight()
    {
        return 32;
    }
}
