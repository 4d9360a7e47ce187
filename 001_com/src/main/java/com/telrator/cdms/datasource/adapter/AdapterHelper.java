package com.telrator.cdms.datasource.adapter;

import com.telrator.common.config.NewConfig;

import java.io.File;

/**
 * Where adapters keep their files, below the server's conf install directory:
 * conf/adapters holds the adapter definitions, conf/adapters/system/NAME and
 * conf/adapters/custom/NAME the driver files of system and custom adapters, NAME being the
 * adapter's portable name.
 */
public class AdapterHelper {
  private static final String ADAPTERS = "conf" + File.separator + "adapters";
  private static final String SYSTEM = ADAPTERS + File.separator + "system";
  private static final String CUSTOM = ADAPTERS + File.separator + "custom";

  private static String getConfInstallDirectory() {
    return NewConfig.getString("/server/config/files/serverConfInstallDirectory");
  }

  public static String getConfAdapterDirectory() {
    return getConfInstallDirectory() + File.separator + ADAPTERS;
  }

  public static String getSystemAdapterExtentionHome() {
    return getConfInstallDirectory() + File.separator + SYSTEM;
  }

  public static String getCustomAdapterExtensionHome() {
    return getConfInstallDirectory() + File.separator + CUSTOM;
  }

  public static String getSystemAdatperRelativePath(String adapterName) {
    return SYSTEM + File.separator + getPortableName(adapterName);
  }

  public static String getCustomAdatperRelativePath(String adapterName) {
    return CUSTOM + File.separator + getPortableName(adapterName);
  }

  public static String getCustomAdapterDirectory(String adapterName) {
    return getConfInstallDirectory() + File.separator + getCustomAdatperRelativePath(adapterName);
  }

  /**
   * The adapter name as a directory name: lower case, every character other than a letter, a
   * digit, '.', '-' or '_' replaced by '_'. "Microsoft SQL Server 2008" gives
   * "microsoft_sql_server_2008".
   */
  public static String getPortableName(String adapterName) {
    StringBuilder sb = new StringBuilder(adapterName.length());
    for (char c : adapterName.toLowerCase().toCharArray()) {
      sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
    }
    return sb.toString();
  }
}
