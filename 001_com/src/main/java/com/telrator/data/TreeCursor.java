package com.telrator.data;

import com.telrator.data.internal.RecordElementImpl;
import com.telrator.data.internal.TreeValue;

/**
 * Walks the elements of a row value: firstChild moves to the first element, nextSibling to the
 * next; both return false when there is none. The flags are kept for callers that pass them and
 * select nothing.
 */
public class TreeCursor implements DataCursor
{
  private final TreeValue.Element[] elements;
  private int index = -1;

  public TreeCursor(TreeValue.Element[] elements)
  {
    this.elements = elements;
  }

  public boolean firstChild(int flags)
  {
    index = 0;
    return index < elements.length;
  }

  public boolean nextSibling(int flags)
  {
    if (index < elements.length)
      index++;
    return index < elements.length;
  }

  public Value getValue()
  {
    return elements[index].value;
  }

  /** The current element, under the name the element itself carries. */
  public RecordElement getRecordElement()
  {
    return new RecordElementImpl(elements[index].name, null, elements[index].value.getDataType(), (byte) 1);
  }

  public void close()
  {
    index = elements.length;
  }
}
