/*
 * Keeps a per-thread cursor into a PerfTraceEntry tree. begin creates the root once, enter and
 * exit move the cursor down and up, and dump returns the report and resets the thread. enter, exit
 * and dump do nothing, or return an empty string, until begin has run on the thread.
 */
package com.telrator.cdms.datasource.dataship;

public class PerfTraceUtil
{
    public static boolean                      enabled = false;

    private static ThreadLocal<PerfTraceEntry> m_curr  = new ThreadLocal<PerfTraceEntry>();

    public static void begin(String key)
    {
        PerfTraceEntry entry = m_curr.get();
        if (entry != null)
            return;

        m_curr.set(new PerfTraceEntry(null, 0, Thread.currentThread().getName() + "." + key));
    }

    public static void enter(Object object,
                             String oper)
    {
        PerfTraceEntry parent = m_curr.get();
        if (parent == null)
            return;

        final String owner = object.getClass().getSimpleName();
        final String entryName = owner + "." + oper;

        PerfTraceEntry entry = parent.enter(entryName);
        m_curr.set(entry);
    }

    public static void exit()
    {
        PerfTraceEntry entry = m_curr.get();
        if (entry == null)
            return;

        PerfTraceEntry parent = entry.exit();
        m_curr.set(parent);
    }

    public static String dump()
    {
        // The report starts from the current node, so it covers the whole tree only when every
        // enter has been matched by an exit.
        PerfTraceEntry entry = m_curr.get();
        if (entry == null)
            return "";
        m_curr.set(null);

        return entry.dumpAll();
    }
}
