/*
 * Orders resource ids by an integer priority, lowest value first, on top of a thread-safe
 * PriorityBlockingQueue. Each add wraps the id and priority in an entry. take waits for an entry;
 * poll returns null when the queue is empty; the timed poll returns null on timeout or interrupt
 * and sets the interrupt flag again. Ids with equal priority come out in no guaranteed order.
 */
package com.telrator.cdms.datasource.introspect.task;

import com.telrator.common.repository.LinkableResourceId;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IntrospectableResourceIdPriorityQueue
{
    private class Entry
    {
        LinkableResourceId resourceId;
        int priority;
        
        Entry(LinkableResourceId resourceId, int priority)
        {
            this.resourceId = resourceId;
            this.priority = priority;
        }
    }
    
    /**
     * Lower priority values come first, so an id added with 1 leaves before one added with 5; 11
     * is only the starting capacity, which grows as needed.
     */
    private PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<Entry>(11, new Comparator<Entry>()
    {
        public int compare(Entry left, Entry right)
        {
            return (left.priority < right.priority) ? -1 : (left.priority > right.priority) ? 1 : 0;
        }
    });
    
    public LinkableResourceId take() throws InterruptedException
    {
        Entry entry = queue.take();
        return (entry == null) ? null : entry.resourceId;
    }
    
    public LinkableResourceId poll()
    {
        Entry entry = queue.poll();
        return (entry == null) ? null : entry.resourceId;
    }
    
    public LinkableResourceId poll(long ms)
    {
        try
        {
            Entry entry = queue.poll(ms, TimeUnit.MILLISECONDS);
            return (entry == null) ? null : entry.resourceId;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that the wait cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }
    
    public void add(LinkableResourceId resourceId, Integer priority)
    {
        // The Integer is unboxed into the entry, so a null priority throws NullPointerException.
        queue.add(new Entry(resourceId, priority));
    }
    
    public LinkableResourceId peek()
    {
        Entry entry = queue.peek();
        return (entry == null) ? null : entry.resourceId;
    }
    
    public int size()
    {
        return queue.size();
    }
}
