package com.telrator.common.archive;

/**
 * Constants of the archive (package) format.
 */
public interface ArchiveConstants {

  /** Format version written into new archives. */
  String VALUE_HEADER_VERSION = "9";

  /** Format versions that can be imported. */
  String[] SUPPORTED_VERSIONS = { "7", "8", "9" };

  /** Keys of the settings that go into an archive's header. */
  String[] HEADER_KEYS = {
      "creationDate", "sourceServer", "sourceOpSystem", "sourceJavaVersion",
      "userDomain", "userName", "packageName", "packageDescription",
      "userFiles", "metadataFiles", "scheduleFiles",
      "settingsFiles", "clusterFiles", "binaryFiles",
      "resourceLockFiles", "overrideResourceLocks", "rebindPaths",
      "noCaching", "includeStatistics", "includePhysicalSourceInfo", "includeCustomJars", "includeSecurity",
      "archiveType", "archiveVersion", "licenseLock", "licenseLockVersion",
      "reintrospectAll", "reintrospectNone", "createCacheTables", "includeDomain", "includeSpecificUser",
      "includeRequiredUsers", "includeGroup", "includeDependencies",
      "resourceOverwrite", "securityOverwrite", "excludeKeystore",
      "serverVersion", "resourceAttrsEncode" };

  /** Data source attributes that locate the physical source; blanked unless it is included. */
  String[] SUPPRESS_SOURCE_ATTRS = { "host", "port", "user", "password", "url", "urlIP", "urlDatabaseName" };

  /** Caching attributes of tables and procedures, left out when caching is not included. */
  String[] SUPPRESS_CACHE_ATTRS = {
      "cacheAllOrNothing", "cacheBucketCatalog", "cacheBucketMode", "cacheBucketPrefix", "cacheBucketSchema",
      "cacheClearRule", "cacheConfigured", "cacheDeltaLoader", "cacheDropCreateIdx", "cacheEnabled",
      "cacheExpiration", "cacheIncremental", "cacheLastTracking", "cacheNumBuckets", "cachePolicy",
      "cachePostRefreshCallback", "cachePreRefreshCallback", "cacheProcedureLimit", "cachePullBasedIncremental",
      "cacheSnapshotLoader", "cacheStatusTable", "cacheStorageSource", "cacheStorageTargets", "cacheStorageType",
      "cacheTrackingTable" };
}
