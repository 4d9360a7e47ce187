package com.telrator.server.api.runtime.debug;

import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * The Log procedure
 */
public class LogProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/debug/Log";
    }

    static Logger logger = Logger.getLogger( LogProcedure.class );

    /**
     * This declares one input parameter. invokeInternal enforces the same shape, so the two must
     * change together.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("Log", 3);

        bpInfo.addParameter("textToLog",        (byte) 1,  SystemDefinitions.TYPE_MESSAGE_VALUE );
        return bpInfo;
    }

    //-----------------------------------------------------------------
    // B U I L T - I N P R O C E D U R E   I N T E R F A C E
    //-----------------------------------------------------------------

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
                              Value[] args, Value[] outValues) {
        // Only one message-typed argument with no outputs is accepted. Otherwise the bad-argument
        // exception is raised and nothing is logged.
        if ((args.length != 1) ||
            (args[0].getBaseType() != 0x010b) ||
            (outValues.length != 0)) {
            throwBadArgumentTypeException();
        }

        // This writes at info level, unlike LogErrorProcedure, which uses logger.log for the same
        // text.
        logger.info(args[0].toString());
        return 0;
    }

}
