/*
 * Shuts the server down after a session check, using a delay and a timeout in milliseconds taken
 * from its attributes. createAttributeDefs declares both values with defaults. doServerAction
 * reads them back and passes them, with the request, to ServerApi.shutdown.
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

public class ShutdownServerAction extends AbstractServerAction
{
    private static final String NAME = "ShutdownServer";
    private static final String ATTR_DELAY_MS = "delayMs";
    private static final String ATTR_TIMEOUT_MS = "timeoutMs";
    private static final long DEFAULT_DELAY_MS = 0;
    /**
     * Fifteen seconds: 1000 * 15 = 15000 ms.
     */
    private static final long DEFAULT_MAX_TIME_MS = 1000L * 15;

    public ShutdownServerAction()
    {
        super(NAME);
    }

    /**
     * Declares delayMs with default 0 and timeoutMs with default 15000. Each annotation is looked
     * up under "ShutdownServer.<attribute>", for example "ShutdownServer.delayMs".
     */
    protected AttributeDefList createAttributeDefs()
    {
        AttributeDefList defs = new AttributeDefList();
        AttributeDef delayDef = new AttributeDef(ATTR_DELAY_MS, 7,
            2, getAnnotation(NAME + "." + ATTR_DELAY_MS));
        delayDef.setDefaultValue(new Long(DEFAULT_DELAY_MS));
        defs.add(delayDef);
        AttributeDef timeoutDef = new AttributeDef(ATTR_TIMEOUT_MS, 7,
            2, getAnnotation(NAME + "." + ATTR_TIMEOUT_MS));
        timeoutDef.setDefaultValue(new Long(DEFAULT_MAX_TIME_MS));
        defs.add(timeoutDef);
        return defs;
    }

    protected void doServerAction(final TransactionContext tcontext, final Request request, final AttributeList attrs,
                                  final List<MessageEntry> messages) throws Exception
    {
        // Placed before the attributes are read, so the shutdown call is only reached once this
        // check returns.
        ServerApi.verifySession(tcontext);

        Long delayMsObject = (Long)getAttributeValue(attrs, ATTR_DELAY_MS);
        Long timeoutMsObject = (Long)getAttributeValue(attrs, ATTR_TIMEOUT_MS);
        // A null from getAttributeValue becomes 0 for either setting. For example, with delayMs
        // absent and timeoutMs 5000 the call is shutdown(tcontext, 0, 5000, request).
        long delayMs = (delayMsObject == null ? 0 : delayMsObject.longValue());
        long timeoutMs = (timeoutMsObject == null ? 0 : timeoutMsObject.longValue());

        ServerApi.shutdown(tcontext, delayMs, timeoutMs, request);
    }

    public int requiredRight()
    {
        return 512;
    }
}
