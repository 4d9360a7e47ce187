/*
 * Immutable key pairing a resource id with an optional parameter key, for use in hash-based maps
 * and sets; a null parameter key is allowed and equals only another null.
 */
package com.telrator.server.cache;

public final class CacheResourceParamPair {
    public final int resourceId;
    public final String paramKey;

    private final int hashCode;

    public CacheResourceParamPair(int resourceId, String paramKey) {
        this.resourceId = resourceId;
        this.paramKey = paramKey;

        // Hash is computed once here; for example, id 5 with a null key gives 31*(31*17+5) =
        // 16492.
        int tempCode = 17;
        tempCode = 31 * tempCode + resourceId;
        tempCode = 31 * tempCode + (paramKey == null ? 0 : paramKey.hashCode());
        hashCode = tempCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CacheResourceParamPair))
            return false;
        CacheResourceParamPair other = (CacheResourceParamPair) obj;
        return
            (this.resourceId == other.resourceId)
            && ((this.paramKey != null && this.paramKey.equals(other.paramKey))
                || (this.paramKey == null && other.paramKey == null));
    }

    @Override
    public int hashCode() {
        return hashCode;
    }
}
