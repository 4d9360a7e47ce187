/*
 * Value object for a relationship between a source table column and a target table column, with
 * its type and cardinality parsed from enum names. Hash collections treat two instances as the
 * same key when id and fromColumnId match, whatever the other fields hold. The position and
 * relationship fields are public and mutable.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipType;
import com.telrator.data.internal.MemorySizeInfo;

import java.io.Serializable;
import java.util.IdentityHashMap;

/**
 * An ID with its from/to table and column IDs and relationship details
 */
public final class IdFromToTableColumnId
        implements Serializable, Sizeof
{
   /**
    * Equality and the hash use only id and fromColumnId, so neither of these fields may change
    * while the object is a key in a hash collection.
    */
   private static final long serialVersionUID = 2367807878692632491L;

   public final int id;
   public final int cid;
   public int fromTableId;
   public int fromColumnId;
   public int toTableId;
   public int toColumnId;
   public RelationshipType relationshipType;
   public RelationshipCardinality relationshipCardinality;

   public IdFromToTableColumnId( int id, int cid, int fromTableId, int fromColumnId, int toTableId, int toColumnId,
                               String relationshipTypeStr, String relationshipCardinalityStr )
   {
      this.id = id;
      this.cid = cid;
      this.fromTableId = fromTableId;
      this.fromColumnId = fromColumnId;
      this.toTableId = toTableId;
      this.toColumnId = toColumnId;
      // Enum.valueOf needs the exact constant name: an unknown string throws
      // IllegalArgumentException and a null one throws NullPointerException, so construction fails
      // instead of leaving a null relationship.
      this.relationshipType = RelationshipType.valueOf(relationshipTypeStr);
      this.relationshipCardinality = RelationshipCardinality.valueOf(relationshipCardinalityStr);
   }

   public int hashCode()
   {
      // XOR of the two key fields, e.g. id 5 and fromColumnId 3 give 6; swapped values such as 3
      // and 5 share that hash, but equals still tells them apart.
      return id ^ fromColumnId;
   }

   public boolean equals( Object o )
   {
      if(!(o instanceof IdFromToTableColumnId))
         return false;
      IdFromToTableColumnId t = (IdFromToTableColumnId) o;
      return this.id == t.id && this.fromColumnId == t.fromColumnId;
   }

   @Override
   public String toString()
   {
      return "id=\"" +
             this.id +
             "\" fromTableId=\"" +
             this.fromTableId +
             "\" fromColumnId=\"" +
             this.fromColumnId +
             "\" toTableId=\"" +
             this.toTableId +
             "\" toColumnId=\"" +
             this.toColumnId +
             "\"" +
             ",Type=" +
             this.relationshipType +
             ",Cardinality=" +
             this.relationshipCardinality;
   }

   /**
    * @see Sizeof#sizeof(java.util.IdentityHashMap)
    */
   public int sizeof( IdentityHashMap isVisited )
   {
      // Putting this object in the visited map makes a second visit in the same walk return 0, so
      // a shared instance is counted once; a null map turns the check off.
      if((isVisited != null) && (isVisited.put(this, 1) != null))
      {
         return 0;
      }
      else
      {
         return (MemorySizeInfo.getMemorySize("Size.ObjectSize") + (MemorySizeInfo.getMemorySize("Size.int") * 2)
                 + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"));
      }
   }

}
