/*
 * Sorts metadata by name with String.compareTo, so the order is case-sensitive and goes by UTF-16
 * code unit.
 */
package com.telrator.server.repository;

import java.util.Comparator;

/**
 * Orders metadata by name.
 */
public class MetadataNameComparator implements Comparator<Metadata>
{
    public int compare(Metadata m1, Metadata m2)
    {
        return m1.getName().compareTo(m2.getName());
    }
}
