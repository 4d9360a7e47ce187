/*
 * Index metadata stored as one element of its table's index record type. The element's integer
 * direction word packs two fields: bits 0-7 hold the unique flag and bits 8-15 the index type,
 * where 5 means primary key. Each index column is an element of the element's own record data
 * type, and that element's name and direction give the column name and sort sequence. Mutators
 * check the connection, mark the resource dirty and write straight into these structures, while
 * dirtiness and deletion are tracked on the parent table's state.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Table;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of an Index resource
 */
public class IndexImpl extends RecordElementMetadataImpl
        implements Index
{
   public IndexImpl( RepositoryConnectionImpl connection, TableImpl table, RecordElementImpl element, boolean isNew )
   {
      super(connection, table, element, isNew);
   }

   @Override
   public void setName( String name )
   {
      // A null name is refused with a repository error before it reaches the shared setter.
      if(name == null)
         throw new RepositoryException(1900110);
      super.setName(name);
   }

   @Override
   public boolean isUnique()
   {
      checkDeletedOrClosed();
      return (((element.getDirection() & 0xff) >> 0) != 0);
   }

   /**
    * Same test as isUnique but without the deleted/closed check, so setUnique can compare after
    * running its own checks.
    */
   public boolean isUniqueInternal()
   {
      return (((element.getDirection() & 0xff) >> 0) != 0);
   }

   @Override
   public void setUnique( boolean unique )
   {
      checkDeletedOrClosed();
      checkReadOnly();
      // Returning early when nothing changes keeps an unmodified index from being marked dirty.
      if(unique == isUniqueInternal())
         return;
      setDirty();
      int flags = element.getDirection();
      // Clearing the low byte and then writing 0 or 1 keeps the index type in bits 8-15, e.g.
      // 0x0500 with unique true becomes 0x0501.
      flags &= (~0xff);
      flags |= (((unique ? 1 : 0)) << 0);
      element.setDirection(flags);
   }

   @Override
   public String getColumnName( int position )
   {
      checkDeletedOrClosed();
      RecordDataType indexType = (RecordDataType) element.getDataType();
      // Only positions at or past the column count are rejected here.
      if(position >= indexType.getNumElements())
         throw new IndexOutOfBoundsException(Integer.toString(position));
      return indexType.getElementName(position);
   }

   @Override
   public void setColumnName( int position, String name )
   {
      checkDeletedOrClosed();
      checkReadOnly();
      // Dirty is marked before the bounds and equality checks, so the index is flagged even when
      // the name turns out unchanged.
      setDirty();
      RecordDataType indexType = (RecordDataType) element.getDataType();
      if(position >= indexType.getNumElements())
         throw new IndexOutOfBoundsException(Integer.toString(position));
      String existingName = indexType.getElementName(position);
      if(name == null ? existingName == null : name.equals(existingName))
         return;
      indexType.setElementName(position, name);
   }

   @Override
   public byte getColumnSortSequence( int position )
   {
      checkDeletedOrClosed();
      RecordDataType indexType = (RecordDataType) element.getDataType();
      if(position >= indexType.getNumElements())
         throw new IndexOutOfBoundsException(Integer.toString(position));
      return (byte) indexType.getElementDirection(position);
   }

   @Override
   public void setColumnSortSequence( int position, byte sortSequence )
   {
      checkDeletedOrClosed();
      checkReadOnly();
      setDirty();
      RecordDataType indexType = (RecordDataType) element.getDataType();
      if(position >= indexType.getNumElements())
         throw new IndexOutOfBoundsException(Integer.toString(position));
      if(indexType.getElementDirection(position) == sortSequence)
         return;
      indexType.setElementDirection(position, sortSequence);
   }

   @Override
   public int getNumColumns()
   {
      checkDeletedOrClosed();
      RecordDataType indexType = (RecordDataType) element.getDataType();
      return indexType.getNumElements();
   }

   @Override
   public void ensureNumColumns( int numColumns )
   {
      checkDeletedOrClosed();
      checkReadOnly();
      // Only grows; a count already larger is left as it is.
      if(getNumColumns() < numColumns)
         setNumColumns(numColumns);
   }

   @Override
   public void setNumColumns( int numColumns )
   {
      checkDeletedOrClosed();
      checkReadOnly();
      RecordDataType indexType = (RecordDataType) element.getDataType();
      int numElements = indexType.getNumElements();
      if(numElements == numColumns)
         return;
      setDirty();
      indexType = (RecordDataType) element.getDataType();
      indexType.setNumElements(numColumns);
      // Slots from the old count upward get fresh repository IDs, e.g. going from 2 to 4 columns
      // generates IDs for slots 2 and 3; shrinking generates none.
      for(int i = numElements; i < numColumns; i++)
      {
         int id = connection.repository.generateId();
         indexType.setElementId(i, id);
      }
   }

   @Override
   public boolean isPrimaryKey()
   {
      checkDeletedOrClosed();
      return (getIndexTypeInternal() == 5);
   }

   public Table getTable()
   {
      return (Table) parent;
   }

   // Metadata methods
   public short getType()
   {
      return 6;
   }

   // ResourceImpl methods
   @Override
   public void deleteInternal()
   {
      setDirty();
      // The position is read before deleteElement removes the element from the table's index type.
      // The ID then goes into the table state's deleted set, which is created on first use and is
      // what isDeleted consults.
      fixAttributesUponDelete((short)6, getPositionInternal());
      getParentType().deleteElement(element);
      TableState tableState = (TableState) parent.state;
      if(tableState.deletedChildren == null)
         tableState.deletedChildren = new HashSet();
      tableState.deletedChildren.add(new Integer(element.getId()));
      // A new index is also dropped from the connection's resource cache, keyed by its element ID.
      if(isNew)
         connection.resourceCache.remove(element.getId());
   }

   @Override
   public boolean isDirty()
   {
      // An index has no dirty state of its own and reports its parent table's.
      checkDeletedOrClosed();
      return parent.isDirty();
   }

   // ElementImpl methods
   @Override
   public RecordDataType getParentType()
   {
      return ((TableImpl) parent).getIndexDataType();
   }

   public String getAttributePrefix()
   {
      // Attribute keys are scoped by position, e.g. the index at position 2 uses the prefix
      // "i:2:".
      return "i:" + getPositionInternal() + ":";
   }

   @Override
   public boolean isDeleted()
   {
      Set deletedChildren = ((TableState) parent.state).deletedChildren;
      return (deletedChildren != null && deletedChildren.contains(new Integer(element.getId())));
   }

   // IndexImpl methods

   @Override
   public byte getIndexType()
   {
      checkDeletedOrClosed();
      return getIndexTypeInternal();
   }

   public byte getIndexTypeInternal()
   {
      // Takes bits 8-15, e.g. direction 0x0501 yields index type 5, while the low byte marks the
      // index unique.
      return (byte) ((element.getDirection() & 0xff00) >> 8);
   }

   public static boolean getIsPrimaryFromRecordElement( RecordElement re )
   {
      return (5 == (byte) ((re.getDirection() & 0xff00) >> 8));
   }

   public static boolean getIsUniqueFromRecordElement( RecordElement re )
   {
      // Unique is stored in bits 0-7 of direction, 1 true, 0 otherwise
      return (((re.getDirection() & 0xff) >> 0) != 0);
   }

   @Override
   public void setIndexType( byte indexType )
   {
      checkDeletedOrClosed();
      checkReadOnly();
      setDirty();
      if(indexType == getIndexTypeInternal())
         return;
      int flags = element.getDirection();
      flags &= (~0xff00);
      // Only bits 8-15 are replaced, so setting type 5 on direction 0x0001 gives 0x0501 and keeps
      // the unique flag.
      flags |= (indexType << 8);
      element.setDirection(flags);
   }

   @Override
   public String getSchema()
   {
      return (String) getAttribute("indexSchema");
   }

   @Override
   public void setSchema( String schema )
   {
      // A null schema removes the attribute instead of storing null.
      if(schema == null)
         clearAttribute("indexSchema");
      else
         setAttribute("indexSchema", schema);
   }
}
