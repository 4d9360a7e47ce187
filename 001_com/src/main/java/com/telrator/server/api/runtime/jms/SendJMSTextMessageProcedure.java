/*
 * Publishes a JMS text message to a named destination through a connector, with any properties
 * stored under JMS.PROPERTIES in the request's user value map. The steps match SendMapMessage,
 * except that the body is the string form of the third argument rather than a map built from a
 * tree. A publish channel and a context are created, the properties are applied, the message is
 * sent, and the finally block releases the context and the channel.
 */
package com.telrator.server.api.runtime.jms;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.JMSProcedureConstants;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelConstants;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelContext;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelException;
import com.telrator.server.soa.runtime.transport.jms.JMSPublishChannel;

import java.util.Map;

/**
 * Sends a JMS text message.
 */
public class SendJMSTextMessageProcedure extends AbstractBuiltInProcedure implements JMSProcedureConstants {

    @Override
    public String getPath() {
        return "/lib/jms/SendTextMessage";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SendTextMessage", 3 );

        bpInfo.addParameter("connector",    (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE );
        bpInfo.addParameter("destination",  (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE );
        // The body is declared with TYPE_LONG_TEXT_BODY; at run time it must have base type
        // 0x010b, like the other two inputs.
        bpInfo.addParameter("body",         (byte) 1, SystemDefinitions.TYPE_LONG_TEXT_BODY );

        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // All three inputs must have base type 0x010b, and no output slots may be passed.
        if ((args.length != 3)                   ||
            (args[0].getBaseType() != 0x010b)    ||
            (args[1].getBaseType() != 0x010b)    ||
            (args[2].getBaseType() != 0x010b)    ||
            (outValues.length != 0) )            {
            throwBadArgumentTypeException();
            }

        String              connectorName    = args[0].toString();
        String              destinationName  = args[1].toString();
        // The whole body is taken as one string through toString and passed to sendMessage as it
        // is.
        String              text             = args[2].toString();
        JMSChannelContext   context          = null;
        JMSPublishChannel   publisher        = null;

        try {
            Map uvmap = request.getEnvironment().getUserValueMap(true);
            // This is null unless SetMessageProperties or ClearMessageProperties has stored a map;
            // when it is null, the message is sent without setting any properties on the context.
            Map<String, Object> jmsProperties = (Map<String, Object>) uvmap.get("JMS.PROPERTIES");

            publisher = new JMSPublishChannel( connectorName );

            // The context is created before the properties are applied, and the same context is
            // passed to sendMessage and later to destroyContext.
            context = publisher.createContext();
            if (jmsProperties != null) {
                context.setProperties( jmsProperties );
            }

            publisher.sendMessage(context, destinationName, JMSChannelConstants.MESSAGE_TYPE.MESSAGE_TYPE_TEXT, text);

        } catch (JMSChannelException mce) {
            // Uses the cause's message when there is a cause, otherwise "Internal error", and
            // keeps the channel exception as the cause of the new RuntimeException.
            String message = (mce.getCause() != null) ? mce.getCause().getMessage() : "Internal error";
            throwCorrectException(new RuntimeException(message, mce));
        } finally {
            // publisher stays null if the JMSPublishChannel constructor threw, so there is nothing
            // to release; the nested finally closes the channel even if destroyContext fails.
            if (publisher != null) {
                try {
                    if (context != null) {
                        publisher.destroyContext(context);
                    }
                } catch (JMSChannelException mce) {
                    String message = (mce.getCause() != null) ? mce.getCause().getMessage() : "Internal error";
                    throwCorrectException(new RuntimeException(message, mce));
                } finally {
                    publisher.close();
                }
            }
        }
        // Returns 0 whenever no exception leaves the method.
        return 0;
    }

}
