/*
 * Immutable holder for the values produced when a cache key is made; CacheKey(CacheGenKeyInfo)
 * builds a key from cacheKey and otpsBucketPath.
 */
package com.telrator.server.cache;

/**
 * Values associated with the generation of a new cache key.
 */
public final class CacheGenKeyInfo
{
    public final int cacheKey;
    public final String paramKey;
    public final boolean shouldLoadCache;
    public final String serverId;
    public final String otpsBucketPath;

    public CacheGenKeyInfo(int cacheKey, String paramKey, boolean shouldLoadCache, String refreshServerId, String bucketPath)
    {
        super();
        this.cacheKey = cacheKey;
        this.paramKey = paramKey;
        this.shouldLoadCache = shouldLoadCache;
        // The refreshServerId argument is stored as serverId and bucketPath as otpsBucketPath.
        this.serverId = refreshServerId;
        this.otpsBucketPath = bucketPath;
    }

}
