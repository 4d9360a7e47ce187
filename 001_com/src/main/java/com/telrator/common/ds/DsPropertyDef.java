/*
 * Holds the description of one configurable property. Name, required flag, kind and value type are
 * fixed when it is built. Display name, default value, allowable values and the read-only,
 * updatable and visible flags can still be changed through the setters afterwards.
 */
package com.telrator.common.ds;

/**
 * Describes one property of a data source, trigger condition or action: its name and display
 * name, whether it is required, its kind (type; 4 means the allowable values are suggestions) and
 * the attribute type of its value.
 */
public class DsPropertyDef {

  private final String name;
  private String displayName;
  private final boolean required;
  private final int type;
  private final byte valueType;
  private Object defaultValue;
  private Object[] allowableValues;
  private String annotation;
  private String pattern;
  private DsPropertyDef[] subProps;
  /**
   * A new definition is writable, updatable and visible until a setter says otherwise.
   */
  private boolean readOnly = false;
  private boolean updatable = true;
  private boolean visible = true;

  /**
   * The display name defaults to the name, so a property named "timeout" shows as "timeout" until
   * setDisplayName changes it.
   */
  public DsPropertyDef(String name, boolean required, int type, byte valueType) {
    this(name, name, required, type, valueType);
  }

  public DsPropertyDef(String name, String displayName, boolean required, int type, byte valueType) {
    this.name = name;
    this.displayName = displayName;
    this.required = required;
    this.type = type;
    this.valueType = valueType;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public boolean isRequired() {
    return required;
  }

  public int getType() {
    return type;
  }

  public byte getValueType() {
    return valueType;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public Object[] getAllowableValues() {
    return allowableValues;
  }

  /**
   * The array is kept as passed, not copied, so later changes to its elements show through
   * getAllowableValues.
   */
  public void setAllowableValues(Object[] allowableValues) {
    this.allowableValues = allowableValues;
  }

  public String getAnnotation() {
    return annotation;
  }

  public String getPattern() {
    return pattern;
  }

  public DsPropertyDef[] getSubProps() {
    return subProps;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isUpdatable() {
    return updatable;
  }

  public void setUpdatable(boolean updatable) {
    this.updatable = updatable;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
