/*
 * Holds an array type's item type and length limits on top of AbstractDataType, which is given
 * base type 4100. Each setter calls checkWritable before it changes a field. createValue returns
 * an ArrayValue bound to this type.
 */
package com.telrator.data;

import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.internal.ArrayValue;

/**
 * An array (4100) of items of one type, with at least minLength and at most maxLength items
 * (-1: no limit).
 */
public class ArrayDataType extends AbstractDataType
{
  private DataType itemType;
  private int minLength;
  /**
   * Starts at -1, so a new array has no upper limit, while minLength starts at 0.
   */
  private int maxLength = -1;

  public ArrayDataType(String name, DataType itemType, int id)
  {
    super(name, 4100, id);
    this.itemType = itemType;
  }

  public DataType getItemType() { return itemType; }
  public void setItemType(DataType itemType) { checkWritable(); this.itemType = itemType; }
  public int getMinLength() { return minLength; }
  public void setMinLength(int minLength) { checkWritable(); this.minLength = minLength; }
  public int getMaxLength() { return maxLength; }
  public void setMaxLength(int maxLength) { checkWritable(); this.maxLength = maxLength; }

  public boolean isSimple() { return false; }

  public Value createValue()
  {
    return new ArrayValue(this);
  }

  protected String getTypeDisplayName()
  {
    return "ARRAY";
  }
}
