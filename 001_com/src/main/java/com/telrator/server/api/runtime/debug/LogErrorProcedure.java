package com.telrator.server.api.runtime.debug;

import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * The LogError procedure
 */
public class LogErrorProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/debug/LogError";
    }

    static Logger logger = Logger.getLogger( LogErrorProcedure.class );

    /**
     * This declares a single input parameter. invokeInternal checks the same shape, so a change
     * here must be matched there.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("LogError", 3);

        bpInfo.addParameter("textToLog",        (byte) 1,  SystemDefinitions.TYPE_MESSAGE_VALUE );
        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
                              Value[] args, Value[] outValues) {
        // Only one argument of the message base type with no output values is accepted. Any other
        // call raises the bad-argument exception before anything is written.
        if ((args.length != 1) ||
            (args[0].getBaseType() != 0x010b) ||
            (outValues.length != 0)) {
            throwBadArgumentTypeException();
        }

        // The string form is written through logger.log, not logger.info as in LogProcedure.
        logger.log(args[0].toString());
        return 0;
    }

}
