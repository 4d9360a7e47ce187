package com.telrator.server.api.runtime.util;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * Change datasource credential mapping for the current session.
 * <p>
 * CALL "/lib/util/SetDataSourceCredentials"(<original_mapping_path>, <new_db_user_name>, <new_db_user_password>)
 * <p>
 * An empty mapping path is passed on as null.
 */
public class SetDataSourceCredentialsProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/util/SetDataSourceCredentials";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SetDataSourceCredentials", 3);

        bpInfo.addParameter("dbPath", (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
        bpInfo.addParameter("username", (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
        bpInfo.addParameter("password", (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
        return bpInfo;
    }

    /**
     * Requires three inputs of the same base type and no outputs.
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Check the types of the input and output values
        if ((args.length != 3) || (args[0].getBaseType() != 267) ||
                (args[1].getBaseType() != 267) || (args[2].getBaseType() != 267) ||
                (outValues.length != 0) )
            throwBadArgumentTypeException();

        String dbPath = args[0].toString();
        // Only an empty path becomes null. Username and password are passed on unchanged,
        // including empty strings.
        if (dbPath.length() == 0) {
            dbPath = null;
        }

        String username = args[1].toString();
        // The credential is stored on the request's session, not on the transaction context.
        String password = args[2].toString();

        // Save the user credentials.
        request.getSession().setCredential(dbPath, username, password);

        return 0;
    }
}
