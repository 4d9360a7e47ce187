/*
 * Mutable holder that pairs an OSGi bundle ID with its bundle URL.
 */
package com.telrator.server.soa.deployment;

public class OSGiBundleInfo
{
    /**
     * -1 marks an ID that has not been set.
     */
    private long _bundleId = -1;
    private String _bundleURL;

    public OSGiBundleInfo()
    {
    }

    public String getBundleURL()
    {
        return _bundleURL;
    }

    public void setBundleURL(String _bundleURL)
    {
        this._bundleURL = _bundleURL;
    }

    public long getBundleId()
    {
        return _bundleId;
    }

    public void setBundleId(long _bundleId)
    {
        this._bundleId = _bundleId;
    }
}
