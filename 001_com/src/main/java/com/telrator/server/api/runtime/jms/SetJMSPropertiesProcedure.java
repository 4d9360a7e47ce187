/*
 * Merges the direct children of a MapValue tree into the JMS property map stored under
 * JMS.PROPERTIES in the request's user value map. SendTextMessage and SendMapMessage read that map
 * when they publish. The map is created on first use and stays in the user value map, so later
 * calls add to or replace earlier properties until ClearMessageProperties empties it.
 */
package com.telrator.server.api.runtime.jms;

import com.telrator.data.TreeCursor;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.internal.TreeValue;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.JMSProcedureConstants;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.HashMap;
import java.util.Map;

/**
 *  SetJMSProperties - set or clear JMS properties to be sent with the next
 *  JMS publish operation.
 *
 */
public class SetJMSPropertiesProcedure extends AbstractBuiltInProcedure implements JMSProcedureConstants {

    @Override
    public String getPath() {
        return "/lib/jms/SetMessageProperties";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SetMessageProperties", 3 );

        // The single input uses the MapValue tree type, and each of its direct children becomes
        // one property.
        bpInfo.addParameter("Properties", (byte) 1, JmsDefinitions.TYPE_MAP_VALUE );

        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        if ((args.length != 1) ||
            (args[0].getBaseType() != 0x1002) ||
            (outValues.length != 0)) {
            throwBadArgumentTypeException();
        }

        TreeValue varValue = (args[0] == null) ? null : (TreeValue) args[0];
        Map uvmap = request.getEnvironment().getUserValueMap(true);
        Map<String, Object> jmsProperties = (Map<String, Object>) uvmap.get("JMS.PROPERTIES");

        // The map is created and stored on first use, so later calls and the send procedures all
        // work on the same map object.
        if (jmsProperties == null) {
            jmsProperties = new HashMap<String, Object>();
            uvmap.put("JMS.PROPERTIES", jmsProperties);
        }

        if (varValue != null) {
            TreeCursor cursor = varValue.getTreeCursor();

            // Only direct children are visited; for children x with a value and y null, x is added
            // or replaced, any existing y is removed, and other keys already in the map are kept.
            for ( boolean hasNext = cursor.firstChild(0); hasNext; hasNext = cursor.nextSibling(0)) {
                Value value = cursor.getValue();
                String name = cursor.getRecordElement().getName();
                if (value.isNull()) {
                    // a null value removes the property
                    jmsProperties.remove(name);
                } else {
                    // Base type 269 values are stored as their string form and all others as the
                    // object JavaObjectCoder returns, the same conversion SendMapMessage uses for
                    // its body.
                    if (value.getBaseType() == 269) {
                        jmsProperties.put(name, value.toString());
                    } else {
                        jmsProperties.put(name, JavaObjectCoder.valueToJavaObject(value));
                    }

                }
            }

            cursor.close();
        }
        return 0;
    }

}
