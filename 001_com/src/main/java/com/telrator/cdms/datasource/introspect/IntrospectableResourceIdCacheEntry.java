/*
 * Immutable record of one resource-id cache row: its own id, the id of the cache it belongs to,
 * its parent's id, its name, its type and subtype codes, and the id of a link target. The
 * constructor sets every value, and the getters only read them.
 */
package com.telrator.cdms.datasource.introspect;

public class IntrospectableResourceIdCacheEntry {
  private int id;
  private int cacheId;
  private int parentId;
  private String name;
  private short type;
  private short subtype;
  private int linkTargetId;

  public IntrospectableResourceIdCacheEntry(int id, int cacheId, int parentId, String name, short type, short subtype, int linkTargetId) {
    this.id = id;
    this.cacheId = cacheId;
    this.parentId = parentId;
    this.name = name;
    this.type = type;
    this.subtype = subtype;
    this.linkTargetId = linkTargetId;
  }

  public int getId() {
    return id;
  }

  public int getCacheId() {
    return cacheId;
  }

  public int getParentId() {
    return parentId;
  }

  public String getName() {
    return name;
  }

  public short getType() {
    return type;
  }

  public short getSubtype() {
    return subtype;
  }

  public int getLinkTargetId() {
    return linkTargetId;
  }
}
