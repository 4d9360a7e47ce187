package com.telrator.data.internal;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;

/**
 * The inputs of a request as one array value handed to a hook: the values themselves, not
 * copies; null inputs give the null array.
 */
public class HookManagerArrayValue extends ArrayValue
{
  public HookManagerArrayValue(Value[] inputs)
  {
    super(DataTypeFactory.createArrayType("inputs", null));
    values = inputs;
  }

  public String getName(int index)
  {
    return values[index].getDataType().getName();
  }

  /** Adds null values of the generic string type up to num. */
  public void setNumElements(int num)
  {
    Value[] v = new Value[num];
    for (int i = 0; i < num; i++)
      v[i] = values != null && i < values.length ? values[i] : DataTypeFactory.DATA_TYPE_STRING.createValue();
    values = v;
  }
}
