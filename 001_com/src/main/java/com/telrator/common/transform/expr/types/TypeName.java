package com.telrator.common.transform.expr.types;

/**
 * The name of a type of a family: the repository path of its definition set and its name there.
 */
public class TypeName {

  private final String path;
  private final String name;
  private final TypeFamily family;

  public TypeName(String path, String name, TypeFamily family) {
    this.path = path;
    this.name = name;
    this.family = family;
  }

  /** "path/name", such as "/lib/types/extendedSql/CURSOR". */
  @Override
  public String toString() {
    return path.endsWith("/") ? path + name : path + "/" + name;
  }
}
