package com.telrator.common.repository;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.Sizeof;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A path in the repository namespace, such as "/shared/examples/orders". An absolute path starts
 * with "/"; the root is "/" and a relative path without parts is empty. Within a path string a
 * "/" or "\" that belongs to a name is escaped with "\". Two separators in a row hold a blank part
 * (a catalog's blank default schema, as in "/shared/ds/cat//emp"); a trailing separator adds none.
 * A path is changed in place by append, remove, setPart and setAbsolute; ROOT and EMPTY are shared
 * and are copied before changing.
 */
public class Path implements Comparable<Path>, Serializable, Sizeof {

  private static final long serialVersionUID = 1L;

  public static final Path ROOT = new Path("/");
  public static final Path EMPTY = new Path("");

  private final List<String> parts;
  private boolean absolute;

  public Path() {
    this("");
  }

  public Path(String path) {
    parts = new ArrayList<String>();
    if (path == null)
      return;
    absolute = path.startsWith("/");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c == '\\' && i + 1 < path.length()) {
        sb.append(path.charAt(++i));
      } else if (c == '/') {
        if (i > 0)
          parts.add(sb.toString());
        sb.setLength(0);
      } else {
        sb.append(c);
      }
    }
    if (sb.length() > 0)
      parts.add(sb.toString());
  }

  public Path(Path path) {
    parts = new ArrayList<String>(path.parts);
    absolute = path.absolute;
  }

  public Path(List parts, boolean absolute) {
    this.parts = new ArrayList<String>(parts.size());
    for (Object part : parts)
      this.parts.add(String.valueOf(part));
    this.absolute = absolute;
  }

  public Path(Path parent, String name) {
    this(parent);
    append(name);
  }

  public Path(Path parent, String[] names) {
    this(parent);
    parts.addAll(Arrays.asList(names));
  }

  public Path(Path parent, Path child) {
    this(parent);
    parts.addAll(child.parts);
  }

  /** Escapes the characters of a name that a path string reads as separators. */
  public static String escapeInput(String name) {
    if (name.indexOf('/') < 0 && name.indexOf('\\') < 0)
      return name;
    StringBuilder sb = new StringBuilder(name.length() + 4);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '/' || c == '\\')
        sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /** Puts the part in front of each path of the list. */
  public static void prependAllPathsWithPart(List paths, String part) {
    for (Object p : paths)
      ((Path) p).parts.add(0, part);
  }

  /** Appends a name as the last part and returns this path. */
  public Path append(String name) {
    parts.add(name);
    return this;
  }

  public Path append(Path path) {
    parts.addAll(path.parts);
    return this;
  }

  public String remove(int index) {
    return parts.remove(index);
  }

  public void setPart(int index, String name) {
    parts.set(index, name);
  }

  public void setAbsolute(boolean absolute) {
    this.absolute = absolute;
  }

  public boolean isAbsolute() {
    return absolute;
  }

  public boolean isRoot() {
    return absolute && parts.isEmpty();
  }

  public boolean isEmpty() {
    return !absolute && parts.isEmpty();
  }

  public int getNumParts() {
    return parts.size();
  }

  public String getPart(int index) {
    return parts.get(index);
  }

  public List<String> getParts() {
    return parts;
  }

  public String[] toStringArray() {
    return parts.toArray(new String[parts.size()]);
  }

  /** The last part, or "" for a path without parts. */
  public String getName() {
    return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
  }

  /** The path of the parent, null for a path without parts. */
  public Path getParentPath() {
    if (parts.isEmpty())
      return null;
    return new Path(parts.subList(0, parts.size() - 1), absolute);
  }

  /** The parent path as a string, null for a path without parts. */
  public String getParent() {
    Path parent = getParentPath();
    return parent == null ? null : parent.toString();
  }

  /** The parts from start on; it stays absolute only when it starts at the first part. */
  public Path subpath(int start) {
    return subpath(start, parts.size());
  }

  public Path subpath(int start, int end) {
    return new Path(parts.subList(start, end), absolute && start == 0);
  }

  /** True when the parts of the given path begin this path's parts. */
  public boolean startsWith(Path prefix) {
    int n = prefix.parts.size();
    return n <= parts.size() && parts.subList(0, n).equals(prefix.parts);
  }

  public boolean isAncestorOf(Path path) {
    return path.parts.size() > parts.size() && path.startsWith(this);
  }

  /** True when the path is a child of this one. */
  public boolean isParentOf(Path path) {
    return path.parts.size() == parts.size() + 1 && path.startsWith(this);
  }

  public boolean isDescendentOf(Path path) {
    return path.isAncestorOf(this);
  }

  /** This path relative to base, or null when it does not lie under base. */
  public Path getRelativePath(Path base) {
    if (!startsWith(base))
      return null;
    return subpath(base.parts.size()).asRelative();
  }

  private Path asRelative() {
    absolute = false;
    return this;
  }

  /** The path as SQL names it: a part quoted where it is no plain identifier or is a keyword. */
  public String toSqlString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0 || absolute)
        sb.append('/');
      appendQuoted(sb, parts.get(i));
    }
    return sb.toString();
  }

  /**
   * The parts after the first {@code start} (as subpath(start)), quoted as in toSqlString, joined
   * by ".": a name within the data source whose path those first parts are.
   */
  public String toDottedSqlString(int start) {
    StringBuilder sb = new StringBuilder();
    for (int i = Math.min(start, parts.size()); i < parts.size(); i++) {
      if (sb.length() > 0)
        sb.append('.');
      appendQuoted(sb, parts.get(i));
    }
    return sb.toString();
  }

  private static void appendQuoted(StringBuilder sb, String name) {
    sb.append(ParserUtil.convert(name));
  }

  /** The path with each part URL encoded. */
  public String toUrlString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0 || absolute)
        sb.append('/');
      try {
        sb.append(URLEncoder.encode(parts.get(i), "UTF-8").replace("+", "%20"));
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
    return sb.toString();
  }

  /** Estimated bytes held: object headers of 16, references of 8, two bytes a character. */
  public int sizeof(IdentityHashMap isVisited) {
    if (isVisited != null && isVisited.put(this, 1) != null)
      return 0;
    int size = 16 + 8 + 8 + 16 + 8 * parts.size();
    for (String part : parts)
      size += 16 + 2 * part.length();
    return size;
  }

  @Override
  public int compareTo(Path other) {
    int n = Math.min(parts.size(), other.parts.size());
    for (int i = 0; i < n; i++) {
      int c = parts.get(i).compareTo(other.parts.get(i));
      if (c != 0)
        return c;
    }
    if (parts.size() != other.parts.size())
      return parts.size() - other.parts.size();
    return Boolean.compare(absolute, other.absolute);
  }

  /** Equal but for the case of the names. */
  public boolean equalsIgnoreCase(Path p) {
    if (p == null || absolute != p.absolute || parts.size() != p.parts.size())
      return false;
    for (int i = 0; i < parts.size(); i++)
      if (!parts.get(i).equalsIgnoreCase(p.parts.get(i)))
        return false;
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof Path))
      return false;
    Path p = (Path) o;
    return absolute == p.absolute && parts.equals(p.parts);
  }

  @Override
  public int hashCode() {
    return parts.hashCode() * 2 + (absolute ? 1 : 0);
  }

  @Override
  public String toString() {
    if (parts.isEmpty())
      return absolute ? "/" : "";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0 || absolute)
        sb.append('/');
      sb.append(escapeInput(parts.get(i)));
    }
    return sb.toString();
  }
}
