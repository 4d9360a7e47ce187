package com.telrator.server.api.runtime.jms;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.JMSProcedureConstants;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.HashMap;
import java.util.Map;

/**
 *  ClearJMSProperties - clear the JMS properties to be sent with the next
 *  JMS publish operation.
 *
 */
public class ClearJMSPropertiesProcedure extends AbstractBuiltInProcedure implements JMSProcedureConstants {

    @Override
    public String getPath() {
        return "/lib/jms/ClearMessageProperties";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("ClearMessageProperties", 3 );

        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {

        // No arguments are accepted. outValues is not checked.
        if ((args.length != 0)) {
            throwBadArgumentTypeException();
        }
        // Properties live in the environment's user value map under "JMS.PROPERTIES". The set and
        // send procedures use the same key, so the string must match in all of them.
        Map uvmap = request.getEnvironment().getUserValueMap(true);

        Map<String, Object> jmsProperties = (Map<String, Object>) uvmap.get("JMS.PROPERTIES");
        // Because the map is created when absent, after this call the key always holds an empty
        // map, never null.
        if (jmsProperties == null) {
            jmsProperties = new HashMap<String, Object>();
            uvmap.put("JMS.PROPERTIES", jmsProperties);
        }
        jmsProperties.clear();

        return 0;
    }

}
