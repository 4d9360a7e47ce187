package com.telrator.common.cache;

/**
 * Constants of result caching.
 */
public interface CacheConstants {

  /** Refresh reason of a refresh that a user started. */
  String MANUAL = "MANUAL";

  /** The two refresh callbacks: before (FIRST) and after (SECOND) the refresh. */
  enum CallbackKind {
    FIRST, SECOND
  }

  /** How the buckets of a cache stored in tables of a data source are made. */
  enum BucketMode {
    AUTO_GEN, MANUAL;

    public static BucketMode fromString(String s) {
      return valueOf(s);
    }
  }
}
