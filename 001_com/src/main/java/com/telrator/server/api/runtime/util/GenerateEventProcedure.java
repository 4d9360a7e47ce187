package com.telrator.server.api.runtime.util;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.trigger.UserDefinedCondition;

/**
 * Raises a user-defined event by name, with a string value, and returns nothing.
 */
public class GenerateEventProcedure extends AbstractBuiltInProcedure {

    /**
     ** getPath - get the path to this procedure.
     ** 
     ** @return the path to this procedure.
     */
    public String getPath() {
        return "/lib/util/GenerateEvent"; //$NON-NLS-1$                        // full path of GenerateEvent
    }

    /**
     ** getBuiltInProcedureInfo - get the info about this procedure.
     ** 
     ** @return the info about this procedure.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("GenerateEvent", 3); //$NON-NLS-1$

        // add in parameters
        bpInfo.addParameter("eventName",        (byte) 1,  SystemDefinitions.TYPE_PROPERTY_NAME); //$NON-NLS-1$
        bpInfo.addParameter("value",            (byte) 1,  SystemDefinitions.TYPE_PROPERTY_VALUE); //$NON-NLS-1$

        return bpInfo;
    }

    /**
     ** invokeInternal - invoke this procedure.
     ** 
     ** @param request    - the request
     ** @param tcontext   - the transaction context
     ** @param args       - the input values
     ** @param outValues  - the output values
     ** 
     ** @return             - the result value
     */
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Both inputs must have the same base type, and the procedure takes no output slot.
        if (args.length != 2 || args[0].getBaseType() != 267 || args[1].getBaseType() != 267 
            || outValues.length != 0) throwBadArgumentTypeException();

        // Both arguments go through toString, so the event receives the text form of each value.
        UserDefinedCondition.generateEvents(args[0].toString(), args[1].toString());
        
        return 0;
    }
}
