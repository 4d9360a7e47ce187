package com.telrator.server.cache;

/*
 * Key counter state for cache keys.
 */
final class CacheDSKeyInfo
{
    /*
     * Next key to hand out.
     */
    private int nextKey = 0;
    /*
     * Highest key; -1 until set.
     */
    private int maxKey = -1;

    /**
     * Returns the current key, then advances by one. Past Integer.MAX_VALUE the counter wraps to a
     * negative value.
     */
    int consumeNextKey() { return nextKey++; }

    int getNextKey() { return nextKey; }

    void setNextKey(int nextKey) { this.nextKey = nextKey; }

    int getMaxKey() { return maxKey; }

    void setMaxKey(int maxKey) { this.maxKey = maxKey; }


}
