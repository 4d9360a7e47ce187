package com.telrator.server.qe.stats;

import com.telrator.common.config.NewConfig;
import com.telrator.server.repository.Metadata;

import java.io.File;

/**
 * Where statistics are kept: one statistics file and one status file per table, named by its
 * id, in the directory "stats" of the server's conf install directory.
 */
public class Util {

  /** Whether the JVM runs with assertions enabled. */
  public static final boolean ASSERT_ENABLED;

  static {
    boolean enabled = false;
    assert enabled = true;
    ASSERT_ENABLED = enabled;
  }

  public static File getStatsDirectory() {
    return new File(NewConfig.getString("/server/config/files/serverConfInstallDirectory"), "stats");
  }

  public static String getFileName(Metadata table) {
    return new File(getStatsDirectory(), table.getId() + ".stats.xml").getPath();
  }

  public static String getStatusFileName(Metadata table) {
    return new File(getStatsDirectory(), table.getId() + ".status.xml").getPath();
  }
}
