/*
 * Bundles column indexes under a task id, with a public pin count. Equality compares the arrays
 * element by element by identity, and the hash sums the elements' hashes, so equal groups hash
 * alike.
 */
package com.lanlelix.discovery.index;

public class ColumnIndexGroup
{
    public ColumnIndex[] indexes;
    public int pinnedRefCount; // reference count of pins on this group
    public long           taskId;

    public ColumnIndexGroup(ColumnIndex[] indexes, long taskId)
    {
        this.indexes = indexes;
        this.taskId = taskId;
    }


    public boolean equals(Object obj)
    {
        if (!(obj instanceof ColumnIndexGroup)) return false;

        ColumnIndexGroup other = (ColumnIndexGroup) obj;

        if (indexes.length != other.indexes.length) return false;

        for (int i = 0; i < indexes.length; i++)
            if (indexes[i] != other.indexes[i]) return false;

        return true;
    }


    public int hashCode()
    {
        int hashCode = 0;

        for (ColumnIndex index : indexes)
            hashCode += index.hashCode();

        return hashCode;
    }


    /**
     * Sums each member's memory size, so a group of indexes holding 10 and 20 bytes reports 30.
     */
    public long memorySize()
    {
        long numBytes = 0l;

        for (ColumnIndex index : indexes)
            numBytes += index.memorySize();

        return numBytes;
    }
}
