/*
 * Publishes a JMS map message whose entries come from the direct children of a tree value. Before
 * sending, it attaches any properties stored under JMS.PROPERTIES in the request's user value map.
 * SetMessageProperties fills that map and ClearMessageProperties empties it, so calling them first
 * controls the properties sent. A publish channel is opened for the named connector and a context
 * is created on it. The map is then sent to the destination, and the finally block releases the
 * context and the channel on success and on failure.
 */
package com.telrator.server.api.runtime.jms;

import com.telrator.data.TreeCursor;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.internal.TreeValue;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a JMS map message built from the given map value.
 */
public class SendJMSMapMessageProcedure extends AbstractBuiltInProcedure implements JMSProcedureConstants {

    @Override
    public String getPath() {
        return "/lib/jms/SendMapMessage";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SendMapMessage", 3 );

        // Connector and destination are plain property values; the body uses the MapValue tree
        // type from JmsDefinitions.
        bpInfo.addParameter("connector",    (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE );
        bpInfo.addParameter("destination",  (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE );
        bpInfo.addParameter("body",         (byte) 1, JmsDefinitions.TYPE_MAP_VALUE );

        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Requires exactly three inputs and no outputs: the first two of base type 0x010b and the
        // body of base type 0x1002, the same body check that SetMessageProperties makes.
        if ((args.length != 3)                   ||
            (args[0].getBaseType() != 0x010b)    ||
            (args[1].getBaseType() != 0x010b)    ||
            (args[2].getBaseType() != 0x1002)    ||
            (outValues.length != 0) )            {
            throwBadArgumentTypeException();
            }

        String              connectorName    = args[0].toString();
        String              destinationName  = args[1].toString();
        TreeValue           varValue         = (TreeValue) args[2];
        JMSChannelContext   context          = null;
        JMSPublishChannel   publisher        = null;

        try {
            Map uvmap = request.getEnvironment().getUserValueMap(true);
            // The user value map is requested with create set to true, so it exists, but the
            // JMS.PROPERTIES entry stays null until SetMessageProperties or ClearMessageProperties
            // has stored a map.
            Map<String, Object> jmsProperties = (Map<String, Object>) uvmap.get("JMS.PROPERTIES");

            publisher = new JMSPublishChannel( connectorName );
            context = publisher.createContext();

            if (jmsProperties != null) {
                context.setProperties( jmsProperties );
            }

            Map<String, Object> map = new HashMap<String, Object>();

            if (varValue != null) {
                TreeCursor          cursor        = varValue.getTreeCursor();

                // Visits only the direct children of the tree: firstChild moves to the first child
                // and nextSibling to each following one, and the loop ends when either returns
                // false, so an empty tree sends an empty map.
                for ( boolean hasNext = cursor.firstChild(0); hasNext; hasNext = cursor.nextSibling(0)) {
                    Value       value       = cursor.getValue();
                    String      name        = cursor.getRecordElement().getName();

                    // A null child is kept as a key with a null value rather than dropped;
                    // SetMessageProperties instead removes the property when it sees a null.
                    if (value.isNull()) {
                        map.put(name, null);
                    } else {
                        // Values of base type 269 are sent as their string form, and all other
                        // types as the object JavaObjectCoder returns; for children a (null) and b
                        // (base type 269), the map holds a mapped to null and b mapped to b's
                        // toString().
                        if (value.getBaseType() == 269) {
                            map.put(name, value.toString());
                        } else {
                            map.put(name, JavaObjectCoder.valueToJavaObject(value));
                        }
                    }
                }

                // The cursor is closed once all children are copied, before the message is sent.
                cursor.close();
            }

            publisher.sendMessage(context, destinationName, JMSChannelConstants.MESSAGE_TYPE.MESSAGE_TYPE_MAP, map);

        } catch (JMSChannelException mce) {
            // The message comes from the cause when there is one, otherwise it is "Internal
            // error"; a cause whose message is "Connection refused" gives a RuntimeException with
            // that text, wrapping the original channel exception.
            String message = (mce.getCause() != null) ? mce.getCause().getMessage() : "Internal error";
            throwCorrectException(new RuntimeException(message, mce));
        } finally {
            // The context is destroyed only if it was created, and the nested finally closes the
            // publisher even when destroying the context fails.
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
