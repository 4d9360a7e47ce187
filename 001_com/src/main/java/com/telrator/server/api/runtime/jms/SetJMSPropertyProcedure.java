/*
 * Registers a built-in that sets or clears one named string property in a map. The map is kept in
 * the request environment's user value map under the key "JMS.PROPERTIES". It is created on the
 * first call and stored back, so later calls that see the same user value map add to the same
 * property set.
 */
package com.telrator.server.api.runtime.jms;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.JMSProcedureConstants;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;

public class SetJMSPropertyProcedure extends AbstractBuiltInProcedure
                                  implements JMSProcedureConstants {

    @Override
    public String getPath() {
        return "/lib/jms/SetMessageProperty";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SetMessageProperty", 3);

        // Both parameters are inputs only, which is why invokeInternal rejects any output slots.
        bpInfo.addParameter("name",  (byte) DatabaseMetaData.procedureColumnIn, SystemDefinitions.TYPE_PROPERTY_NAME);
        bpInfo.addParameter("value", (byte) DatabaseMetaData.procedureColumnIn, SystemDefinitions.TYPE_PROPERTY_VALUE);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] inValues, Value[] outValues) {
        // validate inValues
        if(inValues.length != 2 ||
           inValues[0].getBaseType() != 267  ||
           outValues.length != 0) {
            // Rejects the call when the argument count is not two, when the name argument has the
            // wrong base type, or when any output value is supplied.
            throwBadArgumentTypeException();
        }

        //string type must be VARCHAR
        String varName  = inValues[0].toString();
        // A missing second argument and a SQL-null value are treated the same: both mean "clear
        // this property".
        String varValue = (inValues[1] == null || inValues[1].isNull()) ? null : inValues[1].toString();

        Map uvmap = request.getEnvironment().getUserValueMap(true);
        // This is an unchecked cast. If something else stored a non-Map object under this key, the
        // cast fails with a ClassCastException.
        Map<String, Object> jmsProperties = (Map<String, Object>)uvmap.get("JMS.PROPERTIES");
        if (jmsProperties == null) {
            jmsProperties = new HashMap<String, Object>();
            uvmap.put("JMS.PROPERTIES", jmsProperties);
        }
        // For example, name "priority" with value "5" stores "5". Name "priority" with a null
        // value removes the entry, and removing an absent name does nothing.
        if (varValue == null) {
            jmsProperties.remove(varName);
        } else {
            jmsProperties.put(varName, varValue);
        }

        return 0;
    }
}
