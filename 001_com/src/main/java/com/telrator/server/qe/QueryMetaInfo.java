package com.telrator.server.qe;

import com.telrator.common.config.NewConfig;
import com.telrator.server.request.RequestEnvironment;

/**
 * What a query runs with: its resolved SQL and how it compares text. Case sensitivity and
 * trailing space handling come from the request environment when it sets them, else from the
 * server settings /server/sql/language/caseSensitive and ignoreTrailingSpaces.
 */
public class QueryMetaInfo {
  private String resolvedSql;
  private boolean comparisonsCaseSensitive;
  private boolean ignoreTrailingSpaces;
  private boolean execEnvCaseSensitivity;

  public QueryMetaInfo() {
    this.comparisonsCaseSensitive = NewConfig.getBoolean("/server/sql/language/caseSensitive");
    this.ignoreTrailingSpaces = NewConfig.getBoolean("/server/sql/language/ignoreTrailingSpaces");
  }

  /** Takes the options that the environment sets; they also apply to the character functions. */
  public void initialize(RequestEnvironment env) {
    if (env == null)
      return;
    if (env.isComparisonCaseSensitiveOptionSet()) {
      comparisonsCaseSensitive = env.isComparisonCaseSensitive();
      execEnvCaseSensitivity = true;
    }
    if (env.isIgnoreTrailingSpacesInComparisonsOptionSet())
      ignoreTrailingSpaces = env.shouldIgnoreTrailingSpacesInComparisons();
  }

  public String getResolvedSql() {
    return resolvedSql;
  }

  public void setResolvedSql(String resolvedSql) {
    this.resolvedSql = resolvedSql;
  }

  public boolean isComparisonsCaseSensitive() {
    return comparisonsCaseSensitive;
  }

  public boolean getIgnoreTrailingSpaces() {
    return ignoreTrailingSpaces;
  }

  /** True when the request set the case sensitivity, so that POSITION and LOCATE follow it too. */
  public boolean enableExecEnvCaseSensitivityForCharFunctions() {
    return execEnvCaseSensitivity;
  }
}
