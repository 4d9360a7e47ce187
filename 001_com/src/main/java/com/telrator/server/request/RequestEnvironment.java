/*
 * Carries the per-request settings and results that query execution reads and writes: the affected
 * row count, two comparison options, the parent query's predicate and projections, trigger
 * details, cached-resource refresh details and a free-form user value map. The two comparison
 * options are stored as "true"/"false" text, where null means unset; initialize fills them from
 * its arguments or from server configuration, and each boolean reader must be guarded by its
 * matching ...OptionSet check. Parent predicate and parent projections each have an object form
 * and a string form, and each setter clears the other form. copyFrom duplicates another
 * environment, sharing every referenced object except the user value map, which is cloned.
 */
package com.telrator.server.request;

import com.telrator.common.config.NewConfig;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.server.qe.logical.operator.Selection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates request related values that logically pertain to a single request.
 */
public class RequestEnvironment {

	/**
	 * Primitive long that starts at 0, so reading it cannot tell "never set" apart from "zero rows
	 * affected".
	 */
	private 		long												numRowsAffected;
	/**
	 * Holds "true" or "false" text, matched in any case when read; null means the option was never
	 * set, and the boolean reader then throws.
	 */
	private 		String											comparisonsCaseSensitive;
	/**
	 * Same encoding and null rule as comparisonsCaseSensitive, read by
	 * shouldIgnoreTrailingSpacesInComparisons.
	 */
	private 		String											ignoreTrailingSpacesInComparisons;
	/**
	 * Object form of the parent predicate, paired with the string form below; each setter nulls
	 * the other field, so after a setter call only the form just given is non-null.
	 */
	private 		Selection										parentPredicateSelection;
	private 		String											parentPredicate;
	/**
	 * Raw List form of the parent projections, paired with parentProjections under the same rule:
	 * setting one form clears the other.
	 */
	private 		List												parentProjectionSelectables;
	private 		String											parentProjections;
	private 		String											triggerPath;
	private 		String											triggerName;
	private 		String											triggerType;
	private 		String											triggerValue;
	private 		String											cachedResourcePath;
	private 		CachedResourceType				cachedResourceType;
	private 		String											cachedResourceParamKey;
	private			boolean											cacheIncremental;
	private 		String											cachedResourceIncrementalMaintenanceLevel;
	private 		String											cacheDatasourcePath;
	private 		Integer											cachedResourceCacheKey;
	private 		String											cachedResourceBucketPath;
	/**
	 * Boxed so that null can mean no refresh outcome has been recorded; the setter takes a
	 * primitive, so once it is called the value stays non-null unless copyFrom brings in a null.
	 */
	private 		Boolean											cachedResourceRefreshOutcome;
	private 		String											cachedResourceErrorMessage;
	/**
	 * Raw HashMap that stays null until getUserValueMap(true) creates it or copyFrom clones one
	 * in.
	 */
	private			HashMap											userValues;

	/**
	 * Copies every field from env by plain assignment, so the Selection, List and other referenced
	 * objects end up shared by both environments; only the user value map is duplicated, through
	 * copyUserValuesFrom. A field added to the class must also be added here, or copies will drop
	 * it without error.
	 */
	public void copyFrom(RequestEnvironment env)
	{
		this.numRowsAffected                            = env.numRowsAffected;
		this.comparisonsCaseSensitive                   = env.comparisonsCaseSensitive;
		this.ignoreTrailingSpacesInComparisons          = env.ignoreTrailingSpacesInComparisons;
		this.parentPredicateSelection                   = env.parentPredicateSelection;
		this.parentPredicate                            = env.parentPredicate;
		this.parentProjectionSelectables                = env.parentProjectionSelectables;
		this.parentProjections                          = env.parentProjections;
		this.triggerPath                                = env.triggerPath;
		this.triggerName                                = env.triggerName;
		this.triggerType                                = env.triggerType;
		this.triggerValue                               = env.triggerValue;
		this.cachedResourcePath                         = env.cachedResourcePath;
		this.cachedResourceType                         = env.cachedResourceType;
		this.cachedResourceParamKey                     = env.cachedResourceParamKey;
		this.cacheIncremental                           = env.cacheIncremental;
		this.cachedResourceIncrementalMaintenanceLevel  = env.cachedResourceIncrementalMaintenanceLevel;
		this.cacheDatasourcePath                        = env.cacheDatasourcePath;
		this.cachedResourceCacheKey                     = env.cachedResourceCacheKey;
		this.cachedResourceBucketPath                   = env.cachedResourceBucketPath;
		this.cachedResourceRefreshOutcome               = env.cachedResourceRefreshOutcome;
		this.cachedResourceErrorMessage					= env.cachedResourceErrorMessage;
		copyUserValuesFrom(env);
	}

