package com.telrator.common.model;

/**
 * The design model of a SQL script procedure: its name and its script.
 */
public class ScriptModel extends Model {

  private String name;

  public ScriptModel(String name, String script) {
    super(script);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
