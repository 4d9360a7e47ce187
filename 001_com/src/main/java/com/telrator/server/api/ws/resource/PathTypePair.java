/*
 * A comparable key of path and type whose equals and hashCode agree with its ordering, so it fits
 * both sorted and hashed collections.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.repository.Path;

/**
 * A resource named by its path and metadata type. Pairs order by path, then type.
 */
public class PathTypePair implements Comparable
{
    public Path path;
    public short type;

    public PathTypePair()
    {
    }

    public PathTypePair(Path path, short type)
    {
        this.path = path;
        this.type = type;
    }

    public Path getPath()
    {
        return path;
    }

    public Short getType()
    {
        return Short.valueOf(type);
    }

    public int compareTo(Object o)
    {
        PathTypePair p = (PathTypePair) o;
        // A null path compares as the empty string. It therefore sorts before every non-empty path
        // and equals another null-path pair of the same type.
        String a = path == null ? "" : path.toString();
        String b = p.path == null ? "" : p.path.toString();
        int c = a.compareTo(b);
        // Both shorts widen to int, so the difference cannot overflow: type 3 against type 7 gives
        // -4.
        return c != 0 ? c : type - p.type;
    }

    public boolean equals(Object o)
    {
        return o instanceof PathTypePair && compareTo(o) == 0;
    }

    public int hashCode()
    {
        return (path == null ? 0 : path.toString().hashCode()) * 31 + type;
    }

    public String toString()
    {
        return path + " (" + type + ")";
    }
}
