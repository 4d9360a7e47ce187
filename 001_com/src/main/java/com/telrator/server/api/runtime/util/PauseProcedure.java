package com.telrator.server.api.runtime.util;

import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * Stateful procedure. clone() builds a fresh instance with its own lock object, so waits in
 * separate clones never share a monitor.
 */
public class PauseProcedure extends AbstractBuiltInProcedure {

    @Override
    public String getPath() {
        return "/lib/util/Pause";
    }

    /**
     * Object used to synchronize the pause thread and to allow cleanly cancelling the pause.
     * We only want to use this object to synchronize so we do not use it to store any other
     * synchronized variable.
     */
    private Integer sleeper = new Integer(0);

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("Pause", 3);
        bpInfo.addParameter("timeInMilliSeconds", (byte) 1, JdbcDataTypes.BIGINT);
        bpInfo.setAnnotation("Pauses the execution for a specified number of milliseconds.");
        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Check the types of the input and output values
        if ((args.length != 1) || (args[0].getBaseType() != 265) ||
                (outValues.length != 0))
            throwBadArgumentTypeException();

        try {
            // Default to 0 if the param is null...
            long millis = 0;
            // A null argument leaves millis at 0, which means no pause.
            if (!args[0].isNull()) {
                millis = args[0].getLong();
            }

            // The wait must be skipped for zero and negative values: wait(0) blocks until
            // notified, and a negative timeout throws IllegalArgumentException.
            if (millis > 0) { // don't bother going through the syncronization below if no pause is required.
                synchronized (sleeper) { // must synchronize to access the method wait()
                    sleeper.wait(millis);// wait exits after register close or cancel still holding lock
                }
            }
        }
        catch (InterruptedException ignore) {
            // An interruption escapes as an unchecked exception wrapping the InterruptedException.
            throw new RuntimeException(ignore);
        }

        return 0;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void cancel() {
        synchronized (sleeper) { // must synchronize to access the method notify()
            // notify() wakes at most one waiter. The woken wait returns normally, so
            // invokeInternal still returns 0 as if the full time had passed.
            sleeper.notify();
        }
    }

    @Override
    public void close() {
        synchronized (sleeper) {
            sleeper.notify();
        }
    }

    @Override
    public Object clone() {
        return new PauseProcedure();
    }
}
