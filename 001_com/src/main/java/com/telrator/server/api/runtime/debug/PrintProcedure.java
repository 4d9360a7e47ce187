package com.telrator.server.api.runtime.debug;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * The Print procedure
 */
public class PrintProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/debug/Print";
    }


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("Print", 3);

        bpInfo.addParameter("textToPrint",  (byte) 1,  SystemDefinitions.TYPE_MESSAGE_VALUE );
        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
                              Value[] args, Value[] outValues) {
        // The argument shape is the same as Log and LogError: one message-typed argument and no
        // outputs, or the bad-argument exception is raised.
        if ((args.length != 1) ||
            (args[0].getBaseType() != 0x010b) ||
            (outValues.length != 0)) {
            throwBadArgumentTypeException();
        }

        // The Value itself goes into the transaction's print pipe unconverted, rather than to the
        // server log.
        tcontext.insertPrintMessageInPipe(args[0]);
        return 0;
    }

}
