package com.telrator.server.repository;

import com.telrator.common.repository.Path;

/**
 * getTarget may return null when the target does not exist. Dependency.getResourceSignature then
 * falls back to an empty record type.
 */
public interface Link
   extends Resource
{

   /**
    * Get the target path of this link
    *
    * @return the target path of the resource
    */
   Path getTargetPath();

   /**
    * Get the target type of this link
    *
    * @return the target type
    */
   short getTargetType();

   /**
    * Set the target of this link
    *
    * @param path the target path
    * @param type the target type
    */
   void setTarget(Path path, short type);

   /**
    * Set the target of this link
    *
    * @param resource the resource to target
    */
   void setTarget(Resource resource);

   /**
    * Get the resource this link is pointing to, if it exists.
    *
    * @return the resource the link points to
    */
   Resource getTarget();

}// Link
