package com.telrator.common.repository;

/**
 * A resource named by its path, type and subtype.
 */
public class PathTypeSubtype {

  public Path path;
  public short type;
  public short subtype;

  public PathTypeSubtype(Path path, short type, short subtype) {
    this.path = path;
    this.type = type;
    this.subtype = subtype;
  }

  public Path getPath() {
    return path;
  }

  public short getType() {
    return type;
  }

  public short getSubtype() {
    return subtype;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PathTypeSubtype))
      return false;
    PathTypeSubtype p = (PathTypeSubtype) o;
    return type == p.type && subtype == p.subtype && (path == null ? p.path == null : path.equals(p.path));
  }

  @Override
  public int hashCode() {
    return ((path == null ? 0 : path.hashCode()) * 31 + type) * 31 + subtype;
  }

  @Override
  public String toString() {
    return path + " (" + type + ", " + subtype + ")";
  }
}
