package com.telrator.common.repository;

/**
 * A resource named by its path and type. Ordered by path, then type. The type parameter lets
 * callers keep path-type keys of different kinds apart; it holds no value.
 */
public class PathType<T> implements Comparable<PathType<?>>, java.io.Serializable {

  private static final long serialVersionUID = 1L;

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
  public int compareTo(PathType<?> o) {
    int c = path == null ? (o.path == null ? 0 : -1) : (o.path == null ? 1 : path.compareTo(o.path));
    return c != 0 ? c : type - o.type;
  }

  /** Equal to a path-type of the same path and type; one with a subtype is another kind. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PathType) || o instanceof PathTypeSubtype)
      return false;
    PathType<?> p = (PathType<?>) o;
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
