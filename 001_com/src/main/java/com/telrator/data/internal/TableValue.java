/*
 * Wraps a TableCursorFactory as a table value, and holding a factory is what makes it non-null.
 * getTableCursor asks that factory for a cursor on each call, and copying shares the other value's
 * factory rather than its rows.
 */
package com.telrator.data.internal;

import com.telrator.data.DataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorFactory;
import com.telrator.data.Value;

/**
 * A table value (4097): its rows come from a TableCursorFactory. It is null without one.
 */
public class TableValue extends AbstractValue
{
  private TableCursorFactory factory;

  public TableValue(DataType dataType, TableCursorFactory factory)
  {
    super(dataType);
    this.factory = factory;
  }

  public boolean isNull() { return factory == null; }
  public void setNull() { factory = null; }
  public TableCursorFactory getTableCursorFactory() { return factory; }
  public void setTableCursorFactory(TableCursorFactory factory) { this.factory = factory; }

  public TableCursor getTableCursor()
  {
    return factory == null ? null : factory.getTableCursor();
  }

  public void copyFrom(Value value)
  {
    factory = value == null || value.isNull() ? null : value.getTableCursorFactory();
  }

  public int fastHash()
  {
    // Hashes by the factory's identity, so values sharing one factory, as copyFrom leaves them,
    // hash alike.
    return factory == null ? 0 : System.identityHashCode(factory);
  }

  public String toString()
  {
    return factory == null ? super.toString() : "CURSOR";
  }
}
