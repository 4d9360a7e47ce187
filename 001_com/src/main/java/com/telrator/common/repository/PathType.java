package com.telrator.common.repository;

/**
 * A resource named by its path and type.
 */
public class PathType {

  public Path path;
  public short type;

  public PathType(Path path, short type) {
    this.path = path;
    this.type = type;
  }

  public Path getPath() {
    return path;
  }

  public short getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PathType))
      return false;
    PathType p = (PathType) o;
    return type == p.type && (path == null ? p.path == null : path.equals(p.path));
  }

  @Override
  public int hashCode() {
    return (path == null ? 0 : path.hashCode()) * 31 + type;
  }

  @Override
  public String toString() {
    return path + " (" + type + ")";
  }
}
