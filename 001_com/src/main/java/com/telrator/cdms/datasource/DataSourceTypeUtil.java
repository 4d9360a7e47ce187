package com.telrator.cdms.datasource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Facts about data source adapters, by adapter name.
 */
public class DataSourceTypeUtil {

  /**
   * Adapters that read their whole source (one file, workbook or WSDL document) on every
   * introspection, so fetching every introspectable from the root costs no more than a subtree.
   */
  private static final Set<String> FULL_FETCH_SAFE = new HashSet<String>(Arrays.asList(
      "File", "FileCache", "MsExcel", "MsExcel(POI)", "Microsoft Excel", "MS Excel", "WSDL"));

  public static boolean isFullIntrospectableFetchSafe(String adapterName) {
    return adapterName != null && FULL_FETCH_SAFE.contains(adapterName);
  }
}
