package com.telrator.common.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads what is installed from the install folder: the file <product>.version there holds the
 * property version (the base version) and patches (the installed patches, in order, separated by
 * commas).
 */
public class VersionTracker {

  /** The version of the product; without its version file, that of VersionInfo(product). */
  public static VersionInfo collectVersionInfo(String installDir, String product) throws IOException {
    File file = new File(installDir, product + ".version");
    if (!file.exists()) {
      return new VersionInfo(product);
    }
    Properties p = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      p.load(in);
    } finally {
      in.close();
    }
    VersionInfo info = new VersionInfo(product, p.getProperty("version"));
    String patches = p.getProperty("patches");
    if (patches != null) {
      for (String patch : patches.split(",")) {
        if (patch.trim().length() > 0) {
          info.addPatch(patch.trim());
        }
      }
    }
    return info;
  }
}
