package com.telrator.common.repository;

/**
 * The resource types of the repository with their numeric form in memory.
 */
public enum ResourceType {
  NONE(0, ""),
  CONTAINER(1, ""),
  TABLE(2, "_t"),
  PROCEDURE(3, "_p"),
  TREE(4, "_x"),
  COLUMN(5, "_c"),
  INDEX(6, "_i"),
  PARAMETER(7, "_a"),
  DATA_SOURCE(8, ""),
  LINK(9, "_l"),
  DEFINITION_SET(10, "_d"),
  DEFINITION(11, "_e"),
  TRIGGER(12, "_g"),
  DOMAIN(14, "_o"),
  USER(15, "_u"),
  GROUP(16, "_r"),
  FOREIGN_KEY(17, "_f"),
  RELATIONSHIP(18, "_h"),
  MODEL(19, "_m"),
  POLICY(20, "_y");

  private final short type;
  private final String fileCharacter;

  ResourceType(int type, String fileCharacter) {
    this.type = (short) type;
    this.fileCharacter = fileCharacter;
  }

  public short getType() {
    return type;
  }

  /** The mark put after a resource's name in the name of the file it is exported to. */
  public String toFileCharacterForm() {
    return fileCharacter;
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

  /** Containers and data sources hold other resources and are exported as folders. */
  public static boolean isContainerOrDataSource(ResourceType type) {
    return type == CONTAINER || type == DATA_SOURCE;
  }
}
