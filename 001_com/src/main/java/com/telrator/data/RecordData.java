package com.telrator.data;

import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a row built one element at a time, by element name, for a row value
 * (Value.setTreeCursorFactory). The elements keep the order of the record type; an element
 * given no value is null, a name the type does not have is added after its elements.
 */
public class RecordData
{
  private final RecordDataType dataType;
  private final List<String> names = new ArrayList<String>();
  private final List<Value> values = new ArrayList<Value>();

  public RecordData(RecordDataType dataType)
  {
    this.dataType = dataType;
    for (int i = 0; i < dataType.getNumElements(); i++)
    {
      names.add(dataType.getElementName(i));
      values.add(null);
    }
  }

  public RecordDataType getDataType() { return dataType; }

  /** Sets the value of the element named name; the console shows the type's element names. */
  public void add(String name, String displayName, Value value)
  {
    int i = names.indexOf(name);
    if (i < 0)
    {
      names.add(name);
      values.add(value);
    }
    else
      values.set(i, value);
  }

  public int getNumElements() { return names.size(); }
  public String getName(int index) { return names.get(index); }

  /** The values in element order; an element not given one gets a null value of its type. */
  public Value[] getValues()
  {
    Value[] result = new Value[values.size()];
    for (int i = 0; i < result.length; i++)
    {
      Value v = values.get(i);
      if (v == null)
        v = (i < dataType.getNumElements() ? dataType.getElementType(i) : JdbcDataTypes.NULL).createValue();
      result[i] = v;
    }
    return result;
  }
}