	/**
	 * HashMap.clone is shallow: the map itself is new, so put or remove on one environment leaves
	 * the other unchanged, but the keys and values stay shared. A null source map sets this map to
	 * null, discarding any map this environment already had.
	 */
	public void copyUserValuesFrom(RequestEnvironment env)
	{
		// clone the userValues from the origin (so that there are no references to the same hash)
		if (env.userValues != null)
			this.userValues = (HashMap)env.userValues.clone();
		else
			this.userValues = null;
	}

	/**
	 * A null argument means "use the server default". For example, initialize(Boolean.TRUE, null)
	 * stores "true" for case sensitivity, and stores the text form of the
	 * /server/sql/language/ignoreTrailingSpaces configuration value for trailing spaces. After a
	 * normal return, both ...OptionSet checks report true.
	 */
	public void initialize(Boolean caseSensitive, Boolean ignoreTrailingSpaces)
	{
		this.comparisonsCaseSensitive = (caseSensitive != null)
				? caseSensitive.toString()
				: Boolean.toString(NewConfig.getBoolean("/server/sql/language/caseSensitive"));
		this.ignoreTrailingSpacesInComparisons = (ignoreTrailingSpaces != null)
				? ignoreTrailingSpaces.toString()
				: Boolean.toString(NewConfig.getBoolean("/server/sql/language/ignoreTrailingSpaces"));
	}

	public long getNumRowsAffected() {
		return numRowsAffected;
	}

	public void setNumRowsAffected(long numRowsAffected) {
		this.numRowsAffected = numRowsAffected;
	}

	public String getComparisonsCaseSensitive()
	{
		return this.comparisonsCaseSensitive;
	}

	/**
	 * Returns whether comparisons should be case sensitive during query execution. If isComparisonCaseSensitiveOptionSet() returns false,
	 * then this method throws IllegalStateException.
	 * @return <code>boolean</code>
	 */
	public boolean isComparisonCaseSensitive()
	{
		// Throws instead of falling back to false, so a caller that skipped initialize or the
		// option-set check fails loudly rather than comparing with the wrong rule.
		if(comparisonsCaseSensitive == null)
			throw new IllegalStateException("Value is not set. Call isComparisonCaseSensitiveOptionSet() first");
		// Only a case-insensitive match of "true" gives true: "TRUE" yields true, while "yes" or
		// "1" yield false without error.
		return ((comparisonsCaseSensitive != null) && comparisonsCaseSensitive.equalsIgnoreCase("true")) ? true: false;
	}

	public boolean isComparisonCaseSensitiveOptionSet()
	{
		return (comparisonsCaseSensitive != null) ? true : false;
	}

	/**
	 * Stores the raw text with no validation; any string other than "true" in some case later
	 * reads as false, and null returns the option to the unset state.
	 */
	public void setComparisonsCaseSensitive(String comparisonsCaseSensitive) {
		this.comparisonsCaseSensitive = comparisonsCaseSensitive;
	}

	public String getIgnoreTrailingSpacesInComparisons()
	{
		return this.ignoreTrailingSpacesInComparisons;
	}

	/**
	 * Takes the same unvalidated "true"/"false" text as setComparisonsCaseSensitive; null marks
	 * the option unset again.
	 */
	public void setIgnoreTrailingSpacesInComparisons(String ignoreTrailingSpacesInComparisons) {
		this.ignoreTrailingSpacesInComparisons = ignoreTrailingSpacesInComparisons;
	}

