/*
 * Holds an array value as a Java array of item values, created from the item type of its
 * ArrayDataType. A null array is the null value, while an empty array is a non-null value with no
 * items. setNumElements sizes the array and fills new slots, and setValue and copyFrom then write
 * into the existing items through their copyFrom.
 */
package com.telrator.data.internal;

import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.Value;

/**
 * An array value (4100): a list of values of the item type. It is null until it gets items.
 */
public class ArrayValue extends AbstractValue
{
  protected Value[] values;

  public ArrayValue(DataType dataType)
  {
    super(dataType);
  }

  protected DataType getItemType()
  {
    return ((ArrayDataType) dataType).getItemType();
  }

  public boolean isNull() { return values == null; }
  public void setNull() { values = null; }
  public int getNumElements() { return values == null ? 0 : values.length; }

  /** Keeps the first num items, adding null values of the item type up to num. */
  public void setNumElements(int num)
  {
    // Existing items are kept by reference and only new slots get fresh values: 3 items resized to
    // 5 keep those 3 and add 2; resizing to 0 leaves an empty, non-null array.
    Value[] v = new Value[num];
    for (int i = 0; i < num; i++)
      v[i] = values != null && i < values.length ? values[i] : getItemType().createValue();
    values = v;
  }

  public Value getValue(int index) { return values[index]; }

  /** Copies value into item index. */
  public void setValue(int index, Value value)
  {
    // Copies into the item already in that slot, so the slot has to exist through setNumElements
    // or setValues first.
    values[index].copyFrom(value);
  }

  /** Makes values the items. */
  public void setValues(Value[] values)
  {
    // Stores the given array itself, so later changes to that array show in this value.
    this.values = values;
  }

  /**
   * Returns the item type's name whatever the index is.
   */
  public String getName(int index) { return ((ArrayDataType) dataType).getItemType().getName(); }
  public Value[] getValues() { return values; }

  public void copyFrom(Value value)
  {
    if (value == null || value.isNull())
    {
      setNull();
      return;
    }
    // Clearing first makes setNumElements build all new items, so the copy never writes into items
    // that setValues may share with another array.
    values = null;
    setNumElements(value.getNumElements());
    for (int i = 0; i < values.length; i++)
      values[i].copyFrom(value.getValue(i));
  }

  public void makeDurable()
  {
    if (values != null)
      for (Value v : values)
        v.makeDurable();
  }

  public int sizeOf()
  {
    int size = super.sizeOf();
    if (values != null)
      for (Value v : values)
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") + v.sizeOf();
    return size;
  }

  public int fastHash()
  {
    if (values == null)
      return 0;
    int h = 1;
    // Example: items hashing to 2 and 3 give 31 * (31 * 1 + 2) + 3 = 1026.
    for (Value v : values)
      h = 31 * h + v.fastHash();
    return h;
  }

  /** VECTOR[item, ...]. */
  public String toString()
  {
    if (values == null)
      return super.toString();
    StringBuilder sb = new StringBuilder("VECTOR[");
    for (int i = 0; i < values.length; i++)
    {
      if (i > 0)
        sb.append(", ");
      sb.append(values[i]);
    }
    return sb.append(']').toString();
  }
}
