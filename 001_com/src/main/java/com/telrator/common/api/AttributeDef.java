package com.telrator.common.api;

import java.util.Objects;

/**
 * The definition of an attribute: its name, type code, update rule (1 read only, 2 read write,
 * 3 write only), default value and how clients show it.
 */
public class AttributeDef {

  private String name;
  private int type;
  private int updateRule;
  private String annotation;
  private String displayName;
  private Object defaultValue;
  private boolean required;
  private boolean visible = true;
  private AttributeEditorHint editorHint;
  private Object minValue;
  private String configID;
  private int implementationType;
  private String implementationKey;
  private boolean canImport = true;
  private Object[] allowedValues;
  private Object[] suggestedValues;
  private String pattern;

  public AttributeDef() {
  }

  public AttributeDef(String name, int type, int updateRule, String annotation) {
    this.name = name;
    this.type = type;
    this.updateRule = updateRule;
    this.annotation = annotation;
  }

  public AttributeDef(AttributeDef def) {
    this(def.name, def.type, def.updateRule, def.annotation);
    displayName = def.displayName;
    defaultValue = def.defaultValue;
    required = def.required;
    visible = def.visible;
    editorHint = def.editorHint;
    minValue = def.minValue;
    configID = def.configID;
    implementationType = def.implementationType;
    implementationKey = def.implementationKey;
    canImport = def.canImport;
    allowedValues = def.allowedValues;
    suggestedValues = def.suggestedValues;
    pattern = def.pattern;
  }

  /**
   * Checks that the attribute's value fits this definition: a required attribute has a value,
   * the value has the defined type, is one of the allowed values, matches the pattern and is not
   * below the minimum.
   */
  public void validate(Attribute attr) {
    Object value = attr.getValue();
    if (value == null) {
      if (required)
        throw new ApiException("IllegalArgument", 9901024, name);
      return;
    }
    if (attr.getType() != type && ApiAttributeCoder.determineAttributeType(value) != type)
      throw new ApiException("IllegalArgument", 9901024, name);
    if (allowedValues != null && allowedValues.length > 0 && !java.util.Arrays.asList(allowedValues).contains(value))
      throw new ApiException("IllegalArgument", 9901024, name);
    if (pattern != null && value instanceof String && !((String) value).matches(pattern))
      throw new ApiException("IllegalArgument", 9901024, name);
    if (minValue instanceof Number && value instanceof Number
        && ((Number) value).doubleValue() < ((Number) minValue).doubleValue())
      throw new ApiException("IllegalArgument", 9901024, name);
  }

  /** An attribute of this name, type and config id holding the default value. */
  public Attribute getDefaultAttribute() {
    Attribute attr = new Attribute(name, type, defaultValue);
    attr.setConfigId(configID);
    return attr;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getUpdateRule() {
    return updateRule;
  }

  public void setUpdateRule(int updateRule) {
    this.updateRule = updateRule;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public AttributeEditorHint getEditorHint() {
    return editorHint;
  }

  public void setEditorHint(AttributeEditorHint editorHint) {
    this.editorHint = editorHint;
  }

  public Object getMinValue() {
    return minValue;
  }

  public void setMinValue(int minValue) {
    this.minValue = Integer.valueOf(minValue);
  }

  /** The id of the setting this definition describes, null if none. */
  public String getConfigID() {
    return configID;
  }

  public void setConfigID(String configID) {
    this.configID = configID;
  }

  /** 1 for an attribute whose value lives in the running server (read by key), else 0. */
  public int getImplementationType() {
    return implementationType;
  }

  public void setImplementationType(int implementationType) {
    this.implementationType = implementationType;
  }

  public String getImplementationKey() {
    return implementationKey;
  }

  public void setImplementationKey(String implementationKey) {
    this.implementationKey = implementationKey;
  }

  /** False for an attribute an import leaves alone. */
  public boolean getCanImport() {
    return canImport;
  }

  public void setCanImport(boolean canImport) {
    this.canImport = canImport;
  }

  /** The only values the attribute may take, null for any. */
  public Object[] getAllowedValues() {
    return allowedValues;
  }

  public void setAllowedValues(Object[] allowedValues) {
    this.allowedValues = allowedValues;
  }

  /** Values offered to choose from; others are allowed too. */
  public Object[] getSuggestedValues() {
    return suggestedValues;
  }

  public void setSuggestedValues(Object[] suggestedValues) {
    this.suggestedValues = suggestedValues;
  }

  /** A regular expression the value's text must match, null for any. */
  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AttributeDef))
      return false;
    AttributeDef d = (AttributeDef) o;
    return type == d.type && updateRule == d.updateRule && required == d.required && visible == d.visible
        && Objects.equals(name, d.name) && Objects.equals(annotation, d.annotation)
        && Objects.equals(displayName, d.displayName) && Objects.equals(defaultValue, d.defaultValue)
        && editorHint == d.editorHint;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type, updateRule);
  }

  @Override
  public String toString() {
    return name;
  }
}
