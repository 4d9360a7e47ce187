/*
 * Holds one OData4J entity property: an EDM type, a name and a value, each set in the constructor,
 * held in a final field and returned as given.
 */
package com.telrator.server.odata;

import org.odata4j.edm.EdmType;
import org.odata4j.core.OProperty;

/**
 * One named, typed value of an entity.
 */
class ODProperty implements OProperty<Object>
{

  private final EdmType type;
  private final String name;
  private final Object value;

  ODProperty(EdmType type, String name, Object value)
  {
    this.type = type;
    this.name = name;
    this.value = value;
  }

  public EdmType getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public Object getValue()
  {
    return value;
  }

  public String toString()
  {
    // A null value prints as "name=null".
    return name + "=" + value;
  }
}
