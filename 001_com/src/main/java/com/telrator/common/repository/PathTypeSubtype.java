/*
 * Extends the path-and-type key with a subtype, so equality, hashing and ordering take all three
 * fields into account.
 */
package com.telrator.common.repository;

/**
 * A resource named by its path, type and subtype. Ordered by path, type, then subtype.
 */
public class PathTypeSubtype extends PathType<PathTypeSubtype> {

  public short subtype;

  public PathTypeSubtype(Path path, short type, short subtype) {
    super(path, type);
    this.subtype = subtype;
  }

  public PathTypeSubtype(String path, short type, short subtype) {
    this(new Path(path), type, subtype);
  }

  public short getSubtype() {
    return subtype;
  }

  @Override
  public int compareTo(PathType<?> o) {
    int c = super.compareTo(o);
    // Against a plain PathType the subtype plays no part, so a PathType with the same path and
    // type compares as 0.
    if (c != 0 || !(o instanceof PathTypeSubtype))
      return c;
    return subtype - ((PathTypeSubtype) o).subtype;
  }

  @Override
  public boolean equals(Object o) {
    // PathType.equals rejects any PathTypeSubtype, and this one rejects every plain PathType, so
    // equality stays symmetric across the two classes.
    if (!(o instanceof PathTypeSubtype))
      return false;
    PathTypeSubtype p = (PathTypeSubtype) o;
    return type == p.type && subtype == p.subtype && (path == null ? p.path == null : path.equals(p.path));
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + subtype;
  }

  @Override
  public String toString() {
    return path + " (" + type + ", " + subtype + ")";
  }
}
