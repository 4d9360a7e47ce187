package com.telrator.common.version;

import java.util.ArrayList;
import java.util.List;

/**
 * The version of an installed product: its base version, the patches installed on it, and texts
 * built from them. Without other information the version is the implementation version of the
 * server's jar.
 */
public class VersionInfo {

  private final String product;
  private final String baseVersion;
  private final List<String> patches = new ArrayList<String>();

  public VersionInfo(String product) {
    this(product, null);
  }

  public VersionInfo(String product, String baseVersion) {
    this.product = product;
    String v = baseVersion;
    if (v == null) {
      Package p = VersionInfo.class.getPackage();
      v = p == null ? null : p.getImplementationVersion();
    }
    this.baseVersion = v == null ? "unknown" : v;
  }

  void addPatch(String patch) {
    patches.add(patch);
  }

  public String getBaseVersionId() {
    return baseVersion;
  }

  /** The base version and the last installed patch, e.g. "1.0 patch 3". */
  public String getFullVersionString() {
    return patches.isEmpty() ? baseVersion : baseVersion + " " + patches.get(patches.size() - 1);
  }

  public String getBaseBuildString() {
    return product + " " + baseVersion;
  }

  public String getFullBuildString() {
    return product + " " + getFullVersionString();
  }

  /** The full build and, one a line, every installed patch. */
  public String getDumpBuildString() {
    StringBuilder sb = new StringBuilder(getFullBuildString());
    for (String patch : patches) {
      sb.append('\n').append("  ").append(patch);
    }
    return sb.toString();
  }
}
