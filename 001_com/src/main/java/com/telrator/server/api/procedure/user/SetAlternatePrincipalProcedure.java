/*
 * Exposes a built-in procedure that checks a user name, domain and password and, if they are
 * accepted, installs the resulting identity as the session's alternate principal. A fresh Subject
 * and AuthenticatorContext are prepared with the transaction's repository connection, and
 * CredentialAuthenticator checks the credentials. A CisIdentity is then built from the
 * authenticated user id, the given names, the password and the subject, and stored on the session.
 * ClearAlternatePrincipalProcedure removes it again.
 */
package com.telrator.server.api.procedure.user;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.CisIdentity;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CredentialAuthenticator;

import java.sql.DatabaseMetaData;

import javax.security.auth.Subject;

/**
 * the setAlternatePrincipal operation.
 */
public class SetAlternatePrincipalProcedure extends AbstractBuiltInProcedure {

    @Override
    protected String getPath() {
        return "/lib/users/SetAlternatePrincipal";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("SetAlternatePrincipal", 3);

        bpInfo.addParameter("user",         (byte) DatabaseMetaData.procedureColumnIn,    JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("domain",       (byte) DatabaseMetaData.procedureColumnIn,    JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("password",     (byte) DatabaseMetaData.procedureColumnIn,    JdbcDataTypes.VARCHAR);

        return bpInfo;
    }

    @Override
    protected int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        // Inputs are trimmed; a NULL user or password becomes a Java null and is passed on as
        // such.
        String userName = (args[0].isNull() ? null : args[0].toString().trim());
        // A NULL or blank domain falls back to "composite": "  " trims to "" and is then replaced
        // below.
        String domain = (args[1].isNull() ? "composite" : args[1].toString().trim());
        if(domain.length() == 0) {
            domain = "composite";
        }
        String password = (args[2].isNull() ? null : args[2].toString().trim());

        Subject subject = new Subject();

        AuthenticatorContext ctx = new AuthenticatorContext();
        ctx.setSubject(subject);
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        try {
            // The subject and connection are set on the context before CredentialAuthenticator is
            // built from it, and the same subject object is later stored in the identity.
            ctx.setRepositoryConnection(repoConn);

            CredentialAuthenticator credAuthenticator = new CredentialAuthenticator(ctx);
            credAuthenticator.authenticate(userName, domain, password);
            // This runs only if authenticate returned without throwing; the user id is read from
            // the identity held by the context after authentication.
            tcontext.getSession().setAlternatePrincipal(
                    new CisIdentity(ctx.getIdentity().getUserId(), userName,
                            domain, password, subject));

        }
        catch (CompositeSecurityException e) {
            // The checked security exception is wrapped in an unchecked one, since invokeInternal
            // declares no checked exceptions.
            throw new CompositeRuntimeException(e);
        }

        return 0;
    }

}
