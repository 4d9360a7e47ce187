package com.telrator.server.repository;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

/**
 * A collection object containing information about a resource.
 */
public class Dependent
{
   final int id;
   final DataType signature;
   final String path;
   final short type;

   /**
    * @param id the resource id
    * @param signature the signature for this Dependent resource
    * @param path the path
    * @param type the type
    */
   public Dependent(final int id, final DataType signature, final String path, final short type)
   {
      this.id = id;
      this.signature = signature;
      this.path = path;
      this.type = type;
   }// Dependent

   public int getId()
   {
      return id;
   }// getId

   public DataType getSignature()
   {
      return signature;
   }// getSignature

   public String getPath()
   {
      return path;
   }// getPath

   public short getType()
   {
      return type;
   }// getType

   @Override
   public int hashCode()
   {
      // Uses only id, path and type, a subset of the fields equals compares, so equal objects
      // always hash alike. Dependents that differ only in signature collide but stay unequal. A
      // null path contributes 0.
      return id ^ (path == null ? 0 : path.hashCode()) ^ type;
   }// hashCode

   @Override
   public boolean equals(final Object o)
   {
      if(!(o instanceof Dependent))
         return false;

      final Dependent d = (Dependent) o;

      // Signatures are compared with DataTypeComparator, not by reference. Two null signatures
      // count as equal.
      return id == d.id
            && (signature == null ? d.signature == null : DataTypeComparator.equals(signature, d.signature))
            && (path == null ? d.path == null : path.equals(d.path))
            && type == d.type;
   }// equals

   @Override
   public String toString()
   {
      final StringBuilder str = new StringBuilder();
      str.append("Dependent{");
      str.append("id=").append(id);
      str.append(", signature=").append(signature);
      str.append(", path='");
      str.append(path).append("'");
      str.append(", type=").append(type);
      str.append("}");
      return str.toString();
   }// toString

}// class Dependent
