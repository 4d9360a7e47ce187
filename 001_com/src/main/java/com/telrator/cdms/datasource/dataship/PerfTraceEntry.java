/*
 * Forms a tree of timing nodes, one per call name under each parent, that add up total time and
 * call count. enter finds or creates the named child, stamps its start time and returns it. exit
 * adds the time elapsed since that stamp, increments the count and returns the parent, so callers
 * walk down and up the tree in matching pairs. dumpAll renders a node and its descendants as an
 * indented text report.
 */
package com.telrator.cdms.datasource.dataship;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class PerfTraceEntry
{
    PerfTraceEntry            m_parent;

    int                       m_depth;

    String                    m_entry;

    long                      m_totalTime;

    long                      m_count;

    /**
     * Only one start time is kept, so a node's enter and exit must pair up before it is entered
     * again.
     */
    long                      m_lastBeginTime;

    List<PerfTraceEntry>      m_entries;

    Map<String, PerfTraceEntry> m_entryMap;

    public PerfTraceEntry(PerfTraceEntry parent,
                          int depth,
                          String entry)
    {
        m_parent = parent;
        m_depth = depth;
        m_entry = entry;
    }

    /**
     * Children are kept in a list to give first-seen order when dumping and in a map for lookup by
     * name; both are created with the first child.
     */
    public PerfTraceEntry enter(String entryName)
    {
        long beginTime = System.nanoTime();
        PerfTraceEntry entry = null;

        if (m_entryMap != null)
            entry = m_entryMap.get(entryName);

        if (entry == null)
        {
            entry = new PerfTraceEntry(this, m_depth + 1, entryName);
            if (m_entries == null)
            {
                m_entries = new LinkedList<PerfTraceEntry>();
                m_entryMap = new HashMap<String, PerfTraceEntry>();
            }

            m_entries.add(entry);
            m_entryMap.put(entryName, entry);
        }

        entry.begin(beginTime);
        return entry;
    }

    public void begin(long beginTime)
    {
        m_lastBeginTime = beginTime;
    }

    public PerfTraceEntry exit()
    {
        long t = System.nanoTime() - m_lastBeginTime;
        m_totalTime += t;
        m_count++;
        return m_parent;
    }

    public int depth()
    {
        return m_depth;
    }

    public String entry()
    {
        return m_entry;
    }

    public PerfTraceEntry parent()
    {
        return m_parent;
    }

    public String dumpAll()
    {
        StringBuilder builder = new StringBuilder(512);
        builder.append("\n");
        dumpEntry(builder);
        return builder.toString();
    }

    private void dumpEntry(StringBuilder appender)
    {
        for (int i = 0; i < m_depth; i++)
            appender.append("\t");

        appender.append(m_entry);

        if (m_depth != 0)
            appender.append(",").append(m_totalTime / 1000000).append(" ms").append(",").append(m_count).append(" time(s)");

        appender.append("\n");

        if (m_entries != null)
        {
            for (Iterator<PerfTraceEntry> it = m_entries.iterator(); it.hasNext();)
            {
                PerfTraceEntry entry = it.next();
                entry.dumpEntry(appender);
            }
        }
    }

    @Override
    public int hashCode()
    {
        return m_entry.hashCode() * (m_depth + 1);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof PerfTraceEntry))
            return false;

        PerfTraceEntry entry = (PerfTraceEntry)obj;
        return m_entry.equals(entry.m_entry) && m_depth == entry.m_depth;
    }
}
