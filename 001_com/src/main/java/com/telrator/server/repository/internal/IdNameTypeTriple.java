/*
 * Immutable key that pairs an integer ID and a short type with a name that may be null; equality,
 * hashing and the size estimate all take the name into account.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.data.internal.MemorySizeInfo;

import java.io.Serializable;
import java.util.IdentityHashMap;

/**
 * An ID, name and type triple, essentially
 */
public final class IdNameTypeTriple
        implements Serializable, Sizeof
{
   private static final long serialVersionUID = 7360749442826681587L;

   public final int id;
   public final String name;
   public final short type;

   public IdNameTypeTriple( int id, String name, short type )
   {
      this.id = id;
      this.name = name;
      this.type = type;
   }

   /**
    * @see Sizeof#sizeof(java.util.IdentityHashMap)
    */
   public int sizeof( IdentityHashMap isVisited )
   {
      if((isVisited != null) && (isVisited.put(this, 1) != null))
      {
         return 0;
      }
      else
      {
         // After the visited check has ruled out a repeat, sums the configured sizes of the object
         // header, fields and references plus the footprint of the name string.
         int size = MemorySizeInfo.getMemorySize("Size.ObjectSize");
         size += MemorySizeInfo.getMemorySize("Size.int");
         size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
         size += MemorySizeInfo.getMemorySizeOfString(name);
         size += MemorySizeInfo.getMemorySize("Size.int");
         size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
         return size;
      }
   }

   public int hashCode()
   {
      // A null name contributes 0, so id 4, a null name and type 1 hash to 4 ^ 0 ^ 1 = 5.
      return this.id ^ (this.name != null ? this.name.hashCode() : 0) ^ this.type;
   }

   public boolean equals( Object o )
   {
      if(!(o instanceof IdNameTypeTriple))
         return false;
      IdNameTypeTriple t = (IdNameTypeTriple) o;
      // Names match when both are null or equal by content, which mirrors the null handling in
      // hashCode.
      return (this.id == t.id
              && this.type == t.type
              && (this.name == null ? t.name == null
                      : this.name.equals(t.name)));
   }

   @Override
   public String toString()
   {
      return "id=\"" + this.id + "\" name=\"" + this.name + "\" type=\"" + this.type + "\"";
   }

}
