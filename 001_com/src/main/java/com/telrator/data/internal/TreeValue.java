package com.telrator.data.internal;

import com.telrator.data.DataType;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.TreeCursor;
import com.telrator.data.Value;

/**
 * A row value (4098, also used for procedures): one named value for each element of its record
 * type. It is null until it gets elements.
 */
public class TreeValue extends AbstractValue
{
  /** One element: its name and its value. */
  public static class Element
  {
    public String name;
    public Value value;

    public Element(String name, Value value)
    {
      this.name = name;
      this.value = value;
    }
  }

  protected Element[] elements;

  public TreeValue(DataType dataType)
  {
    super(dataType);
  }

  /** Makes the elements hold values, named after the elements of the record type. */
  public void setValues(Value[] values)
  {
    RecordDataType rdt = (RecordDataType) dataType;
    Element[] e = new Element[values.length];
    for (int i = 0; i < values.length; i++)
      e[i] = new Element(i < rdt.getNumElements() ? rdt.getElementName(i) : null, values[i]);
    elements = e;
  }

  /** As setValues: the values themselves become the elements, so later changes show in both. */
  protected void setActualValues(Value[] values)
  {
    setValues(values);
  }

  /** Puts value itself in as element index. */
  protected void setActualValue(int index, Value value)
  {
    ensureElements();
    elements[index].value = value;
  }

  protected void ensureElements()
  {
    if (elements == null)
      setValues(((RecordDataType) dataType).createValueArray());
  }

  public boolean isNull() { return elements == null; }
  public void setNull() { elements = null; }

  public int getNumElements()
  {
    return elements != null ? elements.length : ((RecordDataType) dataType).getNumElements();
  }

  /** Keeps the first num elements, adding null values of the element types up to num. */
  public void setNumElements(int num)
  {
    ensureElements();
    Element[] e = new Element[num];
    RecordDataType rdt = (RecordDataType) dataType;
    for (int i = 0; i < num; i++)
      e[i] = i < elements.length ? elements[i]
        : new Element(rdt.getElementName(i), rdt.getElementType(i).createValue());
    elements = e;
  }

  public Value getValue(int index)
  {
    ensureElements();
    return elements[index].value;
  }

  /** Copies value into element index. */
  public void setValue(int index, Value value)
  {
    ensureElements();
    elements[index].value.copyFrom(value);
  }

  public String getName(int index)
  {
    ensureElements();
    return elements[index].name;
  }

  public Value[] getValues()
  {
    ensureElements();
    Value[] values = new Value[elements.length];
    for (int i = 0; i < values.length; i++)
      values[i] = elements[i].value;
    return values;
  }

  /** Takes the values of data as its elements. */
  public void setTreeCursorFactory(RecordData data)
  {
    Value[] values = data.getValues();
    Element[] e = new Element[values.length];
    for (int i = 0; i < values.length; i++)
      e[i] = new Element(data.getName(i), values[i]);
    elements = e;
  }

  /** A cursor over the elements. */
  public TreeCursor getTreeCursor()
  {
    ensureElements();
    return new TreeCursor(elements);
  }

  /**
   * Copies the elements of another row, each into the value of its own type; an open tree type
   * (one that declares no elements) takes the row's own elements, names and types.
   */
  public void copyFrom(Value value)
  {
    if (value == null || value.isNull())
    {
      setNull();
      return;
    }
    if (((RecordDataType) dataType).getNumElements() == 0)
    {
      Element[] e = new Element[value.getNumElements()];
      for (int i = 0; i < e.length; i++)
        e[i] = new Element(value.getName(i), value.getValue(i).getDataType().createValue());
      elements = e;
    }
    else
      setValues(((RecordDataType) dataType).createValueArray());
    int n = Math.min(elements.length, value.getNumElements());
    for (int i = 0; i < n; i++)
      elements[i].value.copyFrom(value.getValue(i));
  }

  public void makeDurable()
  {
    if (elements != null)
      for (Element e : elements)
        e.value.makeDurable();
  }

  public int sizeOf()
  {
    int size = super.sizeOf();
    if (elements != null)
      for (Element e : elements)
        size += MemorySizeInfo.align8(MemorySizeInfo.getMemorySize("Size.ObjectSize")
                                      + 3 * MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")) + e.value.sizeOf();
    return size;
  }

  public int fastHash()
  {
    if (elements == null)
      return 0;
    int h = 1;
    for (Element e : elements)
      h = 31 * h + e.value.fastHash();
    return h;
  }

  /** ROW(name=value, ...). */
  public String toString()
  {
    if (elements == null)
      return super.toString();
    StringBuilder sb = new StringBuilder("ROW(");
    for (int i = 0; i < elements.length; i++)
    {
      if (i > 0)
        sb.append(", ");
      sb.append(elements[i].name).append('=').append(elements[i].value);
    }
    return sb.append(')').toString();
  }
}
