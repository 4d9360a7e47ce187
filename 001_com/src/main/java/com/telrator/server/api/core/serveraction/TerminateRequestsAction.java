/*
 * Cancels and closes active requests by id. The active requests are copied once into a map keyed
 * by request id. Every requested id is checked against that map before any request is touched.
 * Requests owned by the calling user need no extra right; one owned by another user triggers an
 * effective-right check for 512. Ids with no active request are skipped, and a reply message is
 * added after both loops.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminateRequestsAction extends AbstractServerAction
{
    private static final String NAME = "TerminateRequests";
    private static final String ATTR_REQUEST_IDS = "requestIds";

    private static final AuthorizationManager azm =
        AuthorizationManager.Provider.getInstance();

    public TerminateRequestsAction()
    {
        super(NAME);
    }

    protected AttributeDefList createAttributeDefs()
    {
        AttributeDefList defs = new AttributeDefList();
        // requestIds is marked required and is the only definition in the list.
        AttributeDef delayDef = new AttributeDef(ATTR_REQUEST_IDS, 27,
            2, getAnnotation(NAME + "." + ATTR_REQUEST_IDS));
        delayDef.setRequired(true);
        defs.add(delayDef);
        return defs;
    }

    protected void doServerAction(final TransactionContext tcontext, final Request caller, final AttributeList attrs,
                                  final List<MessageEntry> messages) throws Exception
    {
        long[] requestIds = (long[])getAttributeValue(attrs, ATTR_REQUEST_IDS);
        // A missing array stops the action with a NotFound error naming the attribute, before any
        // request is looked up.
        if (requestIds == null) {
            throw new ApiException("NotFound", 9901056,
                new Object[] { ATTR_REQUEST_IDS });
        }

        RequestManager requestMgr = RequestManager.Provider.getInstance();
        List<Request> requests = requestMgr.getActiveRequests();
        // Built once so both loops resolve ids against the same snapshot; a request that finishes
        // after this point is still cancelled and closed.
        Map<Long, Request> requestMap = new HashMap<Long, Request>();
        for (Request rrequest : requests) {
            requestMap.put(rrequest.getRequestId(), rrequest);
        }

        // Verify user permission to terminate all requests
        IdentityService iservice = IdentityService.Provider.getInstance();
        int user = iservice.getUserIdInContext();
        // Example: ids {5, 9}, where request 5 belongs to the caller and 9 to another user, give
        // one right check, for 9. An empty array does nothing but still adds the reply.
        for (long requestId : requestIds) {
            Request rrequest = requestMap.get(requestId);
            // we only allow users to terminate their own requests without a permission
            if (rrequest != null && rrequest.getSession().getUserId() != user) {
                azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 512);
            }
        }

        // Terminate the requests
        for (long requestId : requestIds) {
            Request rrequest = requestMap.get(requestId);
            if (rrequest != null) {
                // cancel runs on this thread, while close with status TERMINATED goes to a
                // normal-priority pool job, so the reply does not wait for the close. A duplicate
                // id cancels and schedules a close again for the same request.
                rrequest.cancel();
                ThreadPool.runNormalPriorityJob(new Runnable() { public void run() {
                    rrequest.close(Request.REQUEST_STATUS_TERMINATED);
                } });
            }
        }

        // reply message
        MessageEntry entry = new MessageEntry("9901131", NAME, "Request(s) terminating", null);
        messages.add(entry);
    }

    public int requiredRight()
    {
        return 512;
    }

}
