/*
 * Column metadata over a record element: getters first check the object is neither deleted nor
 * closed, and setters also check writability and mark it dirty only on a real change. Deletion
 * unlinks the element from the parent table's record type and adds its id to the table state's
 * deleted-child set, which isDeleted later consults.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.RecordDataType;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Table;

import java.util.HashSet;
import java.util.Set;

public class ColumnImpl extends RecordElementMetadataImpl implements Column
{
  public static final int NULLABLE_MASK = 0x0000FF;
  public static final int NULLABLE_SHIFT = 0;

  public ColumnImpl(RepositoryConnectionImpl connection, TableImpl table, RecordElementImpl element, boolean isNew)
  {
    super(connection, table, element, isNew);
  }

  public String getDefaultValue()
  {
    checkDeletedOrClosed();
    return element.getDefaultValueExpression();
  }

  public void setDefaultValue(String value)
  {
    checkDeletedOrClosed();
    checkReadOnly();
    String existing = element.getDefaultValueExpression();
    // Null-safe comparison; an unchanged value returns before setDirty, so a no-op set leaves the
    // column clean.
    if (existing == null ? value == null : existing.equals(value))
      return;
    setDirty();
    element.setDefaultValueExpression(value);
  }

  public byte getNullable()
  {
    checkDeletedOrClosed();
    return element.isNullable();
  }

  public void setNullable(byte nullable)
  {
    checkDeletedOrClosed();
    checkReadOnly();

    if (element.isNullable() == nullable)
      return;
    setDirty();

    element.setNullable(nullable);
  }

  public Table getTable()
  {
    return (Table) parent;
  }

  public void deleteInternal()
  {
    setDirty();

    if (parent instanceof TableImpl)
    {
      TableImpl tableParent = (TableImpl)parent;
      // Position-based attribute fix-ups are skipped when the whole table is being deleted; 5 is
      // the same value getType returns.
      if (!tableParent.toBeDeleted())
      {
        fixAttributesUponDelete((short)5, getPositionInternal());
      }
    }

    getParentType().deleteElement(element);

    // The deleted-child set is created lazily on the first column deletion and is keyed by element
    // id, which isDeleted relies on.
    TableState tableState = (TableState)parent.state;
    if (tableState.deletedChildren == null)
      tableState.deletedChildren = new HashSet();
    tableState.deletedChildren.add(new Integer(element.getId()));
    if (isNew)
      connection.resourceCache.remove(element.getId());

    element.setDataType(null);
    element.setAnnotation(null);
  }

  public short getType()
  {
    return 5;
  }

  public RecordDataType getParentType()
  {
    return ((TableImpl)parent).getTableDataType();
  }

  public String getAttributePrefix()
  {
    // e.g. a column at position 3 gets the prefix "c:3:".
    return "c:" + getPositionInternal() + ":";
  }

  public boolean isDeleted()
  {
    Set deletedChildren = ((TableState)parent.state).deletedChildren;
    return deletedChildren != null && deletedChildren.contains(new Integer(element.getId()));
  }
}
