/*
 * Lists the repository resource subtypes, each with its short numeric code and the label the admin
 * API uses. get finds a subtype by code and forLabel finds it by label; both scan the constants in
 * declaration order.
 */
package com.telrator.common.repository;

/**
 * The resource subtypes of the repository with their numeric form and the label the admin API
 * uses for them.
 */
public enum ResourceSubType {
  /**
   * Every code except NONE's is negative. A label may differ from the constant name, as
   * CUSTOM_PROCEDURE carries JAVA_PROCEDURE, so a label must be looked up through forLabel and not
   * valueOf.
   */
  NONE(0, "NONE"),
  FOLDER(-10, "FOLDER_CONTAINER"),
  CATALOG(-101, "CATALOG_CONTAINER"),
  SCHEMA(-102, "SCHEMA_CONTAINER"),
  SERVICE(-301, "SERVICE_CONTAINER"),
  PORT(-302, "PORT_CONTAINER"),
  OPERATIONS(-304, "OPERATIONS_CONTAINER"),
  CONNECTOR(-305, "CONNECTOR_CONTAINER"),
  DIRECTORY(-3901, "DIRECTORY_CONTAINER"),
  SQL_TABLE(-121, "SQL_TABLE"),
  DATABASE_TABLE(-120, "DATABASE_TABLE"),
  DELIMITED_FILE(-3903, "DELIMITED_FILE_TABLE"),
  DATABASE_PROCEDURE(-110, "DATABASE_PROCEDURE"),
  EXTERNAL_SQL_PROCEDURE(-111, "EXTERNAL_SQL_PROCEDURE"),
  CUSTOM_PROCEDURE(-114, "JAVA_PROCEDURE"),
  SQL_SCRIPT_PROCEDURE(-115, "SQL_SCRIPT_PROCEDURE"),
  BASIC_TRANSFORM_PROCEDURE(-116, "BASIC_TRANSFORM_PROCEDURE"),
  XSLT_TRANSFORM_PROCEDURE(-117, "XSLT_TRANSFORM_PROCEDURE"),
  STREAM_TRANSFORM_PROCEDURE(-118, "STREAM_TRANSFORM_PROCEDURE"),
  BUILT_IN_PROCEDURE(-119, "BUILT_IN_PROCEDURE"),
  TRANSFORM_PROCEDURE(-126, "TRANSFORM_PROCEDURE"),
  XQUERY_TRANSFORM_PROCEDURE(-127, "XQUERY_TRANSFORM_PROCEDURE"),
  NATIVE_FUNCTION(-130, "NATIVE_FUNCTION"),
  OPERATION(-303, "OPERATION_PROCEDURE"),
  XML_FILE_TREE(-3904, "XML_FILE_TREE"),
  RELATIONAL(-100, "RELATIONAL_DATA_SOURCE"),
  WSDL(-300, "WSDL_DATA_SOURCE"),
  COMPOSITE_WEB_SERVICE(-4000, "COMPOSITE_WEB_SERVICE"),
  FILE(-3905, "FILE_DATA_SOURCE"),
  XML_FILE(-3906, "XML_FILE_DATA_SOURCE"),
  SQL_DEFINITION_SET(-122, "SQL_DEFINITION_SET"),
  XML_SCHEMA_DEFINITION_SET(-123, "XML_SCHEMA_DEFINITION_SET"),
  WSDL_DEFINITION_SET(-124, "WSDL_DEFINITION_SET"),
  TYPE_DEFINITION(-3907, "TYPE_DEFINITION"),
  CONSTANT_DEFINITION(-3909, "CONSTANT_DEFINITION"),
  EXCEPTION_DEFINITION(-3910, "EXCEPTION_DEFINITION");

  private final short subType;
  private final String label;

  ResourceSubType(int subType, String label) {
    // Every code given fits in a short (the lowest is -4000), so the cast keeps the value.
    this.subType = (short) subType;
    this.label = label;
  }

  public short getSubType() {
    return subType;
  }

  public String getLabel() {
    return label;
  }

  public static ResourceSubType get(short subType) {
    // Every code is distinct, so this linear scan finds at most one match.
    for (ResourceSubType s : values())
      if (s.subType == subType)
        return s;
    // An unknown code is an error here, whereas forLabel answers null.
    throw new IllegalArgumentException("Unknown resource subtype: " + subType);
  }

  /** The subtype of an admin API label, null if none has it. */
  public static ResourceSubType forLabel(String label) {
    // Matching is case sensitive, and a null label matches nothing, because s.label.equals(null)
    // is false.
    for (ResourceSubType s : values())
      if (s.label.equals(label))
        return s;
    return null;
  }
}
