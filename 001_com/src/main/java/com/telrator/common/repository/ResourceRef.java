package com.telrator.common.repository;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;

/**
 * A reference to a resource by type and path, with the signature (data type) it had when the
 * reference was taken. Ordered by path, then type.
 */
public class ResourceRef implements Comparable<ResourceRef> {

  /** The signature of a resource that has none of its own: a record without elements. */
  public static final RecordDataType EMPTY_RECORD_TYPE = DataTypeFactory.createTableDataType("");

  protected short type;
  protected Path path;
  protected DataType sig;

  protected ResourceRef() {
  }

  public ResourceRef(short type, Path path, DataType sig) {
    this.type = type;
    this.path = path;
    this.sig = sig;
  }

  public short getType() {
    return type;
  }

  public Path getPath() {
    return path;
  }

  public DataType getSignature() {
    return sig;
  }

  public void setSignature(DataType sig) {
    this.sig = sig;
  }

  public boolean isTable() {
    return type == 2;
  }

  public boolean isProcedure() {
    return type == 3;
  }

  @Override
  public int compareTo(ResourceRef o) {
    int c = path == null ? (o.path == null ? 0 : -1) : (o.path == null ? 1 : path.compareTo(o.path));
    return c != 0 ? c : type - o.type;
  }

  /** References are equal by type and path; the signature is left out. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourceRef))
      return false;
    ResourceRef r = (ResourceRef) o;
    return type == r.type && (path == null ? r.path == null : path.equals(r.path));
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
