/*
 * Closes sessions by id with reason TERMINATED. Every id is checked first: sessions owned by the
 * calling user pass, and any other session requires effective right 512 on the transaction's
 * repository connection. Only after all checks does a second pass close each session still found,
 * after which one reply message is added.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.util.List;

public class TerminateSessionsAction extends AbstractServerAction
{
    private static final String NAME = "TerminateSessions";
    private static final String ATTR_SESSION_IDS = "sessionIds";

    private static final AuthorizationManager azm =
        AuthorizationManager.Provider.getInstance();

    public TerminateSessionsAction()
    {
        super(NAME);
    }

    protected AttributeDefList createAttributeDefs()
    {
        AttributeDefList defs = new AttributeDefList();
        AttributeDef delayDef = new AttributeDef(ATTR_SESSION_IDS, 27,
            2, getAnnotation(NAME + "." + ATTR_SESSION_IDS));
        delayDef.setRequired(true);
        defs.add(delayDef);
        return defs;
    }

    protected void doServerAction(final TransactionContext tcontext, final Request request, final AttributeList attrs,
                                  final List<MessageEntry> messages) throws Exception
    {
        long[] sessionIds = (long[])getAttributeValue(attrs, ATTR_SESSION_IDS);
        // A null array fails with NotFound naming sessionIds before any session is looked up.
        if (sessionIds == null) {
            throw new ApiException("NotFound", 9901056,
                new Object[] { ATTR_SESSION_IDS });
        }

        // Verify user permission to terminate all sessions
        SessionManager smgr = SessionManager.Provider.getInstance();
        IdentityService iservice = IdentityService.Provider.getInstance();
        int user = iservice.getUserIdInContext();
        // Each session is fetched from the SessionManager afresh in both passes, with no snapshot,
        // so one that is gone by the second pass returns null there and is skipped.
        for (long sessionId : sessionIds) {
            Session session = smgr.getSession(sessionId);
            // we only allow users to terminate their own sessions without a permission
            if (session != null && session.getUserId() != user) {
                azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 512);
            }
        }

        // Terminate the sessions
        for (long sessionId : sessionIds) {
            // Ids without a session are skipped without error. For ids {3, 3}, the same session is
            // looked up and closed twice.
            Session session = smgr.getSession(sessionId);
            if (session != null) {
                session.close(Session.REASON_TERMINATED);
            }
        }

        // reply message
        MessageEntry entry = new MessageEntry("9901131", NAME, "Session(s) terminated", null);
        messages.add(entry);
    }

    public int requiredRight()
    {
        return 512;
    }
}
