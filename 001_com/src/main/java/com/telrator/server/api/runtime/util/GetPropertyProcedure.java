/*
 * Built-in procedure at /lib/util/GetProperty that turns one property name into a string about the
 * caller's context: the current user id, name or domain, a value read from server configuration,
 * or the session or transaction id. The name is matched without regard to case.
 * getBuiltInProcedureInfo declares one input and one output, and invokeInternal reads the name
 * from args[0] and writes the answer into outValues[0]. A name that no branch matches raises an
 * IllegalArgument ApiException that carries the given value.
 */
package com.telrator.server.api.runtime.util;

import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.SessionTlv;

public class GetPropertyProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/util/GetProperty";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("GetProperty", 3);
        bpInfo.addParameter("property", (byte) 1, SystemDefinitions.TYPE_PROPERTY_NAME);
        bpInfo.addParameter("result", (byte) 4, SystemDefinitions.TYPE_PROPERTY_VALUE);
        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Exactly one input and one output are accepted, both of base type 267. Any other shape
        // goes to throwBadArgumentTypeException before any lookup.
        if ((args.length != 1) || (args[0].getBaseType() != 267) ||
                (outValues.length != 1) || (outValues[0].getBaseType() != 267)) {
            throwBadArgumentTypeException();
        }

        // The connection is used only by the user name and user domain branches.
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // The branches compare with equalsIgnoreCase, so "current_user_id" and "CURRENT_USER_ID"
        // give the same result, and the first matching branch ends the search.
        if (args[0].toString().equalsIgnoreCase("CURRENT_USER_ID")) {
            // The numeric id is written as decimal text, so id 42 becomes "42".
            int userId = IdentityService.Provider.getInstance().getUserIdInContext();
            outValues[0].setString(String.valueOf(userId));
        }
        else if (args[0].toString().equalsIgnoreCase("CURRENT_USER_NAME")) {
            // If no user is bound to the thread for this connection, the call fails with NotFound,
            // and the context user id as text is the message argument. An exception thrown by the
            // lookup itself propagates unchanged.
            User user = SessionTlv.getUserInThread(repoConn);
            if (user == null) {
                throw new ApiException("NotFound",
                        9901113,
                        new Object[]{"" + IdentityService.Provider.getInstance().getUserIdInContext()});
            }
            outValues[0].setString(user.getName());
        }
        else if (args[0].toString().equalsIgnoreCase("CURRENT_USER_DOMAIN")) {
            User user = null;
            // Any exception from the lookup is swallowed and leaves user null. A failing lookup
            // and a missing user therefore end in the same NotFound error.
            try {
                user = SessionTlv.getUserInThread(repoConn);
            }
            catch (Exception ex) {
                ;
            }
            if (user == null) {
                throw new ApiException("NotFound",
                        9901113,
                        new Object[]{"" + IdentityService.Provider.getInstance().getUserIdInContext()});
            }
            outValues[0].setString(user.getDomain().getName());
        }
        else if (args[0].toString().equalsIgnoreCase("CLUSTER_ID")) {
            // CLUSTER_ID always yields a null result rather than a string.
            outValues[0].setNull();
        }
        else if (args[0].toString().equalsIgnoreCase("SERVER_HOSTNAME")) {
            String host = NewConfig.getString("/server/config/info/hostName");
            outValues[0].setString(host);
        }
        else if (args[0].toString().equalsIgnoreCase("SERVER_JDBC_PORT")) {
            // The configured port is an integer that is returned as text, so 9401 becomes "9401".
            int port = NewConfig.getInteger("/server/jdbc/communications/port");
            outValues[0].setString(Integer.toString(port));
        }
        else if (args[0].toString().equalsIgnoreCase("SERVER_ID")) {
            String serverId = NewConfig.getString("/server/config/info/serverId");
            outValues[0].setString(serverId);
        }
        else if (args[0].toString().equalsIgnoreCase("SERVER_VERSION")) {
            // SERVER_VERSION reads the full-detail configuration entry, while
            // SERVER_VERSION_NUMBER below reads the plain version entry.
            String version = NewConfig.getString("/server/config/info/versionFullDetail");
            outValues[0].setString(version);
        }
        else if (args[0].toString().equalsIgnoreCase("SERVER_VERSION_NUMBER")) {
            String version = NewConfig.getString("/server/config/info/version");
            outValues[0].setString(version);
        }
        else if (args[0].toString().equalsIgnoreCase("SERVER_WEB_PORT")) {
            int port = NewConfig.getInteger("/server/webservices/communications/http/port");
            outValues[0].setString(Integer.toString(port));
        }
        else if (args[0].toString().equalsIgnoreCase("SESSION_ID")) {
            // Session and transaction ids are longs rendered in decimal.
            String sessionId = Long.toString(tcontext.getSession().getId());
            outValues[0].setString(sessionId);
        }
        else if (args[0].toString().equalsIgnoreCase("TRANSACTION_ID")) {
            String transactionId = Long.toString(tcontext.getId());
            outValues[0].setString(transactionId);
        }
        else {
            throw new ApiException("IllegalArgument", 9901024,
                    new Object[]{args[0]});
        }
        // 0 is returned only after outValues[0] has been set or nulled.
        return 0;
    }

}
