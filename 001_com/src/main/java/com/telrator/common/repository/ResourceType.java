package com.telrator.common.repository;

/**
 * The resource types of the repository with their numeric form in memory.
 */
public enum ResourceType {
  NONE(0, 'n'),
  CONTAINER(1, 'c'),
  TABLE(2, 't'),
  PROCEDURE(3, 'p'),
  TREE(4, 'x'),
  COLUMN(5, 'o'),
  INDEX(6, 'i'),
  PARAMETER(7, 'a'),
  DATA_SOURCE(8, 's'),
  LINK(9, 'l'),
  DEFINITION_SET(10, 'd'),
  DEFINITION(11, 'e'),
  TRIGGER(12, 'g'),
  DOMAIN(14, 'm'),
  USER(15, 'u'),
  GROUP(16, 'r'),
  FOREIGN_KEY(17, 'f'),
  RELATIONSHIP(18, 'h'),
  MODEL(19, 'b'),
  POLICY(20, 'y');

  private final short type;
  private final char fileChar;

  ResourceType(int type, char fileChar) {
    this.type = (short) type;
    this.fileChar = fileChar;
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

  public static ResourceType fromInMemoryNumericForm(short type) {
    return get(type);
  }

  public static boolean isContainerOrDataSource(ResourceType type) {
    return type == CONTAINER || type == DATA_SOURCE;
  }

  /** The type's character as it stands in a file name, before the extension: "." and one letter. */
  public String toFileCharacterForm() {
    return "." + fileChar;
  }
}
