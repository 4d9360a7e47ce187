/*
 * Mutable bean describing how a resource's cache is set up: whether it is configured and enabled,
 * where cached data is stored, how and when it is refreshed or expires, and how it is split into
 * buckets. Fields are plain getter/setter pairs with no validation or cross-field checks, so
 * callers may fill them in any order. toString produces a multi-line dump of a subset of the
 * settings, and the nested BucketInfo is an immutable value printed as part of that dump.
 */
package com.telrator.server.api.core;

import com.telrator.common.cache.CacheConstants;
import com.telrator.common.format.FormatPrimitives;

import java.util.Date;
import java.util.Map;

public class ResourceCacheConfigInfo {
	/**
	 * Boolean wrapper fields stay null until their setter is called, so the is-accessors can
	 * return null; unboxing such a result into a boolean throws NullPointerException.
	 */
	private Boolean configured;
    private Boolean enabled;
    private Boolean allOrNothing;
    private String cachePolicy;
    private Boolean incremental;
    private String storageMode;
    private String storageSourcePath;
    private Map<String, String> databaseStorageMap;
    private String refreshMode;
    private String refreshScheduleMode;
    /**
     * The int schedule fields are 0 when never set, and no range check is applied to them.
     */
    private int refreshScheduleInterval;
    private int refreshSchedulePeriod;
    private int refreshScheduleCount;
    private Date startTime;
    private Long expirationPeriod;
    private String firstRefreshCallback;
    private String secondRefreshCallback;
    private String clearRule;
    private BucketInfo bucketInfo;
    private Boolean dropCreateIdx;

    @Override
	public String toString() {
		// Each key=value pair ends with FormatPrimitives.LS, so the result has one setting per
		// line; allOrNothing, cachePolicy, incremental, the schedule fields, startTime,
		// expirationPeriod and clearRule are not included.
		String s =
			"configured=" + configured + FormatPrimitives.LS +
			"enabled=" + enabled + FormatPrimitives.LS +
			"storageMode=" + storageMode + FormatPrimitives.LS +
			"storageSourcePath=" + storageSourcePath + FormatPrimitives.LS
			;

		// A null map prints a single databaseStorageMap=null line; otherwise each entry is printed
		// indented by two spaces in Map.Entry's key=value form, in the map's iteration order, and
		// an empty map yields just the header line.
		if( databaseStorageMap == null ) {
			s += "databaseStorageMap=null" + FormatPrimitives.LS;
		}
		else {
			s += "databaseStorageMap:" + FormatPrimitives.LS;
			for( Map.Entry<String, String> entry : databaseStorageMap.entrySet() ) {
				s += "  " + entry + FormatPrimitives.LS;
			}
		}

		// bucketInfo is concatenated through its own toString, which already ends each line with
		// LS, so cacheDropCreateIdx starts on a new line after it.
		s +=
			"refreshMode=" + refreshMode + FormatPrimitives.LS +
			"firstRefreshCallback=" + getFirstRefreshCallback() + FormatPrimitives.LS +
			"secondRefreshCallback=" + getSecondRefreshCallback() + FormatPrimitives.LS +
			bucketInfo +
			"cacheDropCreateIdx" + "=" + dropCreateIdx + FormatPrimitives.LS
			;

		return s;
	}

    public Boolean isConfigured() {
		return configured;
	}

