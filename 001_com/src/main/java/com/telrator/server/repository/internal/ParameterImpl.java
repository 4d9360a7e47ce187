/*
 * Represents one parameter of a procedure in the repository, reading and writing nullability and
 * direction through the wrapped record element. Setters check that the parameter is open, not
 * deleted and writable, and mark it dirty only when the value actually changes. Deletion and the
 * deleted test share a set of element ids kept on the parent procedure's state.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.RecordDataType;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;

import java.util.HashSet;
import java.util.Set;

public class ParameterImpl extends RecordElementMetadataImpl implements Parameter
{
   /**
    * The masks split a packed int into bytes: for 0x0201, direction is (0x0201 & DIRECTION_MASK)
    * >> 8 = 2 and nullable is 0x0201 & NULLABLE_MASK = 1.
    */
   public static final int NULLABLE_MASK = 0x000000FF;
   public static final int NULLABLE_SHIFT = 0;
   public static final int DIRECTION_MASK = 0x0000FF00;
   public static final int DIRECTION_SHIFT = 8;

   public ParameterImpl(RepositoryConnectionImpl connection, ProcedureImpl proc, RecordElementImpl element, boolean isNew)
   {
      super(connection, proc, element, isNew);
   }

   @Override
   public byte getNullable()
   {
      checkDeletedOrClosed();
      return element.isNullable();
   }

   @Override
   public void setNullable(byte nullable)
   {
      checkDeletedOrClosed();
      checkReadOnly();
      // An unchanged value returns early, so setting the same value never marks the resource
      // dirty.
      if (element.isNullable() == nullable) return;

      setDirty();
      element.setNullable(nullable);
   }

   @Override
   public byte getDirection()
   {
      checkDeletedOrClosed();
      return (byte) element.getDirection();
   }

   @Override
   public void setDirection(byte direction)
   {
      checkDeletedOrClosed();
      checkReadOnly();
      if (element.getDirection() == direction) return;

      setDirty();
      element.setDirection(direction);
   }

   @Override
   public Procedure getProcedure()
   {
      return (Procedure) parent;
   }

   @Override
   public void deleteInternal()
   {
      setDirty();

      // Attributes are adjusted for this position first, using the same type code 7 that getType
      // returns, and only then is the element removed from the procedure's data type.
      fixAttributesUponDelete((short) 7, getPositionInternal());

      getParentType().deleteElement(element);

      ProcedureState procState = (ProcedureState) parent.state;
      // The deleted-children set is created on the first deletion; isDeleted reads the same set.
      if (procState.deletedChildren == null)
         procState.deletedChildren = new HashSet();
      procState.deletedChildren.add(new Integer(element.getId()));

      // Only parameters that are new are evicted from the connection's resource cache.
      if (isNew)
         connection.resourceCache.remove(element.getId());

      element.setDataType(null);
      element.setAnnotation(null);
   }

   @Override
   public short getType()
   {
      return 7;
   }

   @Override
   public RecordDataType getParentType()
   {
      return ((ProcedureImpl) parent).getProcDataType();
   }

   @Override
   public String getAttributePrefix()
   {
      // Attribute keys are prefixed by position, for example "p:3:" for position 3.
      return "p:" + getPositionInternal() + ":";
   }

   @Override
   public boolean isDeleted()
   {
      Set deletedChildren = ((ProcedureState) parent.state).deletedChildren;
      return deletedChildren != null && deletedChildren.contains(new Integer(element.getId()));
   }
}
