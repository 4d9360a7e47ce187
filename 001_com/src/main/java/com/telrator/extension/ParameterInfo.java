package com.telrator.extension;

/**
 * A parameter of a custom procedure (or a column of a cursor): its name, JDBC type (or one of
 * the XML and cursor types of ProcedureConstants) and direction, with the size of a character,
 * binary or decimal type, the schema of an XML type and the columns of a typed cursor.
 */
public class ParameterInfo {

  private final String name;
  private final int type;
  private final int direction;
  private ParameterInfo[] columns;
  private int length;
  private int precision;
  private int scale;
  private String localName;
  private String namespaceURI;
  private String xmlSchema;

  /** An input parameter, or a column. */
  public ParameterInfo(String name, int type) {
    this(name, type, 1);
  }

  public ParameterInfo(String name, int type, int direction) {
    this.name = name;
    this.type = type;
    this.direction = direction;
  }

  /** A typed cursor with its columns. */
  public ParameterInfo(String name, int type, int direction, ParameterInfo[] columns) {
    this(name, type, direction);
    this.columns = columns;
  }

  /** A character or binary type of a maximal length, or a decimal of precision and scale. */
  public ParameterInfo(String name, int type, int direction, int length, int precision, int scale) {
    this(name, type, direction);
    this.length = length;
    this.precision = precision;
    this.scale = scale;
  }

  /** An XML type: the element (local name and namespace) of the schema. */
  public ParameterInfo(String name, int type, int direction, String localName, String namespaceURI, String xmlSchema) {
    this(name, type, direction);
    this.localName = localName;
    this.namespaceURI = namespaceURI;
    this.xmlSchema = xmlSchema;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public int getDirection() {
    return direction;
  }

  public ParameterInfo[] getColumns() {
    return columns;
  }

  public int getLength() {
    return length;
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  public String getLocalName() {
    return localName;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getXmlSchema() {
    return xmlSchema;
  }
}