	public void setConfigured(Boolean configured) {
		this.configured = configured;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

    public Boolean isIncremental() {
		return incremental;
    }

    public void setIncremental(Boolean incremental) {
		this.incremental = incremental;
	}

	public String getStorageMode() {
		return storageMode;
	}

	public void setStorageMode(String storageMode) {
		this.storageMode = storageMode;
	}

	public String getStorageSourcePath() {
		return storageSourcePath;
	}

	public void setStorageSourcePath(String storageSourcePath) {
		this.storageSourcePath = storageSourcePath;
	}

	public Map<String, String> getDatabaseStorageMap() {
		return databaseStorageMap;
	}

	public void setDatabaseStorageMap(Map<String, String> databaseStorageMap) {
		this.databaseStorageMap = databaseStorageMap;
	}

	public String getRefreshMode() {
		return refreshMode;
	}

	public void setRefreshMode(String refreshMode) {
		this.refreshMode = refreshMode;
	}

	public String getRefreshScheduleMode() {
		return refreshScheduleMode;
	}

	public void setRefreshScheduleMode(String refreshScheduleMode) {
		this.refreshScheduleMode = refreshScheduleMode;
	}

	public int getRefreshScheduleInterval() {
		return refreshScheduleInterval;
	}

	public void setRefreshScheduleInterval(int refreshScheduleInterval) {
		this.refreshScheduleInterval = refreshScheduleInterval;
	}

	public int getRefreshSchedulePeriod() {
		return refreshSchedulePeriod;
	}

	public void setRefreshSchedulePeriod(int refreshSchedulePeriod) {
		this.refreshSchedulePeriod = refreshSchedulePeriod;
	}

	public int getRefreshScheduleCount() {
		return refreshScheduleCount;
	}

	public void setRefreshScheduleCount(int refreshScheduleCount) {
		this.refreshScheduleCount = refreshScheduleCount;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getClearRule() {
		return clearRule;
	}

	public void setClearRule(String clearRule) {
		this.clearRule = clearRule;
	}

	public Long getExpirationPeriod() {
		return expirationPeriod;
	}

	public void setExpirationPeriod(Long expirationPeriod) {
		this.expirationPeriod = expirationPeriod;
	}

	public void setFirstRefreshCallback(String firstRefreshCallback) {
		this.firstRefreshCallback = firstRefreshCallback;
	}

	public String getFirstRefreshCallback() {
		return firstRefreshCallback;
	}

	public void setSecondRefreshCallback(String secondRefreshCallback) {
		this.secondRefreshCallback = secondRefreshCallback;
	}

	public String getSecondRefreshCallback() {
		return secondRefreshCallback;
	}

	public BucketInfo getBucketInfo() {
		return bucketInfo;
	}

	public void setBucketInfo(BucketInfo bi) {
		bucketInfo = bi;
	}

	public Boolean isAllOrNothing() {
		return allOrNothing;
	}

	public void setAllOrNothing(Boolean allOrNothing) {
		this.allOrNothing = allOrNothing;
	}

	public String getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(String cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

	public Boolean getDropCreateIdx() {
		return dropCreateIdx;
	}

	public void setDropCreateIdx(Boolean dropCreateIdx) {
		this.dropCreateIdx = dropCreateIdx;
	}

	/**
	 * Immutable description of bucket settings: every field is public and final, fixed once at
	 * construction.
	 */
	public static class BucketInfo {
		public final int numBuckets;                    // number of cache buckets
		public final String catalog;
		public final String schema;
		public final String prefix;                     // prefix for the bucket names
		public final CacheConstants.BucketMode bucketMode;

		/** Empty catalog or schema names are stored as null. */
		public BucketInfo(int numBuckets, String cat, String sch, String prefix, CacheConstants.BucketMode bucketMode) {
			// This null check runs only when the JVM has assertions enabled; otherwise a null
			// bucketMode is stored.
			assert bucketMode != null : "BucketMode cannot be null";
			this.numBuckets = numBuckets;
			this.catalog = (cat != null && cat.length() > 0) ? cat : null;
			this.schema = (sch != null && sch.length() > 0) ? sch : null;
			// Unlike catalog and schema, prefix and numBuckets are kept exactly as given, so an
			// empty prefix stays an empty string.
			this.prefix = prefix;
			this.bucketMode = bucketMode;
		}
		@Override
		public String toString() {
			// Every line ends with LS, numBuckets included, which lets the enclosing toString
			// append the next setting directly.
			return
				"bucketMode=" + bucketMode + FormatPrimitives.LS +
				"bucketCatalog=" + catalog + FormatPrimitives.LS +
				"bucketSchema=" + schema + FormatPrimitives.LS +
				"bucketPrefix=" + prefix + FormatPrimitives.LS +
				"numBuckets=" + numBuckets + FormatPrimitives.LS
				;
		}
	}
}
