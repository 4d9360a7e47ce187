/*
 * Ordered triple of integer IDs for use as a composite hash key, equal only when all three
 * positions match.
 */
package com.telrator.server.repository.internal;

import java.io.Serializable;

/**
 * An ID triple, essentially
 */
public final class IdTriple
        implements Serializable
{
   public final int id1;
   public final int id2;
   public final int id3;

   public IdTriple( int id1, int id2, int id3 )
   {
      this.id1 = id1;
      this.id2 = id2;
      this.id3 = id3;
   }

   public int hashCode()
   {
      // Every ordering of the same three values gives the same hash, e.g. (1,2,4) and (4,1,2) both
      // give 7, and equal values cancel, so (5,5,0) hashes to 0.
      return this.id1 ^ this.id2 ^ this.id3;
   }

   public boolean equals( Object o )
   {
      if(!(o instanceof IdTriple))
         return false;
      IdTriple t = (IdTriple) o;
      return (this.id1 == t.id1 && this.id2 == t.id2 && this.id3 == t.id3);
   }

   @Override
   public String toString()
   {
      return "id1=\"" + this.id1 + "\" id2=" + this.id2 + "\" id3=" + this.id3 + "\"";
   }

}
