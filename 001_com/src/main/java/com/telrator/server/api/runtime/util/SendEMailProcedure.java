/*
 * Built-in procedure at /lib/util/SendEMail that sends one email built from eight input values and
 * returns no outputs. invokeInternal checks the argument shape, rejects a non-null sender and maps
 * the content type name to a MIME type. It then splits the address lists with EmailUtil, tests the
 * email configuration through TriggerManager and hands everything to EmailUtil.sendMessage. Any
 * failure during sending is rethrown wrapped in a CompositeRuntimeException.
 */
package com.telrator.server.api.runtime.util;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.EmailUtil;
import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.trigger.TriggerManager;

public class SendEMailProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/util/SendEMail";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SendEMail", 3);
        // The parameters are declared in the same order invokeInternal reads args: from, replyTo,
        // to, cc, bcc, subject, contentType, content.
        bpInfo.addParameter("from", (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
        bpInfo.addParameter("replyTo", (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
        bpInfo.addParameter("to", (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
        bpInfo.addParameter("cc", (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
        bpInfo.addParameter("bcc", (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
        bpInfo.addParameter("subject", (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
        bpInfo.addParameter("contentType", (byte) 1, SystemDefinitions.TYPE_PROPERTY_NAME);
        bpInfo.addParameter("content", (byte) 1, SystemDefinitions.TYPE_CONTENT);
        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Check the types of the input and output values
        if ((args.length != 8) ||
            (args[0].getBaseType() != 267) || // from
            (args[1].getBaseType() != 267) || // replyTo
            (args[2].getBaseType() != 267) || // to
            (args[3].getBaseType() != 267) || // cc
            (args[4].getBaseType() != 267) || // bcc
            (args[5].getBaseType() != 267) || // subject
            (args[6].getBaseType() != 267) || // contentType
            (args[7].getBaseType() != 267) || // content
            (outValues.length != 0))
            throwBadArgumentTypeException();

        // Only a null sender is accepted, and sendMessage is later given null in the sender
        // position.
        if (!args[0].isNull()) { // sender
            throw new ApiException("IllegalArgument", 9901024,
                new Object[]{args[0]});
        }

        String contentType;
        // The match is exact and case-sensitive: "TEXT_HTML" maps to "text/html", while
        // "text_html" falls through to the error below.
        if ("TEXT_PLAIN".equals(args[6].toString())) {
            contentType = "text/plain";
        }
        else if ("TEXT_HTML".equals(args[6].toString())) {
            contentType = "text/html";
        }
        else {
            throw new ApiException("IllegalArgument", 9901024,
                    new Object[]{args[6]});
        }
        String replyTo = (args[1].isNull()) ? null : args[1].toString();
        // Null inputs reach parseDelimitedAddresses as null, and what it returns for them decides
        // the checks below.
        String[] to = EmailUtil.parseDelimitedAddresses( (args[2].isNull()) ? null : args[2].toString());
        String[] cc = EmailUtil.parseDelimitedAddresses( (args[3].isNull()) ? null : args[3].toString());
        String[] bcc = EmailUtil.parseDelimitedAddresses((args[4].isNull()) ? null : args[4].toString());
        // replyTo is parsed here only to count its addresses. More than one address rejects the
        // call, while sendMessage still receives the raw replyTo string.
        String[] test = EmailUtil.parseDelimitedAddresses((args[1].isNull()) ? null : args[1].toString());

        if (test != null && test.length > 1) {
            throw new ApiException("IllegalArgument", 9901024,  new Object[]{args[1]});
        }
        // A null result for the to list is rejected with the to value in the error, while cc and
        // bcc may stay null.
        if (to == null) {
            throw new ApiException("IllegalArgument", 9901024, new Object[]{args[2]});
        }

        TriggerManager tm = TriggerManager.Provider.getInstance();
        // The email configuration is tested after all argument checks and before subject, content
        // and sending.
        tm.testEMailConfig();
        // Null subject and content are sent as empty strings
        String subject = args[5].toString();
        if (args[5].isNull()) {
            subject = "";
        }
        String content = args[7].toString();
        if (args[7].isNull()) {
            content = "";
        }
        // Any exception from sending, checked or unchecked, is wrapped in
        // CompositeRuntimeException, so callers see one unchecked error type.
        try {
            EmailUtil.sendMessage(null,replyTo,to,cc,bcc,subject,content,contentType,null);
        }
        catch (Exception e) {
            throw new CompositeRuntimeException(e);
        }

        // 0 is reached only after sendMessage has returned without throwing.
        return 0;
    }

}
