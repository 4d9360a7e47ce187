/*
 * Exposes a built-in procedure that runs DomainManager.synchronizeExternalDomain for the one
 * domain named by its input. The caller's effective rights are checked first, then the domain is
 * looked up on the transaction's repository connection. Unless the domain's type category is 1 or
 * 2, the connection is made writable and the synchronization runs. Any failure in that step is
 * rethrown as a Security ApiException carrying the domain name and the cause's message.
 */
package com.telrator.server.api.procedure.user;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.DomainManager;

import java.sql.DatabaseMetaData;

/**
 * syncDomain - builtin procedure
 */
public class SyncDomainProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/users/SyncDomain";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        BuiltInProcedureInfo bpInfo = createInfo("SyncDomain", 3);

        bpInfo.addParameter("domain",       (byte) DatabaseMetaData.procedureColumnIn,     UserDefinitions.TYPE_DOMAIN_NAME);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        if( args.length != 1 || (args[0].getBaseType() != 267 && args[0].getBaseType() != 266) )
            throwBadArgumentTypeException();

        // check the effective rights of the caller
        AuthorizationManager am = AuthorizationManager.Provider.getInstance();

        // Example: rights 0x21 (bits 0x1 and 0x20) skip the explicit check, while 0x20 alone lacks
        // bit 0x1 and still triggers verifyEffectiveRight with 33.
        int r = am.getEffectiveRights(tcontext.getRepositoryConnection());
        // verify the required right unless bit 0x1 and one of bits 0x20 or 0x200 are granted
        if((r&1) == 0 || ((r&0x20) == 0 && (r&0x200) == 0))
            am.verifyEffectiveRight(tcontext.getRepositoryConnection(), 33);

        String domainName = args[0].toString();


        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        Domain domain = null;

        // fetching the specified domain
        domain = repoConn.getDomain(domainName);
        // A missing domain is reported with the fixed detail text "None.".
        if (domain == null) {
            throw new ApiException("NotFound", 9905004, new Object[]{domainName, "None."});
        }

        try {
            // Categories 1 and 2 finish with success and do no write or synchronization.
            switch(domain.getDomainTypeCategory()) {
            case 1:
            case 2:
                break;

            default:
                // The connection is switched to writable before synchronizeExternalDomain receives
                // it.
                repoConn.makeWritable();
                DomainManager dm = DomainManager.Provider.getInstance();
                dm.synchronizeExternalDomain(repoConn, domain, true);
                break;
            }
        }
        catch(Exception e) {
            // The catch covers makeWritable as well as the synchronization, and keeps the original
            // exception as the cause.
            throw new ApiException(e, "Security", 9905025, new Object[]{domainName, e.getMessage()});
        }


        return 0;
    }

}
