package com.telrator.common.security.authentication;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers of authentication.
 */
public class AuthenticationUtil {

  /**
   * Remembers the nonces of digest authentication for a time, so a replayed nonce is refused.
   * Nonces are kept in buckets of resolution milliseconds; a bucket is dropped once it is
   * increments buckets old. Callers synchronize on the cache.
   */
  public static class NonceCache {

    private final long resolutionMillis;
    private final long increments;
    private final Deque<long[]> bucketTimes = new ArrayDeque<long[]>();
    private final Deque<Set<String>> buckets = new ArrayDeque<Set<String>>();

    public NonceCache(long resolutionMillis, long increments) {
      this.resolutionMillis = resolutionMillis;
      this.increments = increments;
    }

    public boolean isNoncePresent(String nonce) {
      expire();
      for (Set<String> bucket : buckets)
        if (bucket.contains(nonce))
          return true;
      return false;
    }

    public void addNonce(String nonce) {
      expire();
      long slot = System.currentTimeMillis() / resolutionMillis;
      if (bucketTimes.isEmpty() || bucketTimes.peekLast()[0] != slot) {
        bucketTimes.addLast(new long[] {slot});
        buckets.addLast(new HashSet<String>());
      }
      buckets.peekLast().add(nonce);
    }

    private void expire() {
      long oldest = System.currentTimeMillis() / resolutionMillis - increments;
      while (!bucketTimes.isEmpty() && bucketTimes.peekFirst()[0] < oldest) {
        bucketTimes.removeFirst();
        buckets.removeFirst();
      }
    }
  }
}
