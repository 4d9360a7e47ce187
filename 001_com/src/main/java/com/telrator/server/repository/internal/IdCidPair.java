/*
 * Holds an immutable resource id and cid pair, compared on both values, and reports its own memory
 * estimate through the Sizeof interface. DefinitionSetState stores these as the values of its
 * child maps.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.data.internal.MemorySizeInfo;

import java.io.Serializable;
import java.util.IdentityHashMap;

/**********************************************************************************************
 * Pair of resource id and cid.
 */
public final class IdCidPair
    implements Serializable, Sizeof
{
    private static final long serialVersionUID = -5867807865850632491L;
    public final int id;
    public final int cid;

    /**
     * Constructor.
     */
    public IdCidPair(
            final int id,
            final int cid)
    {
        this.id  = id;
        this.cid = cid;
    }


    @Override
    public int hashCode()
    {
        // XOR of the two values: (5, 5) and (7, 7) both hash to 0 and still compare as not equal.
        return id ^ cid;
    }


    @Override
    public boolean equals(
            final Object oc)
    {
        // A null or any other type returns false.
        if (!(oc instanceof IdCidPair))
            return false;
        IdCidPair t = (IdCidPair)oc;
        return (id == t.id && cid == t.cid);
    }


    @Override
    public String toString()
    {
        return "id=\"" + id + "\" cid=\""  + cid + "\"";
    }


    @SuppressWarnings("unchecked")
    @Override
    public int sizeof(final IdentityHashMap isVisited) {
        // The visited map records this object; a second visit through the same map returns 0. A
        // null map counts the object on every call.
        if (isVisited != null) {
            if (isVisited.put(this, 1) != null) {
                return 0;
            }
        }
        // The estimate is one object size, two int sizes and one reference size, the same for
        // every pair.
        int size = MemorySizeInfo.getMemorySize("Size.ObjectSize");
        size += MemorySizeInfo.getMemorySize("Size.int") * 2;
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        return size;
    }


}
