package com.telrator.data;

import com.telrator.data.types.JdbcDataTypes;

/**
 * Creates and copies values.
 */
public class ValueFactory
{
  /** The null value of the NULL type. */
  public static final Value VALUE_NULL = JdbcDataTypes.NULL.createValue();

  /** A new value of the same type holding the same content. */
  public static Value copyValue(Value value)
  {
    Value copy = value.getDataType().createValue();
    copy.copyFrom(value);
    return copy;
  }

  public static Value[] copyValueArray(Value[] values)
  {
    if (values == null)
      return null;
    Value[] copy = new Value[values.length];
    for (int i = 0; i < values.length; i++)
      copy[i] = values[i] == null ? null : copyValue(values[i]);
    return copy;
  }

  /** A value of type read from its text; null text gives the null value. */
  public static Value createValue(DataType type, String text)
  {
    Value v = type.createValue();
    if (text == null)
      v.setNull();
    else
      v.setString(text);
    return v;
  }

  public static Value createDefaultValue(DataType type)
  {
    return type.createDefaultValue();
  }
}