	/**
	 * Returns whether trailing spaces should be ignored in comparisons during query execution. If isIgnoreTrailingSpacesInComparisonsOptionSet() returns false,
	 * then this method throws IllegalStateException.
	 * @return <code>boolean</code>
	 */
	public boolean shouldIgnoreTrailingSpacesInComparisons()
	{
		if(ignoreTrailingSpacesInComparisons == null)
			throw new IllegalStateException("Value is not set. Call isIgnoreTrailingSpacesInComparisonsOptionSet() first");
		// Same parsing as isComparisonCaseSensitive: "True" yields true, and any other non-null
		// text yields false.
		return ((ignoreTrailingSpacesInComparisons != null) && ignoreTrailingSpacesInComparisons.equalsIgnoreCase("true")) ? true : false;
	}

	public boolean isIgnoreTrailingSpacesInComparisonsOptionSet()
	{
		return (ignoreTrailingSpacesInComparisons != null) ? true : false;
	}

	public Selection getParentPredicateSelection() {
		return parentPredicateSelection;
	}

	/**
	 * Nulls the string form so that readers never see predicate text left over from an earlier
	 * setParentPredicate call.
	 */
	public void setParentPredicateSelection(Selection parentPredicateSelection) {
		this.parentPredicateSelection = parentPredicateSelection;
		this.parentPredicate = null;
	}

	public String getParentPredicate() {
		return parentPredicate;
	}

	/**
	 * Nulls the Selection form, mirroring setParentPredicateSelection.
	 */
	public void setParentPredicate(String parentPredicate) {
		this.parentPredicate = parentPredicate;
		this.parentPredicateSelection = null;
	}

	public List getParentProjectionSelectables() {
		return parentProjectionSelectables;
	}

	/**
	 * Nulls the string form of the projections, so only the list just given remains.
	 */
	public void setParentProjectionSelectables(
			List parentProjectionSelectables) {
		this.parentProjectionSelectables = parentProjectionSelectables;
		this.parentProjections = null;
	}

	public String getParentProjections() {
		return parentProjections;
	}

	/**
	 * Nulls the list form, mirroring setParentProjectionSelectables.
	 */
	public void setParentProjections(String parentProjections) {
		this.parentProjections = parentProjections;
		this.parentProjectionSelectables = null;
	}

	public String getTriggerPath() {
		return triggerPath;
	}

