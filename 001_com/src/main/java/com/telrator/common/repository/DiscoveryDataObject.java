/*
 * Carries the settings of one discovery data domain as a mutable bean: an id, a name and
 * description, a match pattern with its own name, an optional transform and an enabled flag. Each
 * field is read and written only through its getter and setter, and no value is checked.
 */
package com.telrator.common.repository;

/**
 * A data domain of relationship discovery: values that match the pattern belong to it, after
 * the optional transform.
 */
public class DiscoveryDataObject {

  private int id;
  private String name;
  private String description;
  private String pattern;
  private String patternName;
  private String transform;
  /**
   * Starts false, so a new domain stays disabled until setEnabled(true) is called.
   */
  private boolean enabled;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getPatternName() {
    return patternName;
  }

  public void setPatternName(String patternName) {
    this.patternName = patternName;
  }

  public String getTransform() {
    return transform;
  }

  public void setTransform(String transform) {
    this.transform = transform;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
