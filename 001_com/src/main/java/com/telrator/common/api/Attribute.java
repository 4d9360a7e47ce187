package com.telrator.common.api;

/**
 * A named, typed value of the admin API. The type is one of the attribute type codes of
 * ApiAttributeCoder. An attribute without a value is unset: applying it clears the attribute.
 */
public class Attribute {

  private String name;
  private int type;
  private Object value;
  private String configId;
  private long changeToken;

  public Attribute() {
  }

  public Attribute(String name, Object value) {
    this(name, ApiAttributeCoder.determineAttributeType(value), value);
  }

  public Attribute(String name, int type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public Attribute(Attribute attr) {
    this(attr.name, attr.type, attr.value);
    this.configId = attr.configId;
    this.changeToken = attr.changeToken;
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

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public boolean isUnset() {
    return value == null;
  }

  /** The id of the setting this attribute configures, null if none. */
  public String getConfigId() {
    return configId;
  }

  public void setConfigId(String configId) {
    this.configId = configId;
  }

  public long getChangeToken() {
    return changeToken;
  }

  public void setChangeToken(long changeToken) {
    this.changeToken = changeToken;
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
