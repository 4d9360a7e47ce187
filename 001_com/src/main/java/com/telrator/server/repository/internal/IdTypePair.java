/*
 * Immutable composite key made of an integer ID and a short type code.
 */
package com.telrator.server.repository.internal;

import java.io.Serializable;

/**
 * An ID TYPE pair, essentially
 */
public final class IdTypePair
        implements Serializable
{
   public final int id;
   public final short type;

   public IdTypePair( int id, short type )
   {
      this.id = id;
      this.type = type;
   }

   public int hashCode()
   {
      // The short is sign-extended before the XOR, so id 0 with type -1 hashes to -1, with all
      // bits set, not to 0xFFFF.
      return this.id ^ this.type;
   }

   public boolean equals( Object o )
   {
      if(!(o instanceof IdTypePair))
         return false;
      IdTypePair t = (IdTypePair) o;
      return this.id == t.id && this.type == t.type;
   }

   @Override
   public String toString()
   {
      return "id=\"" + this.id + "\" type=" + this.type + "\"";
   }
}
