package com.telrator.cdms.webapi.support;

/**
 * A resource named for an archive or a copy: its id (-1 when only the path is known), its path,
 * whether its children come with it, and an optional type filter (0 for none).
 */
public class WResourceEntry {
  private int id;
  private String path;
  private boolean includeChildren;
  private short type;

  public WResourceEntry(int id, String path, boolean includeChildren) {
    this.id = id;
    this.path = path;
    this.includeChildren = includeChildren;
  }

  public int getId() {
    return id;
  }

  public String getPath() {
    return path;
  }

  public boolean getIncludeChildren() {
    return includeChildren;
  }

  public short getType() {
    return type;
  }
}
