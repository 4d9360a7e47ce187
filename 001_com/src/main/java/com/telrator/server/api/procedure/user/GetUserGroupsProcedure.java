/*
 * Exposes a built-in procedure that lists a user and the groups it belongs to as a table. When
 * both domain and user are NULL, it uses the user bound to the current thread. Otherwise it
 * resolves the domain and then the user within it, throwing NotFound at each missing step. The
 * result has one row tagged "U" for the user, then one row tagged "G" for each member group, each
 * with an id, a domain name and a name, and is handed out as a table cursor factory in the single
 * output.
 */
package com.telrator.server.api.procedure.user;

import com.telrator.common.api.ApiException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.SessionTlv;

import java.sql.DatabaseMetaData;
import java.util.List;

/**
 * getUserGroups - builtin procedure
 */
public class GetUserGroupsProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/users/GetUserGroups";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("GetUserGroups", 3);

        bpInfo.addParameter("domain",        (byte) DatabaseMetaData.procedureColumnIn,     UserDefinitions.TYPE_DOMAIN_NAME);
        bpInfo.addParameter("user",          (byte) DatabaseMetaData.procedureColumnIn,     UserDefinitions.TYPE_USER_NAME);

        bpInfo.addParameter("result",        (byte) DatabaseMetaData.procedureColumnOut,    UserDefinitions.TYPE_USER_GROUPS);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        // Each input may have base type 267 or 266. A NULL domain is accepted only with a NULL
        // user; a given domain with a NULL user passes this check and goes to the lookup branch.
        if(args.length != 2 || (args[0].getBaseType() != 267 && args[0].getBaseType() != 266)
                || (args[1].getBaseType() != 267 && args[1].getBaseType() != 266)
                || (args[0].isNull() && !args[1].isNull())
                || outValues.length != 1 || outValues[0].getBaseType() != 4097)
            throwBadArgumentTypeException();

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        User user = null;

        if (args[0].isNull() && args[1].isNull()) {
            // fetching your own
            user = SessionTlv.getUserInThread(repoConn);
            // With no user bound to the thread, the error reports the identity service's user id
            // instead; appending "" turns it into a string.
            if (user == null) {
                IdentityService identityService = IdentityService.Provider.getInstance();
                throw new ApiException("NotFound", 9901113, new Object[]{identityService.getUserIdInContext() + ""});
            }
        }
        else {
            // The domain is resolved first, so an unknown domain gets its own code 9901111 rather
            // than the missing-user code 9901113.
            Domain domain = repoConn.getDomain(args[0].toString());
            if(domain == null)
                throw new ApiException("NotFound", 9901111, new Object[]{args[0].toString() + ""});

            user = domain.getUser(args[1].toString());
            if(user == null)
                throw new ApiException("NotFound", 9901113, new Object[]{args[1].toString() + ""});
        }

        TableData data = new TableData(UserDefinitions.TYPE_USER_GROUPS);
        // Columns follow the TYPE_USER_GROUPS layout as filled below: 0 is the kind, 1 the id, 2
        // the domain name and 3 the name.
        Value[] row = UserDefinitions.TYPE_USER_GROUPS.createValueArray();

        // Add user info
        row[0].setString("U");
        row[1].setInteger(user.getId(), true);
        row[2].setString(user.getDomain().getName());
        row[3].setString(user.getName());
        data.addRow(row);

        // Add group info
        List groups = user.getMemberGroups();
        // Groups are added in the order getMemberGroups returns them; a user with no groups still
        // yields the single "U" row.
        for(int i = 0; i < groups.size(); i++) {
            Group group = (Group)groups.get(i);
            row = UserDefinitions.TYPE_USER_GROUPS.createValueArray();
            row[0].setString("G");
            row[1].setInteger(group.getId(), true);
            row[2].setString(group.getDomain().getName());
            row[3].setString(group.getName());
            data.addRow(row);
        }

        outValues[0].setTableCursorFactory(data);


        return 0;
    }

}
