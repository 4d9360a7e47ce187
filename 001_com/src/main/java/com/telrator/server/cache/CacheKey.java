package com.telrator.server.cache;

/**
 * A read-only representation of a Cache Key, made of a global key and an optional OTPS bucket path.
 * Used mainly as a type-safety wrapper around the flat ints that represent these keys.
 */
public final class CacheKey
{
    /** Special CacheKey marking a parameter key that is too big; it bypasses the key check. */
    public static final CacheKey CACHE_PARAM_KEY_TOO_BIG = new CacheKey(-2/*<==global key*/, null/*<==bucketPath*/, false);

    /**
     * Positive for keys built through the public constructors. The -2 sentinel is the only key
     * here that skips that rule.
     */
    public final int cacheKey;
    public final String fullBucketPath;

    private final int hashCode;

    /**
     * Create a new CacheKey, given a {@link CacheGenKeyInfo} reference.
     * @param cgki
     */
    public CacheKey(CacheGenKeyInfo cgki)
    {
        this(cgki.cacheKey, cgki.otpsBucketPath);
    }

    /**
     * Create a new CacheKey from a cacheKey.
     * @param cacheKey
     */
    public CacheKey(int cacheKey)
    {
        this(cacheKey, null/*<==bucketPath*/);
    }

    /**
     * Create a new CacheKey from a cacheKey and an OTPS bucket path.
     * @param cacheKey
     * @param bucketPath
     */
    public CacheKey(int cacheKey, String bucketPath)
    {
        this(cacheKey, bucketPath, true);
    }

    /**
     * @param cacheKey cacheKey must be > 0 when checkKey is set. Note that a valid cacheKey may have a null bucketPath.
     * @param bucketPath
     */
    private CacheKey(int cacheKey, String bucketPath, boolean checkKey)
    {
        // The check runs only when assertions are enabled. Without them, a key of 0 or below is
        // accepted silently.
        if (checkKey) {
            assert cacheKey > 0 : "cacheKey must be > 0";
        }
        this.cacheKey = cacheKey;
        this.fullBucketPath = bucketPath;

        // The hash is computed once because both fields are final. For example, key 5 with no path
        // gives 31*17+5 = 532. With a path, that becomes 31*532 plus the path's hash.
        int hashCode = 17;
        hashCode = 31*hashCode + cacheKey;
        if ( bucketPath != null ) {
            hashCode = 31*hashCode + bucketPath.hashCode();
        }
        this.hashCode = hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( obj == null || !(obj instanceof CacheKey) ) {
            return false;
        }
        CacheKey that = (CacheKey)obj;
        if ( cacheKey != that.cacheKey ) {
            return false;
        }
        // A null path equals only another null path, so [5] and [5,p] are different keys.
        if ( fullBucketPath == null && that.fullBucketPath == null ) {
            return true;
        }
        // String.equals is false for a null argument, so a non-null path never matches a null one.
        if ( fullBucketPath != null ) {
            return fullBucketPath.equals(that.fullBucketPath);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }


    /**
     * Get a String representation of this key.
     * For debugging and logging.
     */
    @Override
    public String toString()
    {
        return "[" + cacheKey +
            (fullBucketPath == null ? "" : ","+fullBucketPath) +
            "]";
    }
}
