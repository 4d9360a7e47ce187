package com.telrator.cdms.datasource.file;

/**
 * A file system entry shown when browsing for a file data source: its name, its path, whether
 * it is a directory and whether it has children.
 */
public class ExplorerNode {
  private String name;
  private String path;
  private boolean directory;
  private boolean hasChildren;

  public ExplorerNode(String name, String path, boolean directory, boolean hasChildren) {
    this.name = name;
    this.path = path;
    this.directory = directory;
    this.hasChildren = hasChildren;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public boolean isDirectory() {
    return directory;
  }

  public boolean hasChildren() {
    return hasChildren;
  }
}
