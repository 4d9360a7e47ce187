/*
 * Exposes a built-in procedure that answers, as a boolean output, whether the current identity is
 * a given user or belongs to a given group in a given domain. When TestIdentity.getTestIdentity()
 * returns an identity, its full name and group names, in name@domain form, are split by getName
 * and getDomainName and compared. Otherwise the user bound to the thread and the repository's
 * group records are used. The type argument is matched case-insensitively against "USER" and
 * "GROUP"; any other type, and any exception, ends with false.
 */
package com.telrator.server.api.procedure.user;

import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.CisIdentityMember;
import com.telrator.server.security.api.rbs.TestIdentity;
import com.telrator.server.session.SessionTlv;

import java.sql.DatabaseMetaData;

/**
 * the testUserIdentity operation.
 */
public class TestUserIdentityProcedure extends AbstractBuiltInProcedure {

    @Override
    protected String getPath() {
        return "/lib/users/TestUserIdentity";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("TestUserIdentity", 3);

        bpInfo.addParameter("type",         (byte) DatabaseMetaData.procedureColumnIn,    JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("name",         (byte) DatabaseMetaData.procedureColumnIn,    JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("domain",       (byte) DatabaseMetaData.procedureColumnIn,    JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("result",       (byte) DatabaseMetaData.procedureColumnOut,   JdbcDataTypes.BOOLEAN);

        return bpInfo;
    }

    @Override
    protected int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        try {
            TestIdentity testIdentity = TestIdentity.getTestIdentity();
            if(testIdentity != null) {
                // We are in test mode. Use this identity as the logged on user identity.
                if("USER".equalsIgnoreCase(args[0].toString())) {
                    String fullName = testIdentity.getFullName();
                    outValues[0].setBoolean((getDomainName(fullName).equals(args[2].toString()) && getName(fullName).equals(args[1].toString())));
                    return 0;
                }
                else if("GROUP".equalsIgnoreCase(args[0].toString())) {
                    boolean matched = false;

                    // The loop stops at the first group whose name and domain both equal the
                    // arguments.
                    for(String fullGroupName: testIdentity.getGroups()) {
                        String groupName = getName(fullGroupName);
                        String domainName = getDomainName(fullGroupName);
                        // Group domains must match exactly, like the user match.
                        if(groupName.equals(args[1].toString()) && domainName.equals(args[2].toString())) {
                            matched = true;
                            break;
                        }
                    }
                    outValues[0].setBoolean(matched);
                    return 0;
                }
            }
            else {
                if("USER".equalsIgnoreCase(args[0].toString())) {
                    RepositoryConnection repoConn = tcontext.getRepositoryConnection();
                    // If no user is bound to the thread, the dereference on the next line throws,
                    // and the catch below turns that into false.
                    CisIdentityMember m = SessionTlv.getUserInThread(repoConn);
                    outValues[0].setBoolean((m.getDomain().getName().equals(args[2].toString()) && m.getName().equals(args[1].toString())));
                    return 0;
                }
                else if("GROUP".equalsIgnoreCase(args[0].toString())) {
                    RepositoryConnection repoConn = tcontext.getRepositoryConnection();
                    // The group is looked up by name in the named domain, and its id is tested
                    // against the user's member group ids; an unknown domain or group makes the
                    // chain throw, which yields false.
                    outValues[0].setBoolean(SessionTlv.getUserInThread(repoConn).getMemberGroupIds().contains(repoConn.getDomain(args[2].toString()).getGroup(args[1].toString()).getId()));
                    return 0;
                }
            }
        }
        catch(Exception e) {
            // any failure yields false
        }

        // Reached after a caught exception, or when the type is neither USER nor GROUP in either
        // mode.
        outValues[0].setBoolean(false);
        return 0;
    }

    private String getName(String fullName) {
        if(fullName == null)
            return "";

        // The part before the first "@" is kept, so "user1@ldap" gives "user1".
        String[] names = fullName.split("@");
        return names[0];
    }

    private String getDomainName(String fullName) {
        if(fullName == null)
            return "";

        // Only the part between the first and second "@" is returned, so "a@b@c" gives "b". Since
        // split drops trailing empty strings, "user1@" has one part and also gets "composite".
        String[] names = fullName.split("@");
        if(names.length == 1)
            return "composite";
        return names[1];
    }
}