	public void setTriggerPath(String triggerPath) {
		this.triggerPath = triggerPath;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerValue() {
		return triggerValue;
	}

	public void setTriggerValue(String triggerValue) {
		this.triggerValue = triggerValue;
	}

	/**
	 * @param create	Will create map if it is null and create is true
	 */
	public Map getUserValueMap(boolean create)
	{
		// create the userValues map if it does not exist.
		if (userValues == null && create)
			userValues = new HashMap();
		// Returns the live map, not a copy, so entries the caller adds are stored in this
		// environment; with create false and no map yet, the result is null.
		return userValues;
	}


	public void setCachedResourcePath(String cachedResourcePath) {
		this.cachedResourcePath = cachedResourcePath;
	}

	public String getCachedResourcePath() {
		return cachedResourcePath;
	}

	public void setCachedResourceType(CachedResourceType cachedResourceType) {
		this.cachedResourceType = cachedResourceType;
	}

	public CachedResourceType getCachedResourceType() {
		return cachedResourceType;
	}

	public void setCachedResourceParamKey(String cachedResourceParamKey) {
		this.cachedResourceParamKey = cachedResourceParamKey;
	}

	public String getCachedResourceParamKey() {
		return cachedResourceParamKey;
	}


	public void setCacheIncremental(boolean cacheIncremental) {
		this.cacheIncremental = cacheIncremental;
	}

	public boolean isCacheIncremental() {
		return cacheIncremental;
	}

	public void setCachedResourceIncrementalMaintenanceLevel(
			String cachedResourceIncrementalMaintenanceLevel)
	{
		this.cachedResourceIncrementalMaintenanceLevel = cachedResourceIncrementalMaintenanceLevel;
	}

	public String getCachedResourceIncrementalMaintenanceLevel()
	{
		return this.cachedResourceIncrementalMaintenanceLevel;
	}

	public void setCacheDatasourcePath(String cacheDatasourcePath) {
		this.cacheDatasourcePath = cacheDatasourcePath;
	}

	public String getCacheDatasourcePath() {
		return cacheDatasourcePath;
	}

	public void setCachedResourceCacheKey(Integer cachedResourceCacheKey) {
		this.cachedResourceCacheKey = cachedResourceCacheKey;
	}

	public Integer getCachedResourceCacheKey() {
		return cachedResourceCacheKey;
	}

	public void setCachedResourceBucketPath(String cachedResourceBucketPath) {
		this.cachedResourceBucketPath = cachedResourceBucketPath;
	}

	public String getCachedResourceBucketPath() {
		return cachedResourceBucketPath;
	}

	public void setCachedResourceRefreshOutcome(boolean cachedResourceRefreshOutcome) {
		this.cachedResourceRefreshOutcome = cachedResourceRefreshOutcome;
	}

	public Boolean getCachedResourceRefreshOutcome() {
		return cachedResourceRefreshOutcome;
	}

	public void setCachedResourceErrorMessage(String cachedResourceErrorMessage) {
		this.cachedResourceErrorMessage = cachedResourceErrorMessage;
	}

	public String getCachedResourceErrorMessage() {
		return cachedResourceErrorMessage;
	}

	/**
	 * Prints only the string forms of the parent predicate and projections, so when just the
	 * Selection or List form was set, those lines show null. Unset fields print as "null" through
	 * string concatenation, and blank lines and dashed rules group the trigger and cache fields.
	 */
	@Override
	public String toString()
	{
		String eol = FormatPrimitives.LS;
		StringBuilder buf = new StringBuilder();
		buf.append("Request Environment: " + eol);
		buf.append("  numRowsAffected = " + numRowsAffected + eol + eol);
		buf.append("  comparisonsCaseSensitive = " + comparisonsCaseSensitive + eol);
		buf.append("  ignoreTrailingSpacesInComparisons = " + ignoreTrailingSpacesInComparisons + eol + eol);
		buf.append("  parentPredicate = " + parentPredicate + eol);
		buf.append("  parentProjections = " + parentProjections + eol + eol);
		buf.append("  triggerPath = " + triggerPath + eol);
		buf.append("  triggerName = " + triggerName + eol);
		buf.append("  triggerType = " + triggerType + eol + "  triggerValue = " + triggerValue + eol + eol);
		buf.append("  cachedResourcePath = " + cachedResourcePath + eol);
		buf.append("  cachedResourceType = " + cachedResourceType + eol);
		buf.append("  cachedResourceParamKey = " + cachedResourceParamKey + eol);
		buf.append("  cacheIncremental = " + cacheIncremental + eol);
		buf.append("  cachedResourceIncrementalMaintenanceLevel = " + cachedResourceIncrementalMaintenanceLevel + eol);
		buf.append("  --------------------------------------------" + eol);
		buf.append("  cacheDatasourcePath = " + cacheDatasourcePath + eol);
		buf.append("  cachedResourceCacheKey = " + cachedResourceCacheKey + eol);
		buf.append("  cachedResourceBucketPath = " + cachedResourceBucketPath + eol);
		buf.append("  --------------------------------------------" + eol);
		buf.append("  cachedResourceRefreshOutcome = " + cachedResourceRefreshOutcome + eol);
		buf.append("  cachedResourceErrorMessage = " + cachedResourceErrorMessage + eol + eol);
		buf.append("  userValues = " + userValues);
		return buf.toString();
	}


	/**
	 * Kind of resource being cached; toString prints the constant's name for cachedResourceType,
	 * or null when none is set.
	 */
	public static enum CachedResourceType {
		TABLE,
		PROCEDURE,
	}
}
