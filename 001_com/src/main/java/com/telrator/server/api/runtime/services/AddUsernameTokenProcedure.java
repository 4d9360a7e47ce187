/*
 * Registers a built-in that inserts a WS-Security header holding a UsernameToken into a SOAP
 * envelope, using WSS4J. The envelope comes in and goes out through the same in-out parameter.
 * Arguments are type-checked and normalised first: the actor is optional, mustUnderstand defaults
 * to true, the username is required, the password defaults to empty, and the password type maps
 * TEXT or DIGEST to a token-profile type URI. The security header is inserted before the token is
 * built, because the builder writes into that header.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.sql.DatabaseMetaData;

import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;

public class AddUsernameTokenProcedure extends AbstractServicesProcedure {

    @Override
    public String getPath() {
        return "/lib/services/AddUsernameToken";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("AddUsernameToken", 3);

        // The envelope is declared in-out, so the modified document is returned in outValues[0].
        bpInfo.addParameter("envelope",       (byte) DatabaseMetaData.procedureColumnInOut,  JdbcDataTypes.XML);
        bpInfo.addParameter("actor",          (byte) DatabaseMetaData.procedureColumnIn,     JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("mustUnderstand", (byte) DatabaseMetaData.procedureColumnIn,     JdbcDataTypes.BOOLEAN);
        bpInfo.addParameter("username",       (byte) DatabaseMetaData.procedureColumnIn,     JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("password",       (byte) DatabaseMetaData.procedureColumnIn,     JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("passwordType",   (byte) DatabaseMetaData.procedureColumnIn,     JdbcDataTypes.VARCHAR);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] inValues, Value[] outValues) {

        // validate inValues
        if(inValues.length != 6 ||
           inValues[0].getBaseType() != 269  ||
           inValues[1].getBaseType() != 267  ||
           inValues[2].getBaseType() != 259 ||
           inValues[3].getBaseType() != 267  ||
           inValues[4].getBaseType() != 267  ||
           inValues[5].getBaseType() != 267) {
            // Rejects the call when the argument count is not six or any argument's base type does
            // not match the expected code for its position.
            throwBadArgumentTypeException();
        }

        // An element argument is adopted into a new Document here, so the output is always a
        // Document rooted at the envelope.
        Document envelope    = validateEnvelopeArg(inValues[0], null);
        String actor         = inValues[1].isNull() ? null : inValues[1].toString();
        // A null mustUnderstand means true.
        boolean mustUnderstand = !inValues[2].isNull() ? inValues[2].getBoolean() : true;
        String username      = validateUsername(inValues[3]);
        String password      = validatePassword(inValues[4]);
        String passwordType  = validatePasswordType(inValues[5]);

        try {
            // The header is attached to the envelope first, and builder.build then adds the token
            // into that same header object.
            WSSecHeader secHeader = new WSSecHeader(actor, mustUnderstand);
            secHeader.insertSecurityHeader(envelope);

            WSSecUsernameToken builder = new WSSecUsernameToken();
            // The password type has to be set before build runs, since build is what writes the
            // password into the token.
            builder.setPasswordType(passwordType);
            builder.setUserInfo(username, password);
            builder.build(envelope, secHeader);

        } catch (LinkageError le) {
            throw new ApiException(le, "ServerError", 9906330, new Object[] {le.getMessage()});

        } catch (Exception e) {
            throw new ApiException(e,  "ServerError", 9906324, new Object[] {e.getMessage()});
        }

        // Set the resulting envelope output value
        outValues[0].setNode(envelope);

        return 0;
    }

    /**
     * A null password becomes the empty string, which is still passed to setUserInfo.
     */
    private String validatePassword(Value value) {
        if (value.isNull()) {
            return "";
        }
        return value.toString();
    }
    /**
     * Null defaults to the digest type URI. Matching is case-insensitive, so "text" and "Digest"
     * are accepted, and any other value is an error that names it.
     */
    private String validatePasswordType(Value value) {
        if (value.isNull()) {
            return "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
        }
        if ("TEXT".equalsIgnoreCase(value.toString())) {
            return "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

        } else if ("DIGEST".equalsIgnoreCase(value.toString())) {
            return "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
        }
        throw new ApiException("IllegalArgument", 9906317, new Object[] {value.toString()});
    }

    /**
     * The username is the only required string argument; null fails and the message names
     * "username".
     */
    private String validateUsername(Value value) {
        if (value.isNull()) {
            throw new ApiException("IllegalArgument", 9906320, new Object[] {"username"});
        }
        return value.toString();
    }
}
