/*
 * Ordered pair of integer IDs usable as a hash-map key; equality compares both values by position.
 */
package com.telrator.server.repository.internal;

import java.io.Serializable;

/**
 * An ID pair, essentially
 */
public class IdPair
        implements Serializable
{
   public final int id1;
   public final int id2;

   public IdPair( int id1, int id2 )
   {
      this.id1 = id1;
      this.id2 = id2;
   }

   public int hashCode()
   {
      // XOR is symmetric, so (1,2) and (2,1) both hash to 3, while equals keeps them distinct.
      return this.id1 ^ this.id2;
   }

   public boolean equals( Object o )
   {
      if(!(o instanceof IdPair))
         return false;
      IdPair t = (IdPair) o;
      return this.id1 == t.id1 && this.id2 == t.id2;
   }

   @Override
   public String toString()
   {
      return "id1=\"" + this.id1 + "\" id2=\"" + this.id2 + "\"";
   }

}
