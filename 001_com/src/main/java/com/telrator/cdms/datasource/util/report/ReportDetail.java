/*
 * Immutable record of one logged change, holding its resource path, resource type name, change
 * type and detail text. Ordering compares the four strings in that order, with null sorting before
 * any string. Equality is defined as an ordering of zero, which is what lets the handlers'
 * TreeSets sort and de-duplicate these records.
 */
package com.telrator.cdms.datasource.util.report;

import com.telrator.cdms.datasource.DataSourceConstants;

public class ReportDetail implements DataSourceConstants, Comparable
{
    private final String resourcePath;
    private final String resourceType;
    private final String changeType;
    private final String detail;

    public ReportDetail(String resourcePath, String resourceType, String changeType, String detail)
    {
        this.resourcePath = resourcePath;
        this.resourceType = resourceType;
        this.changeType = changeType;
        this.detail = detail;
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public String getResourceType()
    {
        return resourceType;
    }

    public String getChangeType()
    {
        return changeType;
    }

    public String getDetail()
    {
        return detail;
    }

    /**
     * XOR of the four field hashes, with a null field contributing 0.
     */
    public int hashCode()
    {
        return (this.resourcePath != null ? this.resourcePath.hashCode() : 0) ^
               (this.resourceType != null ? this.resourceType.hashCode() : 0) ^
               (this.changeType != null ? this.changeType.hashCode() : 0) ^
               (this.detail != null ? this.detail.hashCode() : 0);
    }

    public boolean equals(Object obj)
    {
        // An argument that is not a ReportDetail makes the cast in compareTo throw
        // ClassCastException, which is caught here and turned into false.
        if (obj == null) return false;
        try {
            return compareTo(obj) == 0;
        }
        catch (ClassCastException e) {
            return false;
        }
    }

    public int compareTo(Object o)
    {
        if (o == this) return 0;

        ReportDetail b = (ReportDetail) o;
        int result;

        if ((result = compare(this.resourcePath, b.resourcePath)) != 0) return result;
        if ((result = compare(this.resourceType, b.resourceType)) != 0) return result;
        if ((result = compare(this.changeType, b.changeType)) != 0) return result;
        if ((result = compare(this.detail, b.detail)) != 0) return result;

        return 0;
    }

    /**
     * Null-safe string comparison: the same reference, including two nulls, is equal, and null
     * sorts first. Otherwise String.compareTo's case-sensitive order applies.
     */
    private int compare(final String a, final String b)
    {
        if (a == b) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
