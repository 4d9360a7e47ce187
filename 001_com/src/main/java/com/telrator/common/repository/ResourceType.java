package com.telrator.common.repository;

/**
 * The resource types of the repository with their numeric form in memory.
 */
public enum ResourceType {
  NONE(0),
  CONTAINER(1),
  TABLE(2),
  PROCEDURE(3),
  TREE(4),
  COLUMN(5),
  INDEX(6),
  PARAMETER(7),
  DATA_SOURCE(8),
  LINK(9),
  DEFINITION_SET(10),
  DEFINITION(11),
  TRIGGER(12),
  DOMAIN(14),
  USER(15),
  GROUP(16),
  FOREIGN_KEY(17),
  RELATIONSHIP(18),
  MODEL(19),
  POLICY(20);

  private final short type;

  ResourceType(int type) {
    this.type = (short) type;
  }

  public short getType() {
    return type;
  }

  public static ResourceType get(short type) {
    for (ResourceType t : values())
      if (t.type == type)
        return t;
    throw new IllegalArgumentException("Unknown resource type: " + type);
  }
}
